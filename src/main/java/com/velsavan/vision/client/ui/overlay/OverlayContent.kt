/*
 * Chooses which overlay composable draws an overlay, based on its style, as content for an
 * animated container.
 */
package com.velsavan.vision.client.ui.overlay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

import com.velsavan.vision.core.model.Overlay
import com.velsavan.vision.core.model.OverlayStyle

/**
 * Only the overlay is passed on. No branch uses the AnimatedContentScope receiver.
 */
internal object OverlayContent {
    // Picks the overlay composable matching the style of the currently shown overlay
    val byStyle: @Composable AnimatedContentScope.(Overlay) -> Unit = { current ->
        when (current.style) {
            OverlayStyle.TOP_BANNER -> TopBannerOverlay(current)
            OverlayStyle.BOTTOM_TICKER -> BottomTickerOverlay(current)
            OverlayStyle.LOWER_THIRD -> LowerThirdOverlay(current)
            OverlayStyle.FULL_SCREEN_TAKEOVER -> FullScreenTakeoverOverlay(current)
        }
    }
}
