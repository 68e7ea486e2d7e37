/*
 * Draws an overlay message inside a tinted bar pinned to the bottom of the area the caller gives
 * it. An outer box fills that area, paints nothing and aligns its child to the bottom centre. The
 * inner bar takes full width and a quarter of the height, and centres the text.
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

/**
 * Lower-third style takeover.
 *
 * A semi-transparent bar occupies the lower 25% of the screen with white
 * text. The area above it stays see-through.
 */
@Composable
fun LowerThirdOverlay(overlay: Overlay, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The fraction applies to the outer box's maximum height, so a 1080 px tall area gives a
        // 270 px bar. Alpha 0.80 is lighter than the full-screen layout's 0.90.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(fraction = 0.25f)
                .background(layerBackgroundColor(overlay.layer, alpha = 0.80f)),
            contentAlignment = Alignment.Center
        ) {
            // Padding of 32.dp at the sides and 16.dp above and below keeps the text off the bar's
            // edges. A 48.sp line height over 36.sp text spaces out wrapped lines.
            Text(
                text = overlay.message,
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp),
                color = Color.White,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 48.sp
            )
        }
    }
}
