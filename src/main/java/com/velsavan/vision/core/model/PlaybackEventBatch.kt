package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/**
 * A batch of playback events for one portal (required: portalUid, events).
 */
@Serializable
data class PlaybackEventBatch(
    val portalUid: String,
    val events: List<PlaybackEvent>,
)
