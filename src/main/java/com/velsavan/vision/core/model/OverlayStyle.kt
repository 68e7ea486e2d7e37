/*
 * Four serializable overlay display styles, encoded by constant name such as "LOWER_THIRD".
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
public enum class OverlayStyle {
    TOP_BANNER,
    BOTTOM_TICKER,
    LOWER_THIRD,
    FULL_SCREEN_TAKEOVER,
}
