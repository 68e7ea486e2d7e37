package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/**
 * Configuration for a YouTube video.
 */
@Serializable
data class YouTubeConfig(
    val videoId: String,
    val startTime: Int = 0,
    val endTime: Int? = null,
    val loop: Boolean = false,
    val autoplay: Boolean = true,
    val muted: Boolean = true
)
