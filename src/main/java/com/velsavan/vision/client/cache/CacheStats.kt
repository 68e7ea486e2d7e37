/*
 * Immutable snapshot of cache size, entry counts and event counters, which default to zero.
 */
package com.velsavan.vision.client.cache

data class CacheStats(
    val totalSizeBytes: Long,
    val maxSizeBytes: Long,
    val entryCount: Int,
    val lockedCount: Int,
    val hits: Long = 0L,
    val misses: Long = 0L,
    val downloads: Long = 0L,
    val downloadFailures: Long = 0L,
    val evictions: Long = 0L,
    val cacheableDisplays: Long = 0L,
    val nonCacheableDisplays: Long = 0L
) {
    /**
     * For example, 3 hits and 1 miss give 0.75; with no lookups it returns 0.0 instead of dividing
     * by zero.
     */
    val hitRate: Double
        get() = if (hits + misses > 0) hits.toDouble() / (hits + misses) else 0.0
}
