/*
 * Shows one overlay at a time, animating from the previous overlay to the new one whenever the
 * passed overlay differs from the last target. The enter and exit animations are chosen from the
 * incoming overlay's style. What is drawn for each state comes from OverlayContent.byStyle.
 */
package com.velsavan.vision.client.ui.overlay

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velsavan.vision.core.model.Overlay
import com.velsavan.vision.core.model.OverlayStyle

@Composable
fun OverlayRenderer(
    overlay: Overlay,
    modifier: Modifier = Modifier,
) {
    MaterialTheme {
        AnimatedContent(
            targetState = overlay,
            modifier = modifier,
            transitionSpec = {
                when (targetState.style) {
                    OverlayStyle.TOP_BANNER -> {
                        // A negative full-height offset means the new overlay slides down from
                        // above, and the old one leaves upward.
                        slideInVertically(initialOffsetY = { -it }) + fadeIn() togetherWith
                            slideOutVertically(targetOffsetY = { -it }) + fadeOut()
                    }

                    OverlayStyle.BOTTOM_TICKER -> {
                        // Ticker changes only cross-fade, with no movement.
                        fadeIn() togetherWith fadeOut()
                    }

                    OverlayStyle.LOWER_THIRD -> {
                        // A positive full-height offset means it rises from below, and the old one
                        // drops out downward.
                        slideInVertically(initialOffsetY = { it }) + fadeIn() togetherWith
                            slideOutVertically(targetOffsetY = { it }) + fadeOut()
                    }

                    OverlayStyle.FULL_SCREEN_TAKEOVER -> {
                        fadeIn() togetherWith fadeOut()
                    }
                }
            },
            content = OverlayContent.byStyle,
        )
    }
}
