package com.velsavan.vision.client.cache

import com.velsavan.vision.core.model.ContentType
import kotlinx.serialization.Serializable

/**
 * One cached file: [localPath] is the filename inside the cache directory, times are epoch
 * milliseconds. An entry added without [cachedAt] counts as cached when it was last used.
 */
@Serializable
data class CacheEntry(
    val url: String,
    val localPath: String,
    val size: Long,
    val contentType: ContentType,
    val lastUsed: Long,
    val cachedAt: Long = lastUsed
)
