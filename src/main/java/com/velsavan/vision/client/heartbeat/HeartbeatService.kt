package com.velsavan.vision.client.heartbeat

import com.velsavan.vision.client.cache.ContentCache
import com.velsavan.vision.client.mqtt.ConnectionState
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.mqtt.MqttClientConfig
import com.velsavan.vision.core.model.Heartbeat
import com.velsavan.vision.core.model.HeartbeatCacheStats
import com.velsavan.vision.core.model.HeartbeatTrigger
import com.velsavan.vision.core.model.PerformanceMetrics
import com.velsavan.vision.core.model.Platform
import com.velsavan.vision.core.model.PlaybackState
import com.velsavan.vision.core.model.ScreenStatus
import com.velsavan.vision.core.model.UpdateStatus
import com.velsavan.vision.core.mqtt.Topics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds

/**
 * Publishes heartbeat messages to MQTT at regular intervals.
 * 
 * Features:
 * - Periodic heartbeats every 30s
 * - Event-triggered heartbeats with rate limiting via a token bucket
 * - Shutdown heartbeats with QoS 1
 */
class HeartbeatService(
    private val mqttClient: MqttClient,
    private val config: MqttClientConfig,
    private val appVersion: String,
    private val platform: Platform,
    private val platformKey: String? = null,
    private val contentCache: ContentCache? = null,
    private val tokenBucket: TokenBucket = TokenBucket()
) {
    /**
     * Callback to get current playback state.
     */
    var playbackStateProvider: (() -> PlaybackState)? = null
    
    /**
     * Callback to get application uptime in seconds.
     */
    var appUptimeSecondsProvider: (() -> Long)? = null
    
    /**
     * Callback to get device uptime in seconds.
     */
    var deviceUptimeSecondsProvider: (() -> Long)? = null
    
    /**
     * Callback to get current playlist item ID.
     */
    var currentPlaylistItemIdProvider: (() -> Int?)? = null
    
    /**
     * Callback to get current update status.
     */
    var updateStatusProvider: (() -> UpdateStatus)? = null
    
    /**
     * Callback to get available update version.
     */
    var availableVersionProvider: (() -> String?)? = null
    
    /**
     * Callback to get current playlist info (id, version).
     */
    var currentPlaylistProvider: (() -> Pair<String, Int>?)? = null
    
    /**
     * Callback to get performance metrics.
     */
    var performanceProvider: (() -> PerformanceMetrics?)? = null
    
    private val json = Json { 
        // Unset optional fields, such as those whose provider is null, can then be left out of the
        // payload.
        encodeDefaults = false // Omit fields with default values
    }
    private var job: Job? = null
    /**
     * Conflated, so several event resets arriving before the loop reads them collapse into one,
     * and trySend never suspends or fails for lack of room.
     */
    private val resetChannel = Channel<Unit>(Channel.CONFLATED)
    
    /**
     * Start the heartbeat service.
     * Publishes heartbeats every 30 seconds.
     */
    fun start(scope: CoroutineScope) {
        // A second start while the loop is running is ignored, so only one periodic loop runs per
        // service.
        if (job?.isActive == true) return
        
        job = scope.launch {
            // Initial heartbeat immediately
            if (mqttClient.state.value == ConnectionState.Connected) {
                publishHeartbeat()
            }
            
            while (isActive) {
                // Waits up to 30 seconds for an event reset; a received reset restarts the wait
                // without publishing, so periodic heartbeats only follow 30 seconds with no event
                // heartbeat.
                val triggered = withTimeoutOrNull(30.seconds) {
                    resetChannel.receive()
                    true
                } ?: false
                
                if (!triggered && mqttClient.state.value == ConnectionState.Connected) {
                    publishHeartbeat()
                }
            }
        }
    }
    
    /**
     * Stop the heartbeat service.
     */
    fun stop() {
        // Clearing the job lets a later start launch a fresh loop.
        job?.cancel()
        job = null
    }
    
    /**
     * Publish immediate heartbeat for event (e.g., on stream state change).
     * Rate limited by the token bucket.
     * Shutdown heartbeat is exempt from rate limiting.
     */
    suspend fun publishEventHeartbeat(trigger: HeartbeatTrigger) {
        // Event heartbeats are dropped while disconnected rather than queued, and no token is
        // spent on them.
        if (mqttClient.state.value != ConnectionState.Connected) return
        
        // Shutdown heartbeat is exempt from rate limiting
        if (trigger != HeartbeatTrigger.SHUTDOWN && !tokenBucket.tryConsume()) {
            return // Rate limited
        }
        
        publishHeartbeat(trigger)
        
        // Reset periodic timer on event
        if (trigger != HeartbeatTrigger.SHUTDOWN) {
            // Wakes the periodic loop so its 30-second wait starts over after this event
            // heartbeat.
            resetChannel.trySend(Unit)
        }
    }
    
    private suspend fun publishHeartbeat(trigger: HeartbeatTrigger = HeartbeatTrigger.PERIODIC) {
        // Cache stats are copied into the heartbeat model and are left null when no cache is
        // given.
        val cacheStats = contentCache?.getStats()?.let { stats ->
            HeartbeatCacheStats(
                totalSizeBytes = stats.totalSizeBytes,
                maxSizeBytes = stats.maxSizeBytes,
                entryCount = stats.entryCount,
                hits = stats.hits,
                misses = stats.misses,
                hitRate = stats.hitRate,
                downloads = stats.downloads,
                downloadFailures = stats.downloadFailures,
                evictions = stats.evictions,
                cacheableDisplays = stats.cacheableDisplays,
                nonCacheableDisplays = stats.nonCacheableDisplays
            )
        }
        
        val playbackState = playbackStateProvider?.invoke()
        // A stopped player reports no playlist item; a null playback state still asks the
        // provider.
        val currentPlaylistItemId = if (playbackState != PlaybackState.STOPPED) {
            currentPlaylistItemIdProvider?.invoke()
        } else {
            null
        }
        
        val playlistInfo = currentPlaylistProvider?.invoke()
        
        val heartbeat = Heartbeat(
            screenId = config.screenId,
            portalUid = config.portalUid,
            timestamp = Clock.System.now().toEpochMilliseconds(),
            status = if (trigger == HeartbeatTrigger.SHUTDOWN) ScreenStatus.OFFLINE else ScreenStatus.ONLINE,
            appVersion = appVersion,
            platform = platform,
            platformKey = platformKey,
            playbackState = playbackState,
            cache = cacheStats,
            appUptimeSeconds = appUptimeSecondsProvider?.invoke(),
            deviceUptimeSeconds = deviceUptimeSecondsProvider?.invoke(),
            currentPlaylistItemId = currentPlaylistItemId,
            updateStatus = updateStatusProvider?.invoke(),
            availableVersion = availableVersionProvider?.invoke(),
            currentPlaylistId = playlistInfo?.first,
            currentPlaylistVersion = playlistInfo?.second,
            trigger = trigger,
            performance = performanceProvider?.invoke()
        )
        
        val payload = json.encodeToString(Heartbeat.serializer(), heartbeat).encodeToByteArray()
        val topic = Topics.heartbeat(config.tenant, config.screenId)
        
        // Shutdown heartbeats with QoS 1
        val qos = if (trigger == HeartbeatTrigger.SHUTDOWN) 1 else 0
        mqttClient.publish(topic, payload, qos = qos)
    }
}
