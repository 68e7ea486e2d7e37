package com.velsavan.vision.client.cache

import com.velsavan.vision.core.model.PlaylistItem
import kotlinx.coroutines.sync.withPermit

/**
 * Scarica un singolo item con rispetto del semaforo di concorrenza.
 */
internal suspend fun ContentCacheImpl.downloadWithPermit(item: PlaylistItem): CacheEntry? =
    downloadSemaphore.withPermit { downloadItem(item.url, item.contentType) }
