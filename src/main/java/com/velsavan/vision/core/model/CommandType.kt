package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/** Kind of command sent from the portal. Serialized by constant name. */
@Serializable
enum class CommandType { DISPLAY, PLAYLIST, CACHE, SYSTEM, UNPAIR, ANNOUNCEMENT }
