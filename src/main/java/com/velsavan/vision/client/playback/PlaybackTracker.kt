package com.velsavan.vision.client.playback

import com.velsavan.vision.client.mqtt.ConnectionState
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.mqtt.MqttClientConfig
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.PlaybackEvent
import com.velsavan.vision.core.model.PlaybackEventBatch
import com.velsavan.vision.core.mqtt.Topics
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes

/**
 * File-level logger, private to this file.
 */
private val logger = KotlinLogging.logger {}

/**
 * Tracks playback events and publishes batches to MQTT.
 *
 * - Tracks asset_id and playlist_item_id for each event
 * - Buffers events in the event store until they are synced
 * - Syncs pending events periodically and on reconnect
 */
class PlaybackTracker(
    private val content: StateFlow<DisplayContent?>,
    private val store: PlaybackEventStoreInterface,
    private val clock: Clock = Clock.System,
) {
    private val json =
        Json {
            // Fields left at their default values are omitted from the JSON payload.
            encodeDefaults = false
        }

    private var currentEvent: InProgressEvent? = null
    private var mqttClient: MqttClient? = null
    private var config: MqttClientConfig? = null

    private data class InProgressEvent(
        val content: DisplayContent,
        val assetId: String?,
        val playlistItemId: Int?,
        val startedAt: Long,
    )

    /**
     * Start tracking playback events.
     *
     * Observes currentContent changes and records events.
     */
    fun start(
        mqttClient: MqttClient,
        config: MqttClientConfig,
        scope: CoroutineScope,
    ) {
        /**
         * These fields must be set before the collectors launch, because syncPendingEvents reads
         * them rather than the parameters.
         */
        this.mqttClient = mqttClient
        this.config = config

        // Observe content changes to detect playback start/end
        scope.launch {
            // lastContent starts as null, so an initial null emission finalizes nothing and starts
            // nothing.
            var lastContent: DisplayContent? = null

            // A null or Splash value still ends the previous event; it just starts no new one.
            this@PlaybackTracker.content.collect { content ->
                if (content != lastContent) {
                    // Finalize previous event
                    finalizeCurrentEvent()

                    // Start new event (unless splash)
                    if (content != null && content !is DisplayContent.Splash) {
                        startEventFromContent(content)
                    }

                    lastContent = content
                }
            }
        }

        // Periodic sync to server
        scope.launch {
            while (isActive) {
                delay(SYNC_INTERVAL)
                // The periodic sync runs only while connected, so publish is not attempted
                // offline. Events stay in the store until a later tick or a reconnect.
                if (mqttClient.state.value == ConnectionState.Connected) {
                    syncPendingEvents()
                }
            }
        }

        // Sync on reconnect
        scope.launch {
            // A StateFlow hands its current value to a new collector, so if the client is already
            // connected this syncs once right away. It then syncs again on each later transition
            // to Connected.
            mqttClient.state.collect { state ->
                if (state == ConnectionState.Connected) {
                    syncPendingEvents()
                }
            }
        }
    }

    /**
     * Stop tracking and finalize any in-progress event.
     */
    fun stop() {
        finalizeCurrentEvent()
        // Once these are cleared, syncPendingEvents returns early. The launched collectors keep
        // running until the caller's scope is cancelled.
        mqttClient = null
        config = null
    }

    /**
     * Start a playback event.
     *
     * @param content The content being played.
     * @param assetId Server asset ID.
     * @param playlistItemId Playlist item database ID.
     * @param startTime Optional explicit start time.
     */
    internal fun startEvent(
        content: DisplayContent,
        assetId: String?,
        playlistItemId: Int?,
        startTime: Long = clock.now().toEpochMilliseconds(),
    ) {
        // Finalize any existing event first
        finalizeCurrentEvent()

        // Don't track splash
        if (content is DisplayContent.Splash) return

        // The start time defaults to the moment of this call, so the recorded duration covers from
        // here to finalization.
        currentEvent =
            InProgressEvent(
                content = content,
                assetId = assetId,
                playlistItemId = playlistItemId,
                startedAt = startTime,
            )

        logger.debug { "Started tracking: ${content::class.simpleName} assetId=$assetId" }
    }

    /**
     * Start an event from DisplayContent (extracts asset/playlist IDs).
     */
    private fun startEventFromContent(content: DisplayContent) {
        // The IDs come from the content itself, so content without an asset or playlist item is
        // recorded with null IDs.
        startEvent(
            content = content,
            assetId = content.assetId,
            playlistItemId = content.playlistItemDatabaseId,
            startTime = clock.now().toEpochMilliseconds(),
        )
    }

    /**
     * Finalize the current event with actual playback duration.
     *
     * @param actualDurationSeconds Actual duration from the player, or null to compute it.
     * @return The finalized event, or null if no event was in progress or its duration was zero.
     */
    internal fun finalizeCurrentEvent(actualDurationSeconds: Int? = null): PlaybackEvent? {
        // The event is cleared before anything else, so a second finalize call returns null rather
        // than storing the same playback twice.
        val event = currentEvent ?: return null
        currentEvent = null

        val endTime = clock.now().toEpochMilliseconds()
        // A duration reported by the player wins. Otherwise an Image or Web item reports its
        // configured duration even if it was cut short, and other types fall back to wall-clock
        // elapsed time.
        val durationSeconds =
            actualDurationSeconds ?: calculateDuration(event, endTime)

        // Skip events with zero duration
        if (durationSeconds <= 0) {
            logger.debug { "Skipping event with zero duration" }
            return null
        }

        val playbackEvent =
            PlaybackEvent(
                assetId = event.assetId,
                playlistItemId = event.playlistItemId,
                contentType = toContentType(event.content),
                url = getUrl(event.content),
                startedAt = event.startedAt,
                endedAt = endTime,
                durationSeconds = durationSeconds,
            )

        // Store event for batch publishing
        store.insert(playbackEvent)
        // The cap is applied after the insert, so the new event counts toward the limit of
        // MAX_PENDING_EVENTS.
        store.enforceMaxCount(MAX_PENDING_EVENTS)

        logger.debug {
            "Finalized event: ${playbackEvent.contentType} duration=${durationSeconds}s"
        }

        return playbackEvent
    }

    /**
     * Called when video ends with the actual duration.
     */
    fun onVideoEnded(actualDurationSeconds: Int) {
        finalizeCurrentEvent(actualDurationSeconds)
    }

    /**
     * Called when content is skipped before completion.
     */
    fun trackSkip() {
        finalizeCurrentEvent()
    }

    /**
     * Calculate duration for static content.
     */
    private fun calculateDuration(
        event: InProgressEvent,
        endTime: Long,
    ): Int {
        val configuredDuration =
            when (val content = event.content) {
                is DisplayContent.Image -> content.duration
                is DisplayContent.Web -> content.duration
                else -> null
            }
        // Actual elapsed time when no duration is configured (fallback)
        return configuredDuration ?: ((endTime - event.startedAt) / 1000).toInt()
    }

    /**
     * Sync all pending events to the server via MQTT.
     */
    private suspend fun syncPendingEvents() {
        val client = mqttClient ?: return
        val cfg = config ?: return

        // Events whose stored age is past the cutoff are purged before sending. For example, with
        // now at 700,000,000,000 ms the cutoff is 700,000,000,000 − 604,800,000.
        val cutoff = clock.now().toEpochMilliseconds() - STALE_EVENT_AGE.inWholeMilliseconds
        store.deleteOlderThan(cutoff)

        val pending = store.getAll()
        if (pending.isEmpty()) return

        logger.info { "Syncing ${pending.size} pending playback events" }

        val topic = Topics.playback(
            tenant = cfg.tenant,
            screenId = cfg.screenId,
        )

        // Send in batches
        for (batch in pending.chunked(BATCH_SIZE)) {
            val batchPayload =
                PlaybackEventBatch(
                    portalUid = cfg.portalUid,
                    events = batch.map { it.event },
                )

            val payload =
                json
                    .encodeToString(
                        PlaybackEventBatch.serializer(),
                        batchPayload,
                    ).encodeToByteArray()

            // Each batch is deleted only after its own publish returns. On the first failure the
            // loop stops, so batches already sent stay deleted and the rest are retried on the
            // next sync.
            try {
                client.publish(topic, payload)

                // Delete after successful publish
                store.delete(batch.map { it.id })
                logger.debug { "Synced batch of ${batch.size} events" }
            } catch (e: Exception) {
                logger.warn(e) { "Failed to sync playback events, will retry later" }
                // Events remain in store for next sync attempt
                return
            }
        }

        logger.info { "Playback event sync complete" }
    }

    /**
     * Map DisplayContent to canonical content_type string.
     */
    private fun toContentType(content: DisplayContent): String =
        when (content) {
            is DisplayContent.Image -> "image"
            is DisplayContent.Video -> "video"
            is DisplayContent.Web -> "url"
            is DisplayContent.YouTube -> "youtube"
            is DisplayContent.Splash -> "splash"
        }

    /**
     * Extract URL from content for event reporting.
     */
    private fun getUrl(content: DisplayContent): String =
        when (content) {
            is DisplayContent.Image -> content.url
            is DisplayContent.Video -> content.url
            is DisplayContent.Web -> content.url
            is DisplayContent.YouTube -> content.videoId
            is DisplayContent.Splash -> ""
        }

    companion object {
        /** How often to sync pending events to server */
        internal val SYNC_INTERVAL = 5.minutes

        /** Maximum events per batch */
        private const val BATCH_SIZE = 50

        /** Maximum pending events to store */
        private const val MAX_PENDING_EVENTS = 10_000

        /** Discard events older than this (7 days) */
        private val STALE_EVENT_AGE = 7.days
    }
}
