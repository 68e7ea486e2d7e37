package com.velsavan.vision.client.playback

import com.velsavan.vision.core.model.PlaybackEvent

/** Interface for the durable store of pending playback events. */
interface PlaybackEventStoreInterface {
    /**
     * Implementations persist the event with their own creation time, which later pruning uses.
     */
    fun insert(event: PlaybackEvent)
    fun getAll(): List<PendingPlaybackEvent>
    fun delete(ids: List<Long>)
    fun count(): Int
    fun deleteOlderThan(timestamp: Long)
    /**
     * Trims the oldest stored events until at most maxCount remain.
     */
    fun enforceMaxCount(maxCount: Int)
}
