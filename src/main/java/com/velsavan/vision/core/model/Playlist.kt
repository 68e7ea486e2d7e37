/*
 * Serializable playlist of blocks; missing fields default to no blocks, loop on, shuffle off and
 * version 0.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Playlist(
    val id: String,
    val blocks: List<PlaylistBlock> = emptyList(),
    val loop: Boolean = true,
    val shuffle: Boolean = false,
    val version: Int = 0
)
