package com.velsavan.vision.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Dark scheme in the colours of the splash screen: a signage screen is dark. */
private val ZenVisionColors = darkColorScheme(
    primary = Color(0xFF8888AA),
    onPrimary = Color.White,
    background = Color(0xFF1A1A2E),
    onBackground = Color.White,
    surface = Color(0xFF1A1A2E),
    onSurface = Color.White,
    error = Color(0xFFFF6B6B),
)

/**
 * Material components inside take their defaults from the dark scheme, so screens need not set
 * these colours themselves.
 */
@Composable
fun ZenVisionTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ZenVisionColors, content = content)
}
