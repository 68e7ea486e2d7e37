package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/** Screen orientation requested by set_display_mode. Serialized by constant name. */
@Serializable
enum class DisplayMode { LANDSCAPE, PORTRAIT }
