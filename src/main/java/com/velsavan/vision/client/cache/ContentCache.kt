package com.velsavan.vision.client.cache

import com.velsavan.vision.core.model.CacheInventory
import com.velsavan.vision.core.model.ContentType
import com.velsavan.vision.core.model.PlaylistItem
import com.velsavan.vision.core.model.PurgeResult

/**
 * Interfaccia per cache locale dei contenuti remoti.
 */
interface ContentCache {
    /**
     * Preload una lista di item.
     */
    fun preload(items: List<PlaylistItem>)

    /**
     * Risolvi l'URL da usare per un item.
     */
    suspend fun resolveUrl(url: String, contentType: ContentType): String

    /**
     * Lock entry.
     */
    fun lock(url: String)

    /**
     * Unlock entry.
     */
    fun unlock(url: String)

    /**
     * Statistiche sullo stato della cache corrente.
     */
    fun getStats(): CacheStats

    /**
     * Inventory della cache, limitato a [maxItems] entry.
     */
    suspend fun getInventory(maxItems: Int = 500): CacheInventory

    /**
     * Rimuove una singola entry dalla cache.
     */
    suspend fun purge(url: String): PurgeResult

    /**
     * Rimuove tutte le entry dalla cache.
     */
    suspend fun purgeAll(): PurgeResult

    /**
     * Applica un config completo alla cache.
     */
    suspend fun updateConfig(config: CacheConfig)

    /**
     * Aggiorna solo le impostazioni cache a runtime.
     */
    suspend fun updateCacheSettings(
        enabled: Boolean? = null,
        maxSizeBytes: Long? = null,
        maxConcurrent: Int? = null
    )

    /**
     * Helpers shared by every implementation, callable without an instance.
     */
    companion object {
        /** Determina se un content type viene cachato (immagini e video). */
        fun isCacheable(contentType: ContentType): Boolean {
            // Any other content type is never cached and always gets false.
            return contentType == ContentType.IMAGE || contentType == ContentType.VIDEO
        }

        /** Nome file derivato dagli hash dell'URL, con l'estensione se breve e alfanumerica. */
        fun urlToFilename(url: String): String {
            // toUInt avoids a minus sign and the padding fixes the width, so a hash of -1 gives
            // "ffffffff" and the name stem is always 16 hex characters.
            val h1 = url.hashCode().toUInt().toString(16).padStart(8, '0')
            // A second hash over the reversed URL makes it less likely that two URLs get the same
            // name.
            val h2 = url.reversed().hashCode().toUInt().toString(16).padStart(8, '0')
            // Query and fragment are cut first, so "a.jpg?v=1.2" gives "jpg", not "2".
            val rawExt = url.substringBefore("?").substringBefore("#").substringAfterLast(".", "")
            val ext = rawExt.takeIf { it.length in 1..4 && it.all { c -> c.isLetterOrDigit() } }
            return if (ext != null) "$h1$h2.$ext" else "$h1$h2"
        }
    }
}
