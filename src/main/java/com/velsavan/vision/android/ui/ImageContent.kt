/*
 * Shows the image at a URL, scaled to fit and centered, with a spinner over it while it loads. It
 * switches to the splash screen if the load has not succeeded within 15 seconds. The load state,
 * the timeout flag and the timer are all keyed to the url, so a new url resets them.
 */
package com.velsavan.vision.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

private val logger = KotlinLogging.logger {}

@Composable
fun ImageContent(url: String, modifier: Modifier = Modifier, onLoadFailed: () -> Unit = {}) {
    logger.info { "ImageContent composing with url: $url" }
    // Keying remember on url resets this to null for a new url, so a Success from the previous
    // image cannot satisfy the new timeout check.
    var loadState by remember(url) { mutableStateOf<AsyncImagePainter.State?>(null) }
    var timedOut by remember(url) { mutableStateOf(false) }

    // Falls back to the splash screen if the image has not loaded within 15 seconds
    LaunchedEffect(url) {
        timedOut = false
        // This delay is cancelled if url changes or the composable leaves composition, so an
        // abandoned url never times out.
        delay(15.seconds)
        // Any state but Success counts here, including null and Error; an Error at 3 seconds calls
        // onLoadFailed then, and again here at 15 seconds.
        if (loadState !is AsyncImagePainter.State.Success) {
            logger.warn { "Image load timed out after 15s: $url" }
            timedOut = true
            onLoadFailed()
        }
    }

    // Once this is true, AsyncImage leaves composition and reports no more states until url
    // changes.
    if (timedOut) {
        logger.info { "Showing splash due to timeout" }
        SplashScreen(modifier)
    } else {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                onState = {
                    loadState = it
                    if (it is AsyncImagePainter.State.Loading) {
                        logger.debug { "Image loading: $url" }
                    } else if (it is AsyncImagePainter.State.Success) {
                        logger.info { "Image loaded successfully: $url" }
                    } else if (it is AsyncImagePainter.State.Error) {
                        logger.error { "Image load error: $url, error=${it.result.throwable.message}" }
                        onLoadFailed()
                    }
                },
                contentScale = ContentScale.Fit
            )
            // Because it comes after AsyncImage in the Box, the spinner is drawn on top of the
            // image, centered.
            if (loadState is AsyncImagePainter.State.Loading) {
                CircularProgressIndicator()
            }
        }
    }
}
