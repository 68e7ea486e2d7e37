/*
 * Collects display, connection, identify, transition and overlay flows and draws them in layers on
 * a black full-screen box. The layers are current content (or the error fallback), a spinner or
 * blank placeholder, a connection badge, the active overlay, and the identify overlay on top.
 * While identify info is non-null, content and badge are not composed at all. Image-to-image
 * changes animate through AnimatedContent with buildTransitionSpec; other changes use one shared
 * alpha that fades an outgoing image out or an incoming image in over half the transition
 * duration. ContentRenderer sends each content kind to its renderer and reports end or error back
 * through onVideoEnded in milliseconds.
 */
package com.velsavan.vision.android.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.velsavan.vision.client.display.DisplayState
import com.velsavan.vision.client.display.IdentifyInfo
import com.velsavan.vision.client.mqtt.ConnectionState
import com.velsavan.vision.client.ui.IdentifyOverlay
import com.velsavan.vision.client.ui.overlay.OverlayRenderer
import com.velsavan.vision.client.ui.buildTransitionSpec
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.Overlay
import com.velsavan.vision.core.model.TransitionConfig
import com.velsavan.vision.core.model.TransitionType
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.StateFlow

/**
 * Used only by the state-logging effect below.
 */
private val logger = KotlinLogging.logger {}

/**
 * Main player screen that renders the current display content together with
 * loading and connection overlays, or the identify overlay when it is active.
 */
@Composable
fun PlayerScreen(
    displayState: StateFlow<DisplayState>,
    connectionState: StateFlow<ConnectionState>,
    identifyState: StateFlow<IdentifyInfo?>,
    currentTransition: StateFlow<TransitionConfig?>,
    activeOverlay: StateFlow<Overlay?>,
    onVideoEnded: (durationMs: Long) -> Unit = {},
    onVideoPlayerReady: ((ExoPlayer) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Each emission from these flows triggers recomposition through the delegated state values.
    val state by displayState.collectAsState()
    val connection by connectionState.collectAsState()
    val identify by identifyState.collectAsState()
    val overlay by activeOverlay.collectAsState()

    // Log state changes for debugging
    LaunchedEffect(state) {
        // Keyed on state, so this runs once per distinct DisplayState value rather than on every
        // recomposition.
        when (val s = state) {
            is DisplayState.Showing -> {
                val contentType = s.content::class.simpleName
                val details =
                    when (val content = s.content) {
                        is DisplayContent.Image -> "url=${content.url}"
                        is DisplayContent.Video ->
                            "url=${content.url}"
                        is DisplayContent.Web -> "url=${content.url}"
                        is DisplayContent.YouTube -> "videoId=${content.videoId}"
                        is DisplayContent.Splash -> ""
                    }
                logger.info { "PlayerScreen state: Showing($contentType) $details" }
            }

            is DisplayState.Loading ->
                logger.info { "PlayerScreen state: Loading" }

            is DisplayState.Clearing ->
                logger.info { "PlayerScreen state: Clearing (YouTube → Video transition)" }

            is DisplayState.Error ->
                logger.info { "PlayerScreen state: Error" }
        }
    }

    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Render content only while no identify overlay is shown
        if (identify == null) {
            // Extract content to display based on state
            val content =
                when (val s = state) {
                    is DisplayState.Showing -> s.content
                    is DisplayState.Error -> s.fallback
                    else -> null
                }

            // Collected inside the identify branch, so this flow is only observed while content is
            // being composed.
            val transition by currentTransition.collectAsState()
            // A null config and a NONE type both mean content switches with no animation.
            val hasTransition = transition != null && transition?.type != TransitionType.NONE
            // This state and contentAlpha live inside the identify branch, so showing identify
            // discards them. When it clears, previousContent restarts at null and the first
            // content appears without a fade.
            var previousContent by remember { mutableStateOf<DisplayContent?>(null) }

            // Image-to-image switches take the AnimatedContent path; every other change goes
            // through the alpha fade below.
            val isImageToImage =
                previousContent is DisplayContent.Image && content is DisplayContent.Image
            // An outgoing image stays on screen, as previousContent, until it has faded out; the
            // new content replaces it after the fade.
            val fadingOutImage = (previousContent as? DisplayContent.Image)
                ?.takeIf { hasTransition && !isImageToImage && content != null && content != it }
            // Starts opaque so the first content is visible immediately.
            val contentAlpha = remember { Animatable(1f) }

            // A new content key cancels any fade still running and starts this pass.
            // fadingOutImage and hasTransition are the values from the composition in which
            // content changed.
            LaunchedEffect(content) {
                // Read before overwriting, because previousContent must hold the new value for the
                // next change while this pass still compares against the old one. An outgoing
                // image is overwritten only once it has faded out below.
                val prev = previousContent
                // Non-image outgoing content is replaced at once.
                if (fadingOutImage == null) previousContent = content
                if (hasTransition && !isImageToImage && prev != null && content != prev) {
                    // For example, durationMs 800 gives a 400 ms fade. The whole change uses only
                    // one half: a fade-out for an outgoing image or a fade-in for an incoming one.
                    val halfDuration = (transition?.durationMs ?: 500) / 2
                    if (prev is DisplayContent.Image) {
                        // Image to non-image: the old image fades to transparent while it is still
                        // what gets rendered.
                        contentAlpha.animateTo(0f, tween(halfDuration))
                        // Once the outgoing image has faded, the next content replaces it and
                        // snaps back to opaque, so it does not start invisible.
                        previousContent = content
                        // Swapping before snapping back means the opaque frame shows the new
                        // content, not the old image.
                        contentAlpha.snapTo(1f)
                    } else if (content is DisplayContent.Image) {
                        // Non-image to image: the image starts invisible and fades in. Non-image
                        // to non-image changes match neither branch and switch without a fade.
                        contentAlpha.snapTo(0f)
                        contentAlpha.animateTo(1f, tween(halfDuration))
                    }
                } else {
                    // This covers no transition, a first content, or unchanged content. It also
                    // restores full opacity if an earlier fade was cut short.
                    contentAlpha.snapTo(1f)
                }
            }

            // Reached only when both old and new content are images, so AnimatedContent animates
            // between two images using the configured spec.
            if (hasTransition && isImageToImage && content != null) {
                AnimatedContent(
                    targetState = content,
                    transitionSpec = {
                        buildTransitionSpec(
                            transition,
                            initialState,
                            targetState,
                        )
                    },
                    label = "content-transition",
                ) { targetContent ->
                    ContentRenderer(targetContent, onVideoEnded, onVideoPlayerReady)
                }
            } else if (content != null) {
                // The alpha applies to the whole subtree, so any content kind can be faded the
                // same way.
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .alpha(contentAlpha.value),
                ) {
                    // During a fade-out the old image is rendered in place of the new content, so
                    // the new content is not composed until the swap.
                    ContentRenderer(fadingOutImage ?: content, onVideoEnded, onVideoPlayerReady)
                }
            }

            // Show overlays
            if (state is DisplayState.Loading) {
                // Loading yields null content, so the spinner sits alone on the black background.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            } else if (state is DisplayState.Clearing) {
                // Clearing: empty placeholder, no spinner
                Box(modifier = Modifier.fillMaxSize())
            }

            // Connection status overlay for loading, error and splash states
            val showErrorOverlay =
                when (state) {
                    is DisplayState.Loading -> true
                    is DisplayState.Error -> true
                    is DisplayState.Showing -> (state as DisplayState.Showing).content is DisplayContent.Splash
                    is DisplayState.Clearing -> false
                }

            // Shown for Loading, Error and Splash. For example, Showing(Image) hides it and
            // Showing(Splash) shows it.
            if (showErrorOverlay) {
                ConnectionStatusBadge(
                    connection,
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(16.dp),
                )
            }
        }

        // Announcements and playlist overlays, above the content and below the identify overlay
        overlay?.let { OverlayRenderer(it) }

        // Identify overlay (highest priority)
        identify?.let { identifyInfo ->
            IdentifyOverlay(identifyInfo)
        }
    }
}

/**
 * Picks the renderer for each DisplayContent kind. Callbacks are wrapped in remember so each
 * recomposition passes the same lambda instances unless their keys change.
 */
@Composable
private fun ContentRenderer(
    content: DisplayContent,
    onVideoEnded: (Long) -> Unit,
    onVideoPlayerReady: ((ExoPlayer) -> Unit)? = null,
) {
    // Errors from video and YouTube report a duration of 0. YouTube end reports content.duration
    // times 1000, for example 90 becomes 90000. Image load failures are ignored.
    when (content) {
        is DisplayContent.Splash ->
            SplashScreen()
        is DisplayContent.Image ->
            ImageContent(content.url, onLoadFailed = remember { {} })
        is DisplayContent.Video ->
            VideoContent(
                content.url,
                onVideoEnded,
                onError = remember(onVideoEnded) { { onVideoEnded(0) } },
                onPlayerReady = onVideoPlayerReady,
                playbackId = content.playbackId,
            )
        is DisplayContent.Web ->
            WebContent(content.url)
        is DisplayContent.YouTube ->
            YouTubeContent(
                content,
                onEnded = remember(onVideoEnded, content) {
                    { onVideoEnded(content.duration * 1000L) }
                },
                onError = remember(onVideoEnded) { { onVideoEnded(0) } },
            )
    }
}

/**
 * Maps each ConnectionState to a short label and a color. Connected and Connecting get their own
 * colors, and Disconnected, AuthenticationFailed and Unpaired share one color literal.
 */
@Composable
private fun ConnectionStatusBadge(
    connectionState: ConnectionState,
    modifier: Modifier = Modifier,
) {
    val (text, color) =
        when (connectionState) {
            is ConnectionState.Connected ->
                "Connected" to Color(0xFF4CAF50)

            is ConnectionState.Connecting ->
                "Connecting..." to Color(0xFFFFC107)

            is ConnectionState.Disconnected ->
                "Disconnected" to Color(0xFFF44336)

            is ConnectionState.AuthenticationFailed ->
                "Auth Failed" to Color(0xFFF44336)

            is ConnectionState.Unpaired ->
                "Unpaired" to Color(0xFFF44336)
        }

    // Plain 12 sp text with no background; the caller's modifier supplies position and padding.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 12.sp,
    )
}
