/*
 * Picks the enter/exit animation pair applied when the displayed content changes and returns it as
 * one ContentTransform. Checks run in order: a missing or NONE config first, then whether both
 * sides are images, then the configured type.
 */
package com.velsavan.vision.client.ui

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.TransitionConfig
import com.velsavan.vision.core.model.TransitionType

/**
 * Builds animation transition specs from [TransitionConfig].
 * Image-to-image changes use the configured transition type; all other
 * content changes use a simple crossfade regardless of the configured type.
 */
fun buildTransitionSpec(
    config: TransitionConfig?,
    initial: DisplayContent?,
    target: DisplayContent?,
): ContentTransform {
    // A null config or NONE gives zero-length fades, which is an instant swap. This runs before
    // the image test, so it applies to every content pair.
    if (config == null || config.type == TransitionType.NONE) {
        return fadeIn(tween(0)) togetherWith fadeOut(tween(0))
    }

    val durationMs = config.durationMs
    val isImageToImage = initial is DisplayContent.Image && target is DisplayContent.Image

    // The fade-out runs over the first half of the duration. The fade-in is delayed by that half
    // and then runs for the other half, so the old content clears before the new appears. For
    // example, 600 ms gives a 300 ms fade-out, then a 300 ms fade-in.
    if (!isImageToImage) {
        // Non-image transitions use simple crossfade
        return fadeIn(tween(durationMs / 2, durationMs / 2)) togetherWith
                fadeOut(tween(durationMs / 2))
    }

    return when (config.type) {
        TransitionType.CROSSFADE -> {
            fadeIn(tween(durationMs)) togetherWith fadeOut(tween(durationMs))
        }
        // The new image enters from the right edge (offset +width) while the old one leaves to the
        // left (offset -width).
        TransitionType.SLIDE_LEFT -> {
            slideInHorizontally(
                animationSpec = tween(durationMs),
                initialOffsetX = { fullWidth -> fullWidth },
            ) togetherWith
                slideOutHorizontally(
                    animationSpec = tween(durationMs),
                    targetOffsetX = { fullWidth -> -fullWidth },
                )
        }
        // This mirrors SLIDE_LEFT: the new image enters from the left and the old one exits to the
        // right.
        TransitionType.SLIDE_RIGHT -> {
            slideInHorizontally(
                animationSpec = tween(durationMs),
                initialOffsetX = { fullWidth -> -fullWidth },
            ) togetherWith
                slideOutHorizontally(
                    animationSpec = tween(durationMs),
                    targetOffsetX = { fullWidth -> fullWidth },
                )
        }
        TransitionType.NONE -> {
            fadeIn(tween(0)) togetherWith fadeOut(tween(0))
        }
    }
}
