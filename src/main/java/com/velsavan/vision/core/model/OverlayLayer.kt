/*
 * Three serializable overlay layers, encoded by constant name, so renaming one changes the wire
 * format.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
public enum class OverlayLayer {
    PERSISTENT,
    ANNOUNCEMENT,
    EMERGENCY,
}
