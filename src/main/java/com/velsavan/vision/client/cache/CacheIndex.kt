package com.velsavan.vision.client.cache

import kotlinx.serialization.Serializable

/** Index of the cached files by URL, saved as JSON in the cache directory. */
@Serializable
data class CacheIndex(
    val entries: Map<String, CacheEntry> = emptyMap()
) {
    /**
     * Exact URL match; null when the URL is not cached. The map holds at most one entry per URL.
     */
    fun get(url: String): CacheEntry? = entries[url]

    /** Bytes of all cached files. */
    val totalSize: Long
        get() = entries.values.sumOf { it.size }

    /** Least recently used first: the order eviction walks. */
    val entriesByLastUsed: List<CacheEntry>
        get() = entries.values.sortedBy { it.lastUsed }
}
