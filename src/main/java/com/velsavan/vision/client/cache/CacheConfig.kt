package com.velsavan.vision.client.cache

/**
 * Content cache settings. Eviction brings the cache down to [evictionTargetPercent] of
 * [maxSizeBytes] once it grows past [maxSizeBytes].
 */
data class CacheConfig(
    val maxSizeBytes: Long,
    val cacheDir: String,
    val evictionTargetPercent: Int = 80,
    val maxConcurrentDownloads: Int = 3,
    val enabled: Boolean = true
) {
    /** Size eviction stops at: 80 % of a 100 MB limit gives 80 MB. */
    val evictionTargetBytes: Long
        get() = maxSizeBytes * evictionTargetPercent / 100
}
