/*
 * Playback is in exactly one of four states. Playing and Paused hold a playlist, its resolved
 * items and an index into them.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.core.model.Playlist

sealed class PlaylistState {
    data class Playing(
        val playlist: Playlist,
        val currentIndex: Int,
        val activeItems: List<ActiveItem>
    ) : PlaylistState()
    /**
     * videoPositionMs defaults to null when no position is given.
     */
    data class Paused(
        val playlist: Playlist,
        val currentIndex: Int,
        val activeItems: List<ActiveItem>,
        val videoPositionMs: Long? = null
    ) : PlaylistState()
    data class Stopped(val playlist: Playlist) : PlaylistState()
    data object Idle : PlaylistState()
}
