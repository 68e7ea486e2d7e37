package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/**
 * Heartbeat model for device health monitoring
 */
@Serializable
data class Heartbeat(
    val screenId: String,
    val portalUid: String = "",
    val timestamp: Long,
    val status: ScreenStatus = ScreenStatus.ONLINE,
    val appVersion: String? = null,
    val platform: Platform? = null,
    val platformKey: String? = null,
    val playbackState: PlaybackState? = null,
    val cache: HeartbeatCacheStats? = null,
    val appUptimeSeconds: Long? = null,
    val deviceUptimeSeconds: Long? = null,
    val currentPlaylistItemId: Int? = null,
    val updateStatus: UpdateStatus? = null,
    val availableVersion: String? = null,
    val currentPlaylistId: String? = null,
    val currentPlaylistVersion: Int? = null,
    /** What triggered this heartbeat. */
    val trigger: HeartbeatTrigger = HeartbeatTrigger.PERIODIC,
    /** Device performance snapshot sent along with the heartbeat. */
    val performance: PerformanceMetrics? = null,
)
