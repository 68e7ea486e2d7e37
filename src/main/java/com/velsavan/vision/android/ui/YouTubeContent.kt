package com.velsavan.vision.android.ui

import android.util.Log
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.velsavan.vision.core.model.DisplayContent
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

private const val TAG = "YouTubeContent"

/**
 * Hardcoded video ID for testing. When null, the videoId from content is used.
 */
private val TEST_VIDEO_ID: String? = null

private val logger: KLogger = KotlinLogging.logger {}

/**
 * YouTube content renderer using the IFrame Player API via android-youtube-player.
 */
@Composable
fun YouTubeContent(
    content: DisplayContent.YouTube,
    onEnded: () -> Unit,
    onError: () -> Unit,
    modifier: Modifier = Modifier
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current

    // Use test video ID if set, otherwise the content's video ID
    val videoId = TEST_VIDEO_ID ?: content.videoId

    Log.i(TAG, "YouTubeContent: videoId=$videoId (test=${TEST_VIDEO_ID != null}), autoplay=${content.autoplay}, muted=${content.muted}")
    logger.info { "YouTubeContent: videoId=$videoId (test=${TEST_VIDEO_ID != null}), autoplay=${content.autoplay}, muted=${content.muted}" }

    // Create YouTubePlayerView once and remember it
    // Use playbackId to force recreation when new content arrives
    val playbackId = content.playbackId
    // Keyed on playbackId, so new content gets a fresh player view; the previous one is released
    // by the lifecycle effect's onDispose when its key changes.
    val youTubePlayerView = remember(playbackId) {
        YouTubePlayerView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Disable automatic initialization so we can manually initialize
            enableAutomaticInitialization = false
        }
    }

    // Register lifecycle observer
    DisposableEffect(lifecycleOwner, youTubePlayerView) {
        // As a lifecycle observer the view follows the host's lifecycle events until it is removed
        // in onDispose.
        lifecycleOwner.lifecycle.addObserver(youTubePlayerView)

        logger.debug { "YouTubePlayerView registered as lifecycle observer" }

        // Release comes before removeObserver so the player is torn down while still attached to
        // the lifecycle; swapping the order would let a late lifecycle event reach a view being
        // removed.
        onDispose {
            logger.debug { "YouTubeContent disposing - releasing player first" }
            // Release the player before removing the lifecycle observer
            youTubePlayerView.release()
            lifecycleOwner.lifecycle.removeObserver(youTubePlayerView)

            logger.debug { "YouTubeContent disposed" }
        }
    }

    // Initialize player with listener
    // Keyed on playbackId and videoId so the player is initialized for new content
    DisposableEffect(content.playbackId, videoId) {
        // Create listener for player events
        val listener = object : AbstractYouTubePlayerListener() {
            // Runs once the player is ready; mute is applied before loading so an autoplaying
            // video starts without sound when muted is set.
            override fun onReady(youTubePlayer: YouTubePlayer) {
                Log.i(TAG, "onReady: video=$videoId")
                logger.info { "YouTube player ready for video: $videoId" }

                // Mute: Controls volume
                // Autoplay: Controls whether video auto-starts
                if (content.muted) {
                    youTubePlayer.mute()
                }

                // Cue or load video based on autoplay setting
                if (content.autoplay) {
                    // loadVideo starts playback at startTime, while cueVideo only prepares the
                    // video and waits for a play action.
                    youTubePlayer.loadVideo(videoId, content.startTime.toFloat())
                } else {
                    // Cue the video (ready to play, but not auto-started)
                    youTubePlayer.cueVideo(videoId, content.startTime.toFloat())
                }
            }

            override fun onStateChange(
                youTubePlayer: YouTubePlayer,
                state: PlayerConstants.PlayerState
            ) {
                Log.i(TAG, "onStateChange: $state")
                logger.debug { "YouTube player state: $state" }

                // Only ENDED is reported upward; every other state is logged and ignored, so
                // callers learn of no pause or buffering.
                when (state) {
                    PlayerConstants.PlayerState.ENDED -> {
                        Log.i(TAG, "VIDEO ENDED - calling onEnded()")
                        logger.info { "YouTube video ended" }
                        onEnded()
                    }
                    else -> {
                        // Other states: UNSTARTED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED
                    }
                }
            }

            // Any player error goes to onError without detail; the error value is only logged.
            override fun onError(
                youTubePlayer: YouTubePlayer,
                error: PlayerConstants.PlayerError
            ) {
                Log.e(TAG, "onError: $error")
                logger.error { "YouTube player error: $error" }
                onError()
            }

            override fun onPlaybackQualityChange(
                youTubePlayer: YouTubePlayer,
                playbackQuality: PlayerConstants.PlaybackQuality
            ) {
                logger.debug { "YouTube playback quality: $playbackQuality" }
            }

            override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
                logger.info { "YouTube video duration: ${duration}s" }
            }
        }

        // Configure player options
        val options = IFramePlayerOptions.Builder()
            .controls(0) // Hide controls
            .rel(0) // Don't show related videos when ended
            .build()

        // Initialize the player
        youTubePlayerView.initialize(listener, options)
        logger.info { "YouTubePlayerView initialized with videoId=$videoId" }

        // Nothing to undo here: the view this effect initialized is released by the lifecycle
        // effect, which shares the playbackId key.
        onDispose {
            // Cleanup is handled by the lifecycle effect above
        }
    }

    // Display the player view; keyed on playbackId, as the factory runs only once per AndroidView,
    // so the new player view replaces the released one
    key(playbackId) {
        AndroidView(
            factory = { youTubePlayerView },
            modifier = modifier.fillMaxSize()
        )
    }
}
