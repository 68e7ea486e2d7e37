/*
 * Holds one named playlist block's position, schedule, items and optional transition as
 * serializable data.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/**
 * When decoding, missing fields take the defaults below: false, Always, an empty list and null.
 */
@Serializable
data class PlaylistBlock(
    val name: String,
    val position: Int,
    val exclusive: Boolean = false,
    val schedule: Schedule = Schedule.Always,
    val items: List<PlaylistItem> = emptyList(),
    val transition: TransitionConfig? = null
)
