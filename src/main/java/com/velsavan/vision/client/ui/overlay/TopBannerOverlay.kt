/*
 * Draws an overlay's message in a full-width strip pinned to the top of the available area. The
 * strip is tinted by layerBackgroundColor, so emergency banners differ from other layers. The
 * outer box fills its parent only so the strip can be top-aligned within it.
 */
package com.velsavan.vision.client.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsavan.vision.core.model.Overlay

@Composable
fun TopBannerOverlay(
    overlay: Overlay,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.10f)
                .background(layerBackgroundColor(overlay.layer, alpha = 0.85f)),
            contentAlignment = Alignment.Center,
        ) {
            // The text is centered in the strip and kept 24dp clear of each side edge.
            Text(
                text = overlay.message,
                modifier = Modifier.padding(horizontal = 24.dp),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
