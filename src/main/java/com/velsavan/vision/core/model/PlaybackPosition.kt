/*
 * Serializable record of a playlist id, a current index and the active item list.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackPosition(
    val playlistId: String,
    val currentIndex: Int,
    val activeItems: List<PlaylistItem>
)
