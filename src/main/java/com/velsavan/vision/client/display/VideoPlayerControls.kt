package com.velsavan.vision.client.display

/**
 * Control interface for the video playback engine.
 */
data class VideoPlayerControls(
    val getPosition: () -> Long,
    val seek: (Long) -> Unit,
    val pause: () -> Unit,
    val resume: () -> Unit,
)
