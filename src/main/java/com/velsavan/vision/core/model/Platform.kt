package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/** Platform a player runs on, reported in heartbeats. Serialized by constant name. */
@Serializable
enum class Platform { ANDROID }
