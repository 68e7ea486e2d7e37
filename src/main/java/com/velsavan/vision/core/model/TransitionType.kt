/*
 * Serializable set of four transition kinds: none, crossfade and two slide directions.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class TransitionType { NONE, CROSSFADE, SLIDE_LEFT, SLIDE_RIGHT }
