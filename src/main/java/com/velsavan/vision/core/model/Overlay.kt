/*
 * Serializable overlay message record; if decoded input lacks schedule, it falls back to
 * Schedule.Always.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
public data class Overlay(
    val id: String,
    val message: String,
    val style: OverlayStyle,
    val layer: OverlayLayer,
    val durationSeconds: Int,
    val weight: Int,
    val schedule: Schedule = Schedule.Always,
)
