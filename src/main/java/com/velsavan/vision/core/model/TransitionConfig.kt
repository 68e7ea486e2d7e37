/*
 * Serializable pairing of a transition type with its duration, 500 ms by default.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TransitionConfig(
    val type: TransitionType,
    val durationMs: Int = 500,
)
