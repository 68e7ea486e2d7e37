/*
 * Renders an overlay's message as centred, oversized white text on a near-opaque backdrop whose
 * colour comes from layerBackgroundColor for the overlay's layer.
 */
package com.velsavan.vision.client.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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
 * Full-screen takeover layout.
 *
 * Large full-screen text over a high-contrast background tinted by the
 * overlay's layer.
 */
@Composable
fun FullScreenTakeoverOverlay(overlay: Overlay, modifier: Modifier = Modifier) {
    // The caller's modifier comes before fillMaxSize, so any size limits it sets still bound the
    // backdrop. Alpha 0.90 lets a tenth of whatever lies underneath show through.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(layerBackgroundColor(overlay.layer, alpha = 0.90f)),
        contentAlignment = Alignment.Center
    ) {
        // The 48.dp padding keeps wrapped lines off the edges. A 72.sp line height over 56.sp text
        // adds about 29% spacing between lines.
        Text(
            text = overlay.message,
            modifier = Modifier.padding(48.dp),
            color = Color.White,
            fontSize = 56.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            lineHeight = 72.sp
        )
    }
}
