/*
 * Builds and runs the player for one set of paired credentials: it derives an MQTT config from the
 * credentials and stored settings, creates the service set from it, and chooses a loading screen
 * or the player screen from the MQTT connection state. Separate effects keyed on the services wire
 * callbacks between the command processor, heartbeat service and ExoPlayer, start the services,
 * and turn flow emissions into orientation changes, auto-resume control, heartbeat events and
 * connection state. The current ExoPlayer is shared through an atomic reference, which player
 * callbacks write and command lambdas read. A disposable effect releases each service set when it
 * is replaced or when the composable leaves. LoadingScreen draws the spinner that fills the screen
 * in the states where no player is shown.
 */
package com.velsavan.vision.android.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.velsavan.vision.android.ConnectionState
import com.velsavan.vision.client.display.PlaybackControlState
import com.velsavan.vision.client.metrics.PerformanceCollector
import com.velsavan.vision.client.metrics.PlatformMetricsProvider
import com.velsavan.vision.client.mqtt.MqttClientConfig
import com.velsavan.vision.client.pairing.FingerprintStorage
import com.velsavan.vision.client.pairing.StoredCredentials
import com.velsavan.vision.client.playback.PlaylistState
import com.velsavan.vision.core.model.DisplayMode
import com.velsavan.vision.core.model.PlaybackState
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.runBlocking

private val logger = KotlinLogging.logger {}

/**
 * Set once, when this file's top-level state is first initialized rather than on each composition,
 * so the app uptime reported in heartbeats counts from that moment.
 */
private val appStartTime = System.currentTimeMillis()

internal const val APP_VERSION = "0.1.0"

@Composable
fun PlayerFlow(
    credentials: StoredCredentials,
    fingerprintStorage: FingerprintStorage,
    onUnpaired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is cast to Activity twice, for the window and for orientation; when it is not an
    // Activity the window is null and orientation requests are skipped.
    val context = LocalContext.current

    // Platform metrics + performance collector
    val platformMetrics = remember { PlatformMetricsProvider(context.applicationContext) }
    // Remembered without keys, so the same collector outlives credential changes and is shared by
    // both exception handlers and the heartbeat performance provider.
    val performanceCollector = remember { PerformanceCollector.from(platformMetrics) }

    // Activity window, handed to the services
    val window = (context as? Activity)?.window

    // Coroutine exception handler for scope-level errors
    val coroutineErrorHandler = remember {
        // Receives failures from coroutines in the scope below that nothing else handled, then
        // logs them and counts them as errors.
        CoroutineExceptionHandler { _, throwable ->
            logger.error(throwable) { "Uncaught coroutine exception" }
            performanceCollector.recordError()
        }
    }

    // Scoped to this composable — cancelled on dispose
    val scope = rememberCoroutineScope { coroutineErrorHandler }

    // Register global uncaught exception handler bridge
    DisposableEffect(Unit) {
        // Chains onto the handler already installed rather than replacing its behaviour.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            logger.error(throwable) { "Uncaught exception on thread ${thread.name}" }
            performanceCollector.recordError()
            // Forwarding keeps whatever the earlier handler did with the exception after it has
            // been logged and counted.
            previousHandler?.uncaughtException(thread, throwable)
        }
        onDispose {
            // Restoring on dispose keeps handlers from stacking when this composable enters the
            // composition again.
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
    }

    // Starts as Connecting, so the spinner shows until ConnectionStateCollector writes the MQTT
    // client's state into this holder.
    val connectionStateHolder = remember { mutableStateOf<ConnectionState>(ConnectionState.Connecting) }
    val connectionState by connectionStateHolder

    // Shared ExoPlayer reference for video position queries and control
    val currentExoPlayer = remember { AtomicReference<ExoPlayer?>(null) }

    // Keyed on credentials, so new credentials rebuild the config and, through the keys below, the
    // services and their effects.
    // Server addresses: defaults unless the "settings" preferences override them
    val settings = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    // With a screen public id of "abc" the client id becomes "android-abc"; the broker URL comes
    // from the "broker_url" setting when it is present.
    val mqttConfig = remember(credentials) {
        MqttClientConfig(
            brokerUrl = settings.getString("broker_url", null) ?: "wss://broker.example/ws",
            username = credentials.mqttUsername,
            password = credentials.mqttPassword,
            clientId = "android-${credentials.screenPublicId}",
            tenant = credentials.visionTenantSlug,
            screenId = credentials.screenPublicId,
            portalUid = credentials.portalUid,
        )
    }

    // Create all services
    val services = remember(credentials) {
        // The window is passed as a lambda over the value captured in this composition, so it can
        // be null.
        PlayerServices.create(
            context = context,
            mqttConfig = mqttConfig,
            credentials = credentials,
            onUnpaired = onUnpaired,
            performanceCollector = performanceCollector,
            windowProvider = { window },
        )
    }

    // Wire callbacks — runs once per services instance
    LaunchedEffect(services) {
        // Wire CommandProcessor callbacks to ExoPlayer
        services.commandProcessor.apply {
            // Null-safe calls make position queries return null and control calls do nothing while
            // no player is registered.
            getCurrentVideoPosition = { currentExoPlayer.get()?.currentPosition }
            seekVideoTo = { positionMs -> currentExoPlayer.get()?.seekTo(positionMs) }
            pauseVideo = { currentExoPlayer.get()?.pause() }
            resumeVideo = { currentExoPlayer.get()?.play() }
        }

        // Wire HeartbeatService providers
        services.heartbeatService.apply {
            // An active identify state always reports PAUSED; otherwise IDLE and STOPPED both map
            // to STOPPED.
            playbackStateProvider = {
                if (services.commandProcessor.identifyState.value != null) {
                    PlaybackState.PAUSED
                } else {
                    when (services.commandProcessor.playbackControlState.value) {
                        PlaybackControlState.PAUSED -> PlaybackState.PAUSED
                        PlaybackControlState.STOPPED, PlaybackControlState.IDLE -> PlaybackState.STOPPED
                        PlaybackControlState.PLAYING -> PlaybackState.PLAYING
                    }
                }
            }
            // Integer division truncates: 125,900 ms since start reports 125 seconds.
            appUptimeSecondsProvider = { (System.currentTimeMillis() - appStartTime) / 1000 }
            // elapsedRealtime counts from boot and keeps counting during deep sleep.
            deviceUptimeSecondsProvider = { SystemClock.elapsedRealtime() / 1000 }
            currentPlaylistItemIdProvider = {
                services.commandProcessor.currentDisplayContent.value?.playlistItemDatabaseId
            }
            // Playing, Paused and Stopped playlists report an id and version pair; any other
            // playlist state reports null.
            currentPlaylistProvider = {
                when (val plState = services.commandProcessor.playlistState.value) {
                    is PlaylistState.Playing -> plState.playlist.id to plState.playlist.version
                    is PlaylistState.Paused -> plState.playlist.id to plState.playlist.version
                    is PlaylistState.Stopped -> plState.playlist.id to plState.playlist.version
                    else -> null
                }
            }
            // These providers are lambdas, so each heartbeat reads fresh values rather than values
            // fixed at wiring time.
            performanceProvider = { performanceCollector.collect() }
            updateStatusProvider = { services.updateManager.state.value.status }
            availableVersionProvider = { services.updateManager.state.value.targetVersion }
        }

        // Wire PerformanceCollector to CommandProcessor
        services.commandProcessor.performanceCollector = performanceCollector
    }

    // Load the cache index, connect MQTT and start services
    LaunchedEffect(services, mqttConfig) {
        // All steps run in order in one coroutine. Each start gets this effect's scope, so the
        // services' work is cancelled when the services or the config change or the composable
        // leaves.
        services.contentCache.loadIndex()
        services.mqttClient.connect()
        services.heartbeatService.start(this)
        services.configManager.start(mqttConfig.tenant, mqttConfig.screenId, this)
        services.commandProcessor.start(mqttConfig.tenant, mqttConfig.screenId, null, this)
        services.playbackTracker.start(services.mqttClient, mqttConfig, this)

        // Resume persisted playlist
        if (services.playlistStorage.hasSavedPlaylist()) {
            // A saved playlist is resumed only after the command processor has been started above.
            services.commandProcessor.startSavedPlaylist(this)
        }
    }

    // React to playback control state transitions (skip initial IDLE)
    LaunchedEffect(services) {
        // The first emission is whatever value is current when collection starts, so drop(1) skips
        // it; only later changes reach the branches.
        services.commandProcessor.playbackControlState
            .drop(1) // Skip initial IDLE — only react to actual transitions
            .distinctUntilChanged()
            .collect { state ->
                when (state) {
                    // Only PAUSED starts auto-resume; STOPPED, IDLE and PLAYING all cancel it.
                    PlaybackControlState.STOPPED -> {
                        // Playlist stopped — cancel auto-resume; the processor keeps taking commands
                        services.commandProcessor.cancelAutoResume()
                    }
                    PlaybackControlState.IDLE -> {
                        // Explicit IDLE — just cancel auto-resume, stay idle
                        services.commandProcessor.cancelAutoResume()
                    }
                    // Only PAUSED starts auto-resume. Every other state cancels it.
                    PlaybackControlState.PAUSED -> {
                        // Paused — start auto-resume
                        services.commandProcessor.startAutoResume()
                    }
                    PlaybackControlState.PLAYING -> {
                        // Playing — cancel auto-resume
                        services.commandProcessor.cancelAutoResume()
                    }
                }
            }
    }

    // Event heartbeats on item and playback state changes
    LaunchedEffect(services) {
        // These collectors also receive the value that is current when collection starts, as well
        // as later changes.
        services.commandProcessor.currentDisplayContent.collect(DisplayContentCollector(services))
    }
    LaunchedEffect(services) {
        services.commandProcessor.playbackControlState.collect(PlaybackStateCollector(services))
    }

    // Apply the display mode the portal asks for
    LaunchedEffect(services) {
        // The orientation is applied whenever the requested mode is emitted, including the current
        // one at start.
        services.commandProcessor.requestedDisplayMode.collect { mode ->
            (context as? Activity)?.requestedOrientation = when (mode) {
                DisplayMode.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                DisplayMode.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                // A null mode returns from this emission only and leaves the current orientation
                // as it is.
                null -> return@collect
            }
        }
    }

    // Track connection state for UI
    LaunchedEffect(services) {
        services.mqttClient.state.collect(ConnectionStateCollector(connectionStateHolder))
    }

    // Detect auth failures and check for revocation
    LaunchedEffect(services) {
        // A confirmed revocation also drops the saved playlist before leaving for pairing.
        services.mqttClient.authFailureEvent.collect(
            RegistrationCheckCollector(settings.getString("api_base_url", null) ?: "https://app.example", credentials, fingerprintStorage, {
                // The saved playlist is cleared before the unpair callback, so it is not resumed
                // on the next pairing.
                services.playlistStorage.clear()
                onUnpaired()
            }, services),
        )
    }

    // Cleanup: shutdown heartbeat, disconnect, stop the services, save the cache index
    DisposableEffect(services) {
        // Keyed on services, so the old set is released before effects run for a replacement set;
        // the composable's scope is passed along with it.
        ServicesDisposer(services, scope)
    }

    // Collected display and identify state
    val displayState by services.commandProcessor.displayState.collectAsState()
    val currentIdentifyState by services.commandProcessor.identifyState.collectAsState()

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Connected and Disconnected render the same player screen, so a dropped connection keeps
        // content on screen; Connecting and AuthFailed show the spinner.
        when (connectionState) {
            is ConnectionState.Connecting -> {
                // No video to play yet - show a loading spinner
                LoadingScreen(message = "Connecting to server...")
            }
            is ConnectionState.AuthFailed -> {
                // Authentication failed - the auth failure LaunchedEffect checks for revocation
                LoadingScreen(message = "Authentication failed, checking status...")
            }
            is ConnectionState.Connected -> {
                // onVideoEnded converts milliseconds by truncation, so 90,500 ms becomes 90
                // seconds. The player reference is cleared before the processor advances, so
                // position queries made before the next player is ready return null.
                PlayerScreen(
                    displayState = services.commandProcessor.displayState,
                    connectionState = services.mqttClient.state,  // Pass actual connection state
                    identifyState = services.commandProcessor.identifyState,
                    currentTransition = services.commandProcessor.currentTransition,
                    activeOverlay = services.commandProcessor.activeOverlay,
                    onVideoEnded = { durationMs ->
                        val durationSeconds = (durationMs / 1000).toInt()
                        services.playbackTracker.onVideoEnded(durationSeconds)
                        currentExoPlayer.set(null)  // Prevent stale position queries
                        // Route through CommandProcessor
                        services.commandProcessor.onVideoEnded()
                    },
                    onVideoPlayerReady = { player ->
                        currentExoPlayer.set(player)
                    },
                )
            }
            is ConnectionState.Disconnected -> {
                // Kept identical to the Connected branch, so a reconnect does not change what the
                // player screen receives.
                PlayerScreen(
                    displayState = services.commandProcessor.displayState,
                    connectionState = services.mqttClient.state,  // Pass actual connection state
                    identifyState = services.commandProcessor.identifyState,
                    currentTransition = services.commandProcessor.currentTransition,
                    activeOverlay = services.commandProcessor.activeOverlay,
                    onVideoEnded = { durationMs ->
                        val durationSeconds = (durationMs / 1000).toInt()
                        services.playbackTracker.onVideoEnded(durationSeconds)
                        currentExoPlayer.set(null)  // Prevent stale position queries
                        // Route through CommandProcessor
                        services.commandProcessor.onVideoEnded()
                    },
                    onVideoPlayerReady = { player ->
                        currentExoPlayer.set(player)
                    },
                )
            }
        }
    }
}

/**
 * Full-screen loading indicator with a status message, shown while connecting
 * or while an authentication failure is being checked.
 */
@Composable
internal fun LoadingScreen(
    message: String,
    modifier: Modifier = Modifier,
) {
    // Black background with the spinner and message centred as one column.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = Color.White,
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = message,
                color = Color.White,
                fontSize = 16.sp,
            )
        }
    }
}
