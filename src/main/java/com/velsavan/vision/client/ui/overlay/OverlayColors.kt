/*
 * Picks an overlay's background color by layer, with the caller-supplied alpha applied to
 * whichever base color is chosen.
 */
package com.velsavan.vision.client.ui.overlay

import androidx.compose.ui.graphics.Color
import com.velsavan.vision.core.model.OverlayLayer

fun layerBackgroundColor(layer: OverlayLayer, alpha: Float): Color = when (layer) {
    OverlayLayer.PERSISTENT -> Color.Black.copy(alpha = alpha)
    OverlayLayer.ANNOUNCEMENT -> Color.Black.copy(alpha = alpha)
    // The fixed color's own alpha is replaced by the caller's value.
    OverlayLayer.EMERGENCY -> Color(0xFFB71C1C).copy(alpha = alpha)
}
