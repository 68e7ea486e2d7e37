package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/**
 * One playback event (required: contentType, url, startedAt).
 */
@Serializable
data class PlaybackEvent(
    val assetId: String? = null,
    val playlistItemId: Int? = null,
    val contentType: String,
    val url: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val durationSeconds: Int? = null,
)
