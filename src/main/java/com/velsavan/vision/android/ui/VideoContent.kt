/*
 * Plays one URL in a Compose screen through an ExoPlayer drawn on the TextureView of an
 * AspectRatioFrameLayout. The pair of url and playbackId is the key. When the key changes, the
 * player, listener, layout holder and AndroidView are all rebuilt, and the old player is released
 * in the DisposableEffect. The listener reports end and error to the caller and passes video
 * dimensions to whichever layout the holder currently contains. The texture listener attaches the
 * player to a Surface when the texture becomes available and detaches it when the texture is
 * destroyed.
 */
package com.velsavan.vision.android.ui

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import io.github.oshai.kotlinlogging.KotlinLogging

private const val TAG = "VideoContent"
private val logger = KotlinLogging.logger {}

@Composable
fun VideoContent(
    url: String,
    onEnded: (durationMs: Long) -> Unit,
    onError: () -> Unit,
    onPlayerReady: ((ExoPlayer) -> Unit)? = null,
    playbackId: Long = 0,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Because the key is a Pair, the same URL with a different playbackId counts as new content.
    // For example, going from ("a.mp4", 0) to ("a.mp4", 1) creates a fresh player and restarts
    // playback, so a caller must change playbackId to replay an unchanged URL.
    val contentKey = url to playbackId
    Log.i(TAG, "VideoContent composing with url: $url, playbackId: $playbackId")
    logger.info { "VideoContent composing with url: $url, playbackId: $playbackId" }

    // Create a new player for each content key (url + playbackId) to ensure fresh state
    val player = remember(contentKey) {
        Log.d(TAG, "Creating ExoPlayer for: $url")
        logger.debug { "Creating ExoPlayer for: $url" }
        ExoPlayer.Builder(context).build().apply {
            // With playWhenReady set, playback starts on its own once prepare() in the
            // LaunchedEffect reaches READY. With repeat off, the player can reach STATE_ENDED,
            // which is what triggers onEnded.
            playWhenReady = true
            repeatMode = Player.REPEAT_MODE_OFF
        }
    }

    // Holds the current layout so the listener can apply the video size to it
    val containerRef = remember(contentKey) { mutableListOf<AspectRatioFrameLayout>() }

    // Set up listener - remember it based on contentKey to ensure DisposableEffect can remove the same listener
    val listener = remember(contentKey) {
        // The listener is remembered per key, so it keeps the onEnded and onError lambdas from the
        // composition that created it. New lambdas passed with the same key are not used.
        object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                val stateName = when (playbackState) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> "UNKNOWN($playbackState)"
                }
                Log.i(TAG, "Video playback state: $stateName for $url")
                logger.info { "Video playback state: $stateName for $url" }
                if (playbackState == Player.STATE_ENDED) {
                    // A negative duration, as when the length is unknown, is passed to onEnded as
                    // 0.
                    val durationMs = player.duration.coerceAtLeast(0)
                    logger.info { "Video ended, duration: ${durationMs}ms" }
                    onEnded(durationMs)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "Video player error: ${error.message}, code=${error.errorCode}, url=$url")
                logger.error { "Video player error: ${error.message}, code=${error.errorCode}, url=$url" }
                onError()
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                Log.i(TAG, "Video size changed: ${videoSize.width}x${videoSize.height}")
                // If the size arrives before the factory has filled the holder, the list is empty
                // and this size is dropped without being replayed later.
                containerRef.firstOrNull()?.setVideoSize(
                    videoSize.width,
                    videoSize.height
                )
            }

            override fun onRenderedFirstFrame() {
                Log.i(TAG, "*** RENDERED FIRST FRAME ***")
            }

            override fun onSurfaceSizeChanged(width: Int, height: Int) {
                Log.i(TAG, "Surface size changed: ${width}x${height}")
            }
        }
    }

    // Load new content - runs whenever contentKey changes
    LaunchedEffect(contentKey) {
        Log.i(TAG, "Setting media item: $url")
        logger.info { "Setting media item: $url" }
        player.setMediaItem(MediaItem.fromUri(url))
        Log.d(TAG, "Calling player.prepare()")
        player.prepare()
        Log.d(TAG, "player.prepare() called, invoking onPlayerReady")
        // This runs right after prepare() is requested, so the player may still be buffering
        // rather than READY when the callback receives it.
        onPlayerReady?.invoke(player)
    }

    // Cleanup - disposes when composable leaves or contentKey changes
    DisposableEffect(contentKey) {
        player.addListener(listener)
        onDispose {
            logger.debug { "Disposing VideoContent for: $url" }
            player.removeListener(listener)
            // The player is owned here and released on every key change or exit, so any reference
            // handed out through onPlayerReady stops working at that point.
            player.release()
        }
    }

    // Wrapping the view in key forces a new AndroidView for each content key. The factory then
    // runs again and binds a new TextureView and surface listener to the new player.
    key(contentKey) {
        AndroidView(
            factory = { ctx ->
                Log.d(TAG, "AndroidView factory creating AspectRatioFrameLayout for contentKey=$contentKey")
                AspectRatioFrameLayout(ctx).apply {
                    containerRef.clear()
                    containerRef.add(this)
                    textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        private var surface: Surface? = null
                        override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                            Log.i(TAG, "*** TEXTURE SURFACE AVAILABLE *** ${width}x${height}")
                            // The Surface is kept in a field so onSurfaceTextureDestroyed can
                            // release the same object it gave to the player.
                            surface = Surface(surfaceTexture).also { player.setVideoSurface(it) }
                        }
                        override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                            Log.i(TAG, "Texture surface size changed: ${width}x${height}")
                        }
                        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                            Log.i(TAG, "Texture surface destroyed")
                            player.setVideoSurface(null)
                            surface?.release()
                            // Returning true lets the TextureView release the SurfaceTexture after
                            // the player has been detached from it and its Surface released.
                            return true
                        }
                        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
                    }
                    // This listener only logs the laid-out size and does not affect playback.
                    addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
                        val width = right - left
                        val height = bottom - top
                        Log.i(TAG, "VideoContent layout: ${width}x${height}")
                    }
                    Log.d(TAG, "AspectRatioFrameLayout created with TextureView")
                }
            },
            modifier = modifier.fillMaxSize(),
            update = { container ->
                if (containerRef.firstOrNull() !== container) {
                    containerRef.clear()
                    containerRef.add(container)
                }
            }
        )
    }
}
