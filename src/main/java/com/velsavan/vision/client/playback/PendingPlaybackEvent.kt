package com.velsavan.vision.client.playback

import com.velsavan.vision.core.model.PlaybackEvent

/** A persisted [PlaybackEvent] together with its store id and creation time. */
data class PendingPlaybackEvent(val id: Long, val event: PlaybackEvent, val createdAt: Long)
