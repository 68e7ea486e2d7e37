/*
 * Serializable wrapper that pairs a stored playlist with its save time in epoch milliseconds.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.core.model.Playlist
import kotlinx.serialization.Serializable

@Serializable
data class SavedPlaylist(
    val savedAt: Long,
    val playlist: Playlist
)
