/*
 * Draws a full-screen dark splash with a bold title above a dimmer subtitle, both centered.
 */
package com.velsavan.vision.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Splash screen showing the app title centered on a dark background.
 */
@Composable
fun SplashScreen(modifier: Modifier = Modifier) {
    // The Box fills the space the caller's modifier allows and centers its one child, so the text
    // block sits in the middle of the screen.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A2E)),
        contentAlignment = Alignment.Center
    ) {
        // Arrangement.Top only orders the two texts inside the Column's own wrapped height. The
        // vertical centering comes from the Box.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Zen Vision",
                color = Color.White,
                fontSize = 48.sp,
                fontWeight = FontWeight.Bold
            )
            // The subtitle is smaller and greyer than the title and sits 8dp below it.
            Text(
                text = "Digital Signage",
                color = Color(0xFF8888AA),
                fontSize = 18.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}
