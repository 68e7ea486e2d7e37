package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/** Content cache figures carried in a heartbeat. */
@Serializable
data class HeartbeatCacheStats(
    val totalSizeBytes: Long,
    val maxSizeBytes: Long,
    val entryCount: Int,
    val hits: Long,
    val misses: Long,
    val hitRate: Double,
    val downloads: Long,
    val downloadFailures: Long,
    val evictions: Long,
    val cacheableDisplays: Long,
    val nonCacheableDisplays: Long,
)
