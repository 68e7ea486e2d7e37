package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/** Kind of content a display command or playlist item carries. Serialized by constant name. */
@Serializable
enum class ContentType { IMAGE, VIDEO, URL, YOUTUBE }
