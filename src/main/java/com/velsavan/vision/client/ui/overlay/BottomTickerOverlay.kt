/*
 * Draws an overlay as a strip along the bottom of its area, with the message scrolling sideways
 * across it in an endless loop. An infinite transition drives one float from 1 to -1, and the
 * text's offset lambda turns that float into a horizontal pixel shift, so the text moves while the
 * strip stays still.
 */
package com.velsavan.vision.client.ui.overlay

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp

import com.velsavan.vision.core.model.Overlay

@Composable
fun BottomTickerOverlay(overlay: Overlay, modifier: Modifier = Modifier) {
    val infiniteTransition = rememberInfiniteTransition(label = "ticker")
    // Runs linearly from 1 to -1 over 10000 ms, then jumps back to 1, so it drops 0.2 per second.
    val scrollOffset by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = -1f,
        animationSpec = infiniteRepeatable(
            animation = tween(10000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "tickerScroll"
    )

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The strip is 8% of the parent's height. Its colour comes from the overlay's layer.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.08f)
                .background(layerBackgroundColor(overlay.layer, 0.85f)),
            contentAlignment = Alignment.CenterStart,
        ) {
            // maxLines = 1 keeps the message on a single line.
            Text(
                text = overlay.message,
                modifier = Modifier.offset {
                    // Pixels, not dp. A value of 1 puts the text 1000 px right of the strip's
                    // start, 0 puts it at the start, and -1 puts it 1000 px left. This travel is
                    // fixed whatever the strip width or message length.
                    IntOffset((scrollOffset * 1000).toInt(), 0)
                },
                fontSize = 24.sp,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}
