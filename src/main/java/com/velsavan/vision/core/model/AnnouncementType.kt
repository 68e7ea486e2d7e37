package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/** Kind of announcement; each has a style used when the command names none. Serialized by constant name. */
@Serializable
enum class AnnouncementType {
    INFO,
    EMERGENCY;

    /**
     * Adding a type requires choosing its default style in this when.
     */
    fun defaultStyle(): OverlayStyle = when (this) {
        INFO -> OverlayStyle.TOP_BANNER
        EMERGENCY -> OverlayStyle.FULL_SCREEN_TAKEOVER
    }
}
