/*
 * Builds the player-side services for a paired device and stops them as a group. create() makes
 * one MQTT client and one content cache and hands them to the heartbeat service and the command
 * processor, so those services share a single connection and a single cache. The command processor
 * is also given to the config manager as its group subscription updater. Its current display
 * content feeds the playback tracker, which is then set back on the processor. The caller keeps
 * the returned instance and calls stop() to tear the player down.
 */
package com.velsavan.vision.android.ui

import android.content.Context
import android.view.Window
import com.velsavan.vision.client.cache.CacheConfig
import com.velsavan.vision.client.cache.CacheStorage
import com.velsavan.vision.client.cache.ContentCacheImpl
import com.velsavan.vision.client.config.ConfigManager
import com.velsavan.vision.client.display.CommandProcessor
import com.velsavan.vision.client.display.UnpairHandler
import com.velsavan.vision.client.heartbeat.HeartbeatService
import com.velsavan.vision.client.metrics.PerformanceCollector
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.mqtt.MqttClientConfig
import com.velsavan.vision.client.mqtt.createMqttClient
import com.velsavan.vision.client.pairing.StoredCredentials
import com.velsavan.vision.client.playback.PlaybackEventStore
import com.velsavan.vision.client.playback.PlaybackTracker
import com.velsavan.vision.client.playback.PlaylistStorage
import com.velsavan.vision.client.screenshot.AndroidScreenshotService
import com.velsavan.vision.client.update.UpdateManager
import com.velsavan.vision.core.model.Platform

/**
 * Holds the player-layer services built from the paired credentials.
 */
internal class PlayerServices(
    val mqttClient: MqttClient,
    val heartbeatService: HeartbeatService,
    val commandProcessor: CommandProcessor,
    val configManager: ConfigManager,
    val contentCache: ContentCacheImpl,
    val playlistStorage: PlaylistStorage,
    // Wired in create().
    val playbackTracker: PlaybackTracker,
    val updateManager: UpdateManager,
) {

    /** Stop all player services. */
    fun stop() {
        // The tracker stops first, while the command processor whose display content it was built
        // from is still running. Only these four services are stopped here. The MQTT client,
        // cache, playlist storage and update manager are not touched by this method.
        playbackTracker.stop()
        commandProcessor.stop()
        configManager.stop()
        heartbeatService.stop()
    }

    companion object {
        /**
         * Create and wire up all player-layer services from paired credentials.
         *
         * @param context Android context (used for the cache directory and local storage).
         * @param mqttConfig MQTT connection config.
         * @param credentials Stored credentials from pairing.
         * @param onUnpaired Callback invoked when an unpair command is received.
         * @param performanceCollector Shared collector for latency metrics.
         * @param windowProvider Supplies the current Window for screenshot capture.
         */
        fun create(
            context: Context,
            mqttConfig: MqttClientConfig,
            credentials: StoredCredentials,
            onUnpaired: () -> Unit,
            performanceCollector: PerformanceCollector,
            windowProvider: () -> Window? = { null },
        ): PlayerServices {
            // Content cache
            val cacheDir = context.cacheDir.absolutePath + "/content"
            // Cache files go in a "content" subdirectory of the app cache path. The same string is
            // passed to both the storage and the config, so both point at one directory.
            val storage = CacheStorage(cacheDir)
            // 2GB cache limit
            val cacheConfig = CacheConfig(maxSizeBytes = 2L * 1024L * 1024L * 1024L, cacheDir = cacheDir)
            // The limit above works out to 2 × 1024³ = 2,147,483,648 bytes. The Long literals keep
            // this from overflowing Int, whose maximum is 2,147,483,647. The collector passed into
            // create is handed to the cache here.
            val contentCache = ContentCacheImpl(storage, cacheConfig, performanceCollector = performanceCollector)

            // Playlist persistence
            val playlistStorage = PlaylistStorage(context)
            // Only the playback tracker below receives this event store, and it is not kept as a
            // field of the result.
            val playbackEventStore = PlaybackEventStore(context)

            // MQTT client (shared)
            val mqttClient = createMqttClient(mqttConfig)

            // Heartbeat service
            val heartbeatService = HeartbeatService(
                mqttClient = mqttClient,
                config = mqttConfig,
                appVersion = APP_VERSION,
                platform = Platform.ANDROID,
                platformKey = "android-arm64",
                contentCache = contentCache
            )

            // Unpair handler
            val unpairHandler = object : UnpairHandler {
                // The unpair reason is ignored. This suspend override only calls the
                // non-suspending onUnpaired callback that was given to create.
                override suspend fun onUnpair(reason: String) {
                    onUnpaired()
                }
            }

            // Screenshot service
            val screenshotService = AndroidScreenshotService(windowProvider = windowProvider)

            // OTA updates
            val updateManager = UpdateManager(context, currentVersion = APP_VERSION)

            // Command processor
            val commandProcessor = CommandProcessor(
                mqttClient = mqttClient,
                contentCache = contentCache,
                unpairHandler = unpairHandler,
                playlistStorage = playlistStorage,
                screenshotService = screenshotService,
                updateManager = updateManager,
                portalUid = credentials.portalUid
            )

            // Config manager
            val configManager = ConfigManager(
                mqttClient = mqttClient,
                groupSubscriptionUpdater = commandProcessor,
            )

            // Playback tracker
            val playbackTracker = PlaybackTracker(
                content = commandProcessor.currentDisplayContent,
                store = playbackEventStore,
            )
            // The tracker needs the processor's current display content, so the processor has to
            // exist first. The tracker is then attached back to the processor through this mutable
            // property, which closes the circular reference.
            commandProcessor.playbackTracker = playbackTracker

            // create calls no start method on any service. The result holds the same mqttClient
            // instance that the heartbeat service, command processor and config manager were built
            // with.
            return PlayerServices(
                mqttClient = mqttClient,
                heartbeatService = heartbeatService,
                commandProcessor = commandProcessor,
                configManager = configManager,
                contentCache = contentCache,
                playlistStorage = playlistStorage,
                playbackTracker = playbackTracker,
                updateManager = updateManager,
            )
        }
    }
}
