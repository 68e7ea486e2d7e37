package com.velsavan.vision.client.display

import com.velsavan.vision.client.cache.ContentCache
import com.velsavan.vision.client.config.GroupSubscriptionUpdater
import com.velsavan.vision.client.metrics.PerformanceCollector
import com.velsavan.vision.client.mqtt.ConnectionState
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.mqtt.MqttMessage
import com.velsavan.vision.client.overlay.OverlayEngine
import com.velsavan.vision.client.playback.PlaybackTracker
import com.velsavan.vision.client.playback.PlaylistEngine
import com.velsavan.vision.client.playback.PlaylistState
import com.velsavan.vision.client.playback.PlaylistStorage
import com.velsavan.vision.client.screenshot.ScreenshotService
import com.velsavan.vision.client.update.UpdateManager
import com.velsavan.vision.core.model.AnnouncementType
import com.velsavan.vision.core.model.CacheAction
import com.velsavan.vision.core.model.Command
import com.velsavan.vision.core.model.CommandPayload
import com.velsavan.vision.core.model.CommandType
import com.velsavan.vision.core.model.ContentType
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.DisplayMode
import com.velsavan.vision.core.model.Overlay
import com.velsavan.vision.core.model.OverlayLayer
import com.velsavan.vision.core.model.TransitionConfig
import com.velsavan.vision.core.mqtt.Topics
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Processes MQTT commands and coordinates display updates.
 * Subscribes to command topics and routes commands to appropriate handlers.
 * Also subscribes to playlist content flow and forwards to display state.
 */
class CommandProcessor(
    private val mqttClient: MqttClient,
    private val playlistEngine: PlaylistEngine = PlaylistEngine(),
    private val overlayEngine: OverlayEngine = OverlayEngine(),
    internal val contentCache: ContentCache? = null,
    private val unpairHandler: UnpairHandler? = null,
    private val playlistStorage: PlaylistStorage? = null,
    private val screenshotService: ScreenshotService? = null,
    private val updateManager: UpdateManager? = null,
    private val portalUid: String = "",
    private val json: Json = Json { ignoreUnknownKeys = true }
) : GroupSubscriptionUpdater {

    companion object {
        internal val logger = KotlinLogging.logger {}

        /** How long a paused playlist waits before resuming by itself. */
        val AUTO_RESUME_DELAY = 5.minutes
    }

    // Starts on the splash screen so observers always have a value before any command or playlist
    // content arrives.
    internal val _displayState = MutableStateFlow<DisplayState>(DisplayState.Showing(DisplayContent.Splash()))
    val displayState: StateFlow<DisplayState> = _displayState.asStateFlow()

    val currentDisplayContent: StateFlow<DisplayContent?>
        get() = playlistEngine.currentContent
    val currentTransition: StateFlow<TransitionConfig?>
        get() = playlistEngine.currentTransition
    val playlistState: StateFlow<PlaylistState>
        get() = playlistEngine.state
    val activeOverlay: StateFlow<Overlay?>
        get() = overlayEngine.activeOverlay

    private var processorScope: CoroutineScope? = null
    private var currentTenant: String? = null
    private var currentScreenId: String? = null
    private var currentGroupId: String? = null
    private var subscriptionJob: Job? = null
    private var playlistContentJob: Job? = null
    private var durationJob: Job? = null
    private var identifyJob: Job? = null
    private var updateEventsJob: Job? = null

    // Track URLs for cache lock/unlock
    internal var currentDisplayUrl: String? = null
    private var currentPlaylistUrl: String? = null

    // Track previous content for YouTube clearing transitions
    private var previousContent: DisplayContent? = null

    // Identify overlay state for rendering
    internal val _identifyState = MutableStateFlow<IdentifyInfo?>(null)
    val identifyState: StateFlow<IdentifyInfo?> = _identifyState.asStateFlow()

    // Explicit display mode requested by server command
    private val _requestedDisplayMode = MutableStateFlow<DisplayMode?>(null)
    val requestedDisplayMode: StateFlow<DisplayMode?> = _requestedDisplayMode.asStateFlow()

    // Playback state derived from display and playlist states for UI feedback
    val playbackControlState: StateFlow<PlaybackControlState> = combine(
        _displayState,
        playlistEngine.state
    ) { displayState, playlistState ->
        when {
            playlistState is PlaylistState.Paused -> PlaybackControlState.PAUSED
            displayState is DisplayState.Showing
                && displayState.content !is DisplayContent.Splash
                && playlistState is PlaylistState.Playing -> PlaybackControlState.PLAYING
            displayState is DisplayState.Showing
                && displayState.content is DisplayContent.Splash
                && playlistState is PlaylistState.Stopped -> PlaybackControlState.STOPPED
            // hasSavedPlaylist is read only when displayState or playlistState emits. A save alone
            // does not recompute this state.
            displayState is DisplayState.Showing
                && displayState.content is DisplayContent.Splash
                && playlistStorage?.hasSavedPlaylist() == true -> PlaybackControlState.STOPPED
            else -> PlaybackControlState.IDLE
        }
    }.stateIn(
        scope = GlobalScope,
        started = SharingStarted.Eagerly,
        initialValue = derivePlaybackControlState(
            _displayState.value,
            playlistEngine.state.value
        )
    )

    // Must stay in step with the combine block above, which repeats these branches.
    private fun derivePlaybackControlState(
        displayState: DisplayState,
        playlistState: PlaylistState
    ): PlaybackControlState = when {
        playlistState is PlaylistState.Paused -> PlaybackControlState.PAUSED
        displayState is DisplayState.Showing
            && displayState.content !is DisplayContent.Splash
            && playlistState is PlaylistState.Playing -> PlaybackControlState.PLAYING
        displayState is DisplayState.Showing
            && displayState.content is DisplayContent.Splash
            && playlistState is PlaylistState.Stopped -> PlaybackControlState.STOPPED
        displayState is DisplayState.Showing
            && displayState.content is DisplayContent.Splash
            && playlistStorage?.hasSavedPlaylist() == true -> PlaybackControlState.STOPPED
        else -> PlaybackControlState.IDLE
    }

    // Runs before any start call, so the engine can persist and restore state from the first
    // playlist onward.
    init {
        // Inject playlist storage for persistence and resume capability
        playlistEngine.playlistStorage = playlistStorage
    }

    /**
     * Start processing commands for a screen.
     *
     * @param tenant The tenant identifier
     * @param screenId The screen identifier
     * @param groupId The optional group ID for group-targeted commands
     * @param scope The coroutine scope for collecting messages
     */
    fun start(tenant: String, screenId: String, groupId: String? = null, scope: CoroutineScope) {
        // The scope is stored for later handlers. Every command that launches work silently does
        // nothing while processorScope is null, that is, before start or after stop.
        processorScope = scope
        currentTenant = tenant
        currentScreenId = screenId
        currentGroupId = groupId
        overlayEngine.start(scope)

        // Subscribe to screen, broadcast, and current group command topics on each connect: with a
        // clean session the broker forgets them when the connection drops.
        subscriptionJob = scope.launch {
            mqttClient.state.collect { state ->
                if (state != ConnectionState.Connected) return@collect
                mqttClient.subscribe(Topics.command(tenant, screenId))
                mqttClient.subscribe(Topics.broadcastCommand(tenant))
                currentGroupId?.let { mqttClient.subscribe(Topics.groupCommand(tenant, it)) }
            }
        }

        // Forward playlist content to display state
        playlistContentJob = scope.launch {
            playlistEngine.currentContent.collect(DisplayContentCollector(this@CommandProcessor))
        }

        // Process incoming messages
        messageCollectionJob = scope.launch {
            mqttClient.messages.collect { message ->
                processMessage(message)
            }
        }
    }

    // Declared after start, but it is initialized before any call because property initializers
    // run at construction.
    private var messageCollectionJob: Job? = null

    /**
     * Stop processing commands and clean up resources.
     * Releases any content locks held by current playback.
     */
    fun stop() {
        // Release content locks
        currentPlaylistUrl?.let { contentCache?.unlock(it) }
        currentDisplayUrl?.let { contentCache?.unlock(it) }
        currentPlaylistUrl = null
        currentDisplayUrl = null

        subscriptionJob?.cancel()
        messageCollectionJob?.cancel()
        playlistContentJob?.cancel()
        durationJob?.cancel()
        identifyJob?.cancel()
        playlistEngine.stop()
        overlayEngine.stop()
        // After this, every handler that needs processorScope, tenant or screenId returns early
        // without acting.
        processorScope = null
        currentTenant = null
        currentScreenId = null
        currentGroupId = null
    }

    /**
     * Update the group subscription when the screen moves to a different group.
     * Unsubscribes from the old group topic and subscribes to the new one.
     *
     * @param newGroupId The new group ID (null for top-level/ungrouped screens)
     */
    override suspend fun updateGroupSubscription(newGroupId: String?) {
        // Returns without changing currentGroupId when start has not run, so a later start still
        // receives its own groupId.
        val tenant = currentTenant
        if (tenant == null) {
            logger.warn { "updateGroupSubscription called but currentTenant is null" }
            return
        }

        logger.info { "updateGroupSubscription: old=$currentGroupId new=$newGroupId" }

        // Unsubscribe from old group if exists
        currentGroupId?.let { oldGroup ->
            val oldTopic = Topics.groupCommand(tenant, oldGroup)
            logger.info { "Unsubscribing from group topic: $oldTopic" }
            mqttClient.unsubscribe(oldTopic)
        }

        // Subscribe to new group if exists
        newGroupId?.let { newGroup ->
            val newTopic = Topics.groupCommand(tenant, newGroup)
            logger.info { "Subscribing to group topic: $newTopic" }
            mqttClient.subscribe(newTopic)
        }

        // Update tracked group ID
        currentGroupId = newGroupId
    }

    /**
     * Signal that a video has finished playing.
     * Called by platform media player when playback completes.
     * Releases content lock before advancing playlist.
     */
    fun onVideoEnded() {
        // Unlock current video content
        currentDisplayUrl?.let { url ->
            contentCache?.unlock(url)
            currentDisplayUrl = null
        }
        playlistEngine.onContentComplete()
    }

    /**
     * Handle an incoming MQTT message.
     */
    internal fun processMessage(message: MqttMessage) {
        // Payloads that are not UTF-8 JSON matching Command are logged and dropped. No error is
        // sent back.
        val command = try {
            val commandJson = message.payload.decodeToString()
            json.decodeFromString<Command>(commandJson)
        } catch (e: Exception) {
            logger.warn { "Failed to decode command: ${e.message}" }
            return
        }

        logger.info { "Received command: type=${command.type} id=${command.id}" }

        // Check if command has expired
        if (command.isExpired()) {
            logger.warn { "Command expired: id=${command.id}" }
            return
        }

        when (command.type) {
            CommandType.DISPLAY -> handleDisplay(command)
            CommandType.PLAYLIST -> handlePlaylist(command)
            CommandType.CACHE -> handleCache(command)
            CommandType.SYSTEM -> handleSystem(command)
            CommandType.UNPAIR -> handleUnpair(command)
            CommandType.ANNOUNCEMENT -> handleAnnouncement(command)
        }
    }

    // Locks are released, the playlist stopped and overlays cleared before the payload is decoded.
    // A DISPLAY command with a missing or invalid payload still blanks the playlist without
    // showing anything new.
    private fun handleDisplay(command: Command) {
        // Unlock previous content before stopping playlist
        currentDisplayUrl?.let { contentCache?.unlock(it) }
        currentPlaylistUrl?.let { contentCache?.unlock(it) }
        currentDisplayUrl = null
        currentPlaylistUrl = null

        // Stop current playlist when showing direct content
        playlistEngine.stop()
        overlayEngine.clear()
        // Clear any identify overlay when new content is displayed
        identifyJob?.cancel()
        _identifyState.value = null

        val payload = try {
            command.payload?.let { json.decodeFromJsonElement<CommandPayload.Display>(it) }
        } catch (e: Exception) {
            return
        } ?: return

        // Cancel any existing duration timer
        durationJob?.cancel()

        // Resolve URL through content cache if available
        processorScope?.launch {
            // Falls back to the server URL when there is no cache or resolveUrl returns null.
            val resolvedUrl = contentCache?.resolveUrl(payload.url, payload.contentType) ?: payload.url

            val content = when (payload.contentType) {
                ContentType.IMAGE -> DisplayContent.Image(
                    url = resolvedUrl,
                    duration = payload.duration
                )
                ContentType.VIDEO -> DisplayContent.Video(
                    url = resolvedUrl
                )
                ContentType.URL -> DisplayContent.Web(
                    url = resolvedUrl,
                    duration = payload.duration
                )
                ContentType.YOUTUBE -> {
                    logger.warn { "YouTube content type not supported via DISPLAY command, use PLAYLIST" }
                    return@launch
                }
            }

            // Lock content while displaying
            contentCache?.lock(payload.url)
            currentDisplayUrl = payload.url

            _displayState.value = DisplayState.Showing(content)

            // Schedule auto-return to idle if duration specified
            payload.duration?.let { durationSeconds ->
                durationJob = processorScope?.launch {
                    val durationMs = durationSeconds * 1000L
                    delay(durationMs)

                    // If showing same content after duration, transition to splash/idle
                    val currentState = _displayState.value
                    if (currentState is DisplayState.Showing) {
                        val currentContent = currentState.content
                        // Compares against the resolved URL, which the shown content carries
                        // (a cached file's path for cached content).
                        val matchesPayload = when (payload.contentType) {
                            ContentType.IMAGE -> currentContent is DisplayContent.Image &&
                                    currentContent.url == resolvedUrl
                            ContentType.URL -> currentContent is DisplayContent.Web &&
                                    currentContent.url == resolvedUrl
                            ContentType.VIDEO -> currentContent is DisplayContent.Video &&
                                    currentContent.url == resolvedUrl
                            ContentType.YOUTUBE -> false // Handled by playlist
                        }

                        if (matchesPayload) {
                            _displayState.value = DisplayState.Showing(
                                content = DisplayContent.Splash()
                            )
                        }
                    }
                }
            }
        }
    }

    private fun handlePlaylist(command: Command) {
        logger.info { "handlePlaylist() called with command id=${command.id}" }

        // Unlock single-display content before starting playlist
        currentDisplayUrl?.let { contentCache?.unlock(it) }
        currentDisplayUrl = null

        // Cancel any existing duration timer
        durationJob?.cancel()
        // Clear any identify overlay when playlist starts
        identifyJob?.cancel()
        _identifyState.value = null

        val payload = try {
            command.payload?.let {
                json.decodeFromJsonElement<CommandPayload.Playlist>(it)
            }
        } catch (e: Exception) {
            logger.error(e) { "Failed to decode playlist payload" }
            return
        }

        if (payload == null) {
            logger.warn { "Playlist command has null payload" }
            return
        }

        logger.info {
            "Playlist parsed: id=${payload.id}, blocks=${payload.blocks.size}, " +
                "loop=${payload.loop}, shuffle=${payload.shuffle}"
        }

        // Log block details
        payload.blocks.forEachIndexed { index, block ->
            logger.debug {
                "  Block[$index]: name=${block.name}, position=${block.position}, " +
                    "exclusive=${block.exclusive}, items=${block.items.size}"
            }
        }

        // Set overlays
        overlayEngine.setOverlays(payload.overlays)

        // Convert to Playlist and save for persistence
        val playlist = payload.toPlaylist()
        playlistStorage?.save(playlist)
        logger.info { "Playlist saved to storage" }

        // Preload playlist items
        contentCache?.preload(payload.blocks.flatMap { it.items })

        val scope = processorScope
        if (scope != null) {
            // Check if this is an update to an existing playlist (same ID)
            // If so, use seamless transition; otherwise start fresh
            val currentState = playlistEngine.state.value
            // Keeping the same ID while playing, paused or stopped means the engine updates the
            // playlist in place. A different ID, or any other state, restarts from the first item.
            val isPlaylistUpdate = when (currentState) {
                is PlaylistState.Playing ->
                    currentState.playlist.id == playlist.id
                is PlaylistState.Paused ->
                    currentState.playlist.id == playlist.id
                is PlaylistState.Stopped ->
                    currentState.playlist.id == playlist.id
                else -> false
            }

            if (isPlaylistUpdate) {
                logger.info { "Playlist update detected (same ID), using seamless transition" }
                playlistEngine.updatePlaylist(playlist, scope)
            } else {
                logger.info { "New playlist detected, starting fresh" }
                playlistEngine.start(playlist, scope)
            }
        } else {
            logger.warn { "processorScope is null - cannot start playlist" }
        }
    }

    private fun handleCache(command: Command) {
        logger.info { "handleCache() called with command id=${command.id}" }

        val payload = try {
            command.payload?.let {
                json.decodeFromJsonElement<CommandPayload.Cache>(it)
            }
        } catch (e: Exception) {
            logger.error(e) { "Failed to decode cache payload" }
            return
        }

        if (payload == null) {
            logger.warn { "Cache command has no payload" }
            return
        }

        logger.info { "Cache payload decoded: action=${payload.action}" }

        // Settings are applied before the action, so a purge or inventory in the same command
        // already sees the new limits.
        processorScope?.launch {
            // Update cache settings
            contentCache?.updateCacheSettings(
                enabled = payload.enabled,
                maxSizeBytes = payload.maxSizeBytes,
                maxConcurrent = payload.maxConcurrentDownloads
            )

            // Execute cache action if specified
            when (payload.action) {
                CacheAction.PURGE_ALL -> {
                    logger.info { "Executing PURGE_ALL" }
                    val result = contentCache?.purgeAll()
                    if (result != null) {
                        publishCacheEvent(command.id, "cache_purged", result)
                    } else {
                        logger.warn { "purgeAll returned null (contentCache is null?)" }
                    }
                }
                CacheAction.PURGE_URL -> {
                    payload.url?.let { url ->
                        logger.info { "Executing PURGE_URL: $url" }
                        val result = contentCache?.purge(url)
                        if (result != null) {
                            publishCacheEvent(command.id, "cache_purged", result)
                        } else {
                            logger.warn { "purge returned null (contentCache is null?)" }
                        }
                    } ?: logger.warn { "PURGE_URL action missing url parameter" }
                }
                CacheAction.GET_INVENTORY -> {
                    logger.info { "Executing GET_INVENTORY" }
                    // The inventory is capped at 500 entries per event.
                    val inventory = contentCache?.getInventory(maxItems = 500)
                    if (inventory != null) {
                        logger.info { "Got inventory: ${inventory.totalCount} items" }
                        publishCacheEvent(command.id, "cache_inventory", inventory)
                    } else {
                        logger.warn { "getInventory returned null (contentCache is null?)" }
                    }
                }
                null -> {
                    logger.info { "Cache config updated (no action)" }
                }
            }
        }
    }

    // Declared inline and reified so encodeToJsonElement can find the serializer for each result
    // type.
    private suspend inline fun <reified T> publishCacheEvent(commandId: String, eventType: String, payload: T) {
        val tenant = currentTenant
        val screenId = currentScreenId
        if (tenant == null || screenId == null) {
            logger.warn { "Cannot publish cache event: tenant or screenId is null" }
            return
        }

        val event = buildJsonObject {
            put("type", JsonPrimitive(eventType))
            put("commandId", JsonPrimitive(commandId))
            put("timestamp", JsonPrimitive(System.currentTimeMillis()))
            put("portalUid", JsonPrimitive(portalUid))
            put("payload", json.encodeToJsonElement(payload))
        }

        // Cache, update and display-mode events share this per-screen event topic. Screenshots use
        // Topics.screenshotReady instead.
        val topic = Topics.event(tenant, screenId)
        val eventJson = event.toString()
        mqttClient.publish(topic, eventJson.encodeToByteArray())
        logger.info { "Published $eventType event to topic: $topic" }
    }

    private fun handleSystem(command: Command) {
        logger.info { "handleSystem() called with command: ${command.type}" }

        val payload = try {
            command.payload?.let {
                json.decodeFromJsonElement<CommandPayload.System>(it)
            }
        } catch (e: Exception) {
            logger.error(e) { "Failed to decode system payload" }
            return
        } ?: return

        logger.info { "System command action: ${payload.action}" }

        // Unknown actions are silently ignored.
        when (payload.action) {
            "next" -> next()
            "previous" -> previous()
            "pause" -> pause()
            "resume" -> resume()
            "stop" -> stopPlayback()
            "identify" -> handleIdentify(payload)
            "set_display_mode" -> {
                val mode = payload.displayMode
                if (mode != null) {
                    logger.info { "Setting display mode to: $mode" }
                    _requestedDisplayMode.value = mode
                    publishDisplayModeEvent(command.id, mode)
                } else {
                    logger.warn { "set_display_mode command missing displayMode field" }
                }
            }
            "screenshot" -> handleScreenshot(command.id, payload)
            "update" -> handleUpdate(command.id, payload)
            else -> {}
        }
    }

    /**
     * Handle a screenshot request from the portal.
     * Captures the screen, uploads it to the given upload URL, and publishes an event.
     */
    private fun handleScreenshot(commandId: String, payload: CommandPayload.System) {
        val uploadUrl = payload.uploadUrl
        val screenshotUrl = payload.screenshotUrl
        val tenant = currentTenant
        val screenId = currentScreenId

        if (uploadUrl == null || screenshotUrl == null) {
            logger.warn { "Screenshot command missing upload_url or screenshot_url" }
            return
        }
        if (tenant == null || screenId == null) {
            logger.warn { "Screenshot command received but tenant/screenId not set" }
            return
        }
        // Checked up front so the launched block can use screenshotService without a null check.
        if (screenshotService == null) {
            logger.warn { "Screenshot command received but no ScreenshotService configured" }
            return
        }

        logger.info { "Processing screenshot command: commandId=$commandId" }

        // Capture and upload in the background
        processorScope?.launch {
            try {
                // The portal is told only on success, with the separate screenshotUrl it supplied.
                // Failures are logged locally and nothing is published.
                val success = screenshotService.captureAndUpload(uploadUrl)

                if (success) {
                    val event = ScreenshotReadyEvent(
                        command_id = commandId,
                        portal_uid = portalUid,
                        screenshot_url = screenshotUrl
                    )
                    val topic = Topics.screenshotReady(tenant, screenId)
                    val eventJson = json.encodeToString(
                        ScreenshotReadyEvent.serializer(), event
                    )
                    mqttClient.publish(topic, eventJson.encodeToByteArray())
                    logger.info { "Screenshot uploaded and event published: topic=$topic" }
                } else {
                    logger.error { "Failed to capture/upload screenshot" }
                }
            } catch (e: Exception) {
                logger.error(e) { "Error processing screenshot command" }
            }
        }
    }

    /**
     * Handle an OTA update command from the portal.
     * Delegates the update to UpdateManager.
     */
    private fun handleUpdate(commandId: String, payload: CommandPayload.System) {
        val version = payload.version
        val downloadUrl = payload.downloadUrl

        if (version == null || downloadUrl == null) {
            logger.warn { "Update command missing version or download_url" }
            return
        }

        if (updateManager == null) {
            logger.warn { "Update command received but no UpdateManager configured" }
            return
        }

        logger.info { "Processing update command: version=$version, mandatory=${payload.mandatory}" }

        // Publish update acknowledged event
        publishUpdateEvent(commandId, "update_acknowledged", version)

        // Start observing update state for progress, completion and failure events
        val stateBefore = updateManager.state.value
        updateEventsJob?.cancel()
        updateEventsJob = processorScope?.launch {
            try {
                // The state left by an earlier command is skipped, and distinctUntilChangedBy
                // status publishes each status only once. A later update command cancels this
                // collector, so only one is active at a time.
                updateManager.state
                    .dropWhile { it === stateBefore }
                    .distinctUntilChangedBy { it.status }
                    .collect { state ->
                        when {
                            state.isComplete -> {
                                publishUpdateEvent(commandId, "update_completed", state.targetVersion ?: version)
                            }
                            else -> UpdateEventCollector(this@CommandProcessor, commandId, state.targetVersion ?: version).emit(state)
                        }
                    }
            } catch (e: Exception) {
                // Also catches CancellationException when the scope is cancelled
            }
        }

        // Start update process asynchronously
        processorScope?.launch {
            updateManager.handleUpdateCommand(
                targetVersion = version,
                downloadUrl = downloadUrl,
                mandatory = payload.mandatory ?: false,
                scheduledAt = payload.scheduledAt,
                checksum = payload.checksum
            )
        }
    }

    /**
     * Publish an update-related event to the portal.
     */
    internal fun publishUpdateEvent(
        commandId: String,
        eventType: String,
        version: String,
        errorMessage: String? = null
    ) {
        val tenant = currentTenant
        val screenId = currentScreenId

        if (tenant == null || screenId == null) {
            logger.warn { "Cannot publish update event: tenant or screenId is null" }
            return
        }

        val event = JsonObject(buildMap {
            put("type", JsonPrimitive(eventType))
            put("commandId", JsonPrimitive(commandId))
            put("timestamp", JsonPrimitive(System.currentTimeMillis()))
            put("portalUid", JsonPrimitive(portalUid))
            put("version", JsonPrimitive(version))
            errorMessage?.let { put("error", JsonPrimitive(it)) }
        })

        val topic = Topics.event(tenant, screenId)
        processorScope?.launch {
            mqttClient.publish(topic, event.toString().encodeToByteArray())
            logger.info { "Published update event: type=$eventType topic=$topic" }
        }
    }

    /**
     * Publish a display_mode_changed event back to the portal.
     */
    private fun publishDisplayModeEvent(commandId: String, mode: DisplayMode) {
        val tenant = currentTenant
        val screenId = currentScreenId

        if (tenant == null || screenId == null) {
            logger.warn { "Cannot publish display mode event: tenant or screenId is null" }
            return
        }

        // Sent lowercase, for example a mode named LANDSCAPE is sent as "landscape".
        val modeStr = mode.name.lowercase()
        val event = JsonObject(mapOf(
            "type" to JsonPrimitive("display_mode_changed"),
            "commandId" to JsonPrimitive(commandId),
            "timestamp" to JsonPrimitive(System.currentTimeMillis()),
            "portalUid" to JsonPrimitive(portalUid),
            "display_mode" to JsonPrimitive(modeStr)
        ))

        val topic = Topics.event(tenant, screenId)
        processorScope?.launch {
            mqttClient.publish(topic, event.toString().encodeToByteArray())
            logger.info { "Published display mode event: mode=$mode topic=$topic" }
        }
    }

    /**
     * Stop all playback and show splash.
     * Clears any identify overlay.
     */
    fun stopPlayback() {
        logger.info { "stopPlayback() called - stopping playback" }

        // Clear any identify overlay immediately
        identifyJob?.cancel()
        _identifyState.value = null

        // Track skip before stopping
        playbackTracker?.trackSkip()

        // Stop playlist
        playlistEngine.stop()

        // Cancel any durations
        durationJob?.cancel()

        // Pause video player
        pauseVideo?.invoke()

        // Show splash screen
        _displayState.value = DisplayState.Showing(DisplayContent.Splash(false))
        logger.info { "Playback stopped, showing splash" }
    }

    /**
     * Pause current content (videos, etc).
     */
    fun pause() {
        logger.info { "pause() called" }

        // Capture video position and explicitly pause the player
        val position = getCurrentVideoPosition?.invoke()
        pauseVideo?.invoke()

        // Notify playlist engine to pause its timer
        playlistEngine.pause(position)

        logger.info { "Paused video at position: ${position}ms" }
    }

    /**
     * Called when user manually pauses video via player controls.
     * Syncs playlist engine state without calling pauseVideo() (already paused).
     */
    fun onUserPausedVideo() {
        logger.info { "onUserPausedVideo() called" }
        val position = getCurrentVideoPosition?.invoke()
        playlistEngine.pause(position)
    }

    /**
     * Called when user manually resumes video via player controls.
     * Syncs playlist engine state without calling resumeVideo().
     */
    fun onUserResumedVideo() {
        logger.info { "onUserResumedVideo() called" }
        // Just sync playlist engine state, don't touch the player
        val scope = processorScope ?: return
        playlistEngine.resume(scope)
    }

    /**
     * Resume paused content.
     * A stopped playlist is restarted from the beginning.
     */
    fun resume() {
        logger.info { "resume() called" }
        val scope = processorScope ?: return

        // Check if playlist was stopped
        val currentState = playlistEngine.state.value
        // For a stopped playlist the player is neither resumed nor seeked, because the engine
        // starts from the first item.
        if (currentState is PlaylistState.Stopped) {
            // Playlist was stopped, restart it from beginning
            playlistEngine.resume(scope)
            logger.info { "Resumed from stopped state, playlist restarting from beginning" }
            return
        }

        // Notify playlist engine to resume its timer; it may return a position to seek to
        val seekTo = playlistEngine.resume(scope)

        // Resume video player
        resumeVideo?.invoke()

        // Seek to the position returned by the engine
        if (seekTo != null) {
            seekVideoTo?.invoke(seekTo)
        }

        logger.info { "Resumed video, seekTo: ${seekTo}ms" }
    }

    private var autoResumeJob: Job? = null

    /**
     * Resume automatically once [AUTO_RESUME_DELAY] has passed; replaces any earlier pending resume.
     */
    fun startAutoResume() {
        autoResumeJob?.cancel()
        autoResumeJob = processorScope?.launch {
            delay(AUTO_RESUME_DELAY)
            resume()
        }
    }

    fun cancelAutoResume() {
        autoResumeJob?.cancel()
        autoResumeJob = null
    }

    // Video player control callbacks, set by platform layer
    var getCurrentVideoPosition: (() -> Long?)? = null
    var seekVideoTo: ((Long) -> Unit)? = null
    var pauseVideo: (() -> Unit)? = null
    var resumeVideo: (() -> Unit)? = null

    // Playback tracker, set by platform layer
    var playbackTracker: PlaybackTracker? = null

    // Performance collector, forwarded to the playlist engine
    var performanceCollector: PerformanceCollector?
        get() = playlistEngine.performanceCollector
        set(value) { playlistEngine.performanceCollector = value }

    /**
     * Skip to next playlist item.
     */
    fun next() {
        logger.info { "next() called" }
        val scope = processorScope ?: return

        // Unlock current content before advancing
        currentPlaylistUrl?.let { contentCache?.unlock(it) }

        // Explicitly pause video player
        pauseVideo?.invoke()

        // Track the skip manually since user initiated
        playbackTracker?.trackSkip()

        playlistEngine.next(scope)
    }

    /**
     * Skip to previous playlist item.
     */
    fun previous() {
        logger.info { "previous() called" }
        val scope = processorScope ?: return

        // Unlock current content before returning to previous
        currentPlaylistUrl?.let { contentCache?.unlock(it) }

        // Explicitly pause video player
        pauseVideo?.invoke()

        // Track the skip manually since user initiated
        playbackTracker?.trackSkip()

        playlistEngine.previous(scope)
    }

    /**
     * Handle identify system command.
     * Shows an overlay with screen/group name and ID for a configurable duration
     * (10 seconds by default). Pauses video and shows the overlay immediately.
     * Each identify command restarts the timer.
     */
    private fun handleIdentify(payload: CommandPayload.System) {
        logger.info { "handleIdentify() called" }

        val screenName = payload.screenName
        val groupName = payload.groupName
        // Prefers the screen's name and ID over the group's. Any of the three fields missing drops
        // the command without showing anything.
        val displayName = screenName ?: groupName ?: run {
            logger.warn { "handleIdentify: no screenName or groupName, returning" }
            return
        }

        val screenPublicId = payload.screenPublicId
        val groupPublicId = payload.groupPublicId
        val publicDisplayId = screenPublicId ?: groupPublicId ?: run {
            logger.warn { "handleIdentify: no screenPublicId or groupPublicId, returning" }
            return
        }

        val tenantName = payload.tenantName ?: run {
            logger.warn { "handleIdentify: no tenantName, returning" }
            return
        }

        // Duration is in seconds and defaults to 10, giving a 10,000 ms delay.
        val duration = payload.duration ?: 10

        logger.info {
            "Identify: name=$displayName, id=$publicDisplayId, tenant=$tenantName, duration=$duration"
        }

        // Cancel any existing identify timer
        identifyJob?.cancel()

        // Pause video if playing
        pauseVideo?.invoke()
        logger.info { "Paused video for identify overlay" }

        // Show identify overlay immediately
        _identifyState.value = IdentifyInfo(
            screenName = displayName,
            screenPublicId = publicDisplayId,
            tenantName = tenantName
        )
        logger.info { "Identify overlay shown, scheduling resume in ${duration}s" }

        // Schedule resume after duration
        identifyJob = processorScope?.launch {
            delay(duration * 1000L)
            logger.info { "Identify timer expired, hiding overlay and resuming video" }

            // Hide overlay
            _identifyState.value = null

            // Resume video only when a seek callback is registered
            val seekTo = seekVideoTo?.invoke(-1)
            if (seekTo != null) {
                resumeVideo?.invoke()
                logger.info { "Resumed video after identify expired" }
            } else {
                logger.info { "Identify: skipping resume (no active video to resume)" }
            }
        }
    }

    /**
     * Handle new content from playlist engine.
     * Resolves URLs through content cache and updates display state.
     */
    internal suspend fun handlePlaylistContent(content: DisplayContent) {
        logger.info { "handlePlaylistContent() called with: ${content::class.simpleName}" }

        // Unlock previous playlist content; content without a URL (YouTube, splash) leaves none
        currentPlaylistUrl?.let { contentCache?.unlock(it) }
        currentPlaylistUrl = null

        // Get original URL before resolution for Image/Video/Web
        val originalUrl = extractUrl(content)
        logger.debug { "Original URL: $originalUrl" }

        // Detect YouTube → non-YouTube transition and insert clearing phase
        val previousWasYouTube = previousContent is DisplayContent.YouTube
        val currentIsYouTube = content is DisplayContent.YouTube

        // Checks the content that was shown last, not the current display state, so a DISPLAY
        // command in between does not count. The clearing phase runs only when the previous
        // playlist item was YouTube and this one is not. YouTube to YouTube and non-YouTube to
        // YouTube switch directly.
        if (previousWasYouTube && !currentIsYouTube) {
            logger.info { "YouTube → ${content::class.simpleName} transition detected, inserting clearing phase" }

            // Switch to the clearing state
            _displayState.value = DisplayState.Clearing

            // Wait before showing the new content
            delay(500)
        }

        // Resolve content URL through cache if needed
        val resolvedContent = when (content) {
            is DisplayContent.Image -> {
                val resolvedUrl = contentCache?.resolveUrl(content.url, ContentType.IMAGE) ?: content.url
                logger.info { "Image: original=${content.url}, resolved=$resolvedUrl" }
                DisplayContent.Image(resolvedUrl, content.duration)
            }
            is DisplayContent.Video -> {
                val resolvedUrl = contentCache?.resolveUrl(content.url, ContentType.VIDEO) ?: content.url
                logger.info { "Video: original=${content.url}, resolved=$resolvedUrl" }
                DisplayContent.Video(resolvedUrl)
            }
            is DisplayContent.Web -> {
                // Resolved through the cache, but shown unchanged
                contentCache?.resolveUrl(content.url, ContentType.URL)
                logger.info { "Web: url=${content.url}" }
                content
            }
            is DisplayContent.YouTube -> {
                // Resolved through the cache, but shown unchanged
                contentCache?.resolveUrl("youtube://" + content.videoId, ContentType.YOUTUBE)
                logger.info { "YouTube: videoId=${content.videoId}, duration=${content.duration}" }
                content
            }
            is DisplayContent.Splash -> {
                logger.info { "Splash screen" }
                content
            }
        }

        // Lock the original URL while playing
        if (originalUrl != null) {
            contentCache?.lock(originalUrl)
            currentPlaylistUrl = originalUrl
        }

        // Track current content for next transition
        previousContent = content

        logger.info { "Setting displayState to: Showing(${resolvedContent::class.simpleName})" }
        _displayState.value = DisplayState.Showing(resolvedContent)
    }

    // Returns null for YouTube and Splash, which is what keeps those items out of the cache lock
    // bookkeeping.
    private fun extractUrl(content: DisplayContent): String? = when (content) {
        is DisplayContent.Image -> content.url
        is DisplayContent.Video -> content.url
        is DisplayContent.Web -> content.url
        is DisplayContent.YouTube -> null
        is DisplayContent.Splash -> null
    }

    /**
     * Handle ANNOUNCEMENT command.
     * Converts to an Overlay and injects via OverlayEngine.
     * Does NOT wipe current content/overlays — injected on top.
     */
    private fun handleAnnouncement(command: Command) {
        val payload = try {
            command.payload?.let {
                json.decodeFromJsonElement<CommandPayload.Announcement>(it)
            }
        } catch (e: Exception) {
            logger.error(e) { "Failed to decode announcement payload" }
            return
        } ?: return

        // An explicit style overrides the type's default.
        val effectiveStyle = payload.style ?: payload.type.defaultStyle()
        val overlayLayer = when (payload.type) {
            AnnouncementType.EMERGENCY -> OverlayLayer.EMERGENCY
            else -> OverlayLayer.ANNOUNCEMENT
        }
        // durationMs is truncated to whole seconds, for example 2500 ms gives 2. The engine also
        // receives the exact milliseconds.
        val overlay = Overlay(
            id = command.id,
            message = payload.message,
            style = effectiveStyle,
            layer = overlayLayer,
            durationSeconds = (payload.durationMs / 1000).toInt(),
            weight = 0
        )

        overlayEngine.injectAnnouncement(overlay, payload.durationMs)
        logger.info { "Announcement injected: id=${command.id}, type=${payload.type}, style=$effectiveStyle, duration=${payload.durationMs}ms" }
    }

    /**
     * Handle UNPAIR command.
     * Stops all playback, clears display, and notifies the UnpairHandler.
     */
    private fun handleUnpair(command: Command) {
        // A bad or missing payload still unpairs. Only the reason becomes null.
        val payload = try {
            command.payload?.let {
                json.decodeFromJsonElement<CommandPayload.Unpair>(it)
            }
        } catch (e: Exception) {
            null
        }

        logger.info { "Received UNPAIR command: reason=${payload?.reason}" }

        // stop() clears processorScope but does not cancel this scope, so this coroutine keeps
        // running to set the splash and notify the handler.
        processorScope?.launch {
            // Stop all playback
            stop()
            _displayState.value = DisplayState.Showing(DisplayContent.Splash())

            // Notify the unpair handler
            unpairHandler?.onUnpair(payload?.reason.orEmpty())
        }
    }

    /**
     * Start saved playlist from persistent storage.
     * Restores position from PlaybackPosition if available and valid.
     * @param scope Coroutine scope for playlist engine.
     * @return True if a saved playlist was found and started, false otherwise.
     */
    fun startSavedPlaylist(scope: CoroutineScope): Boolean {
        val playlist = playlistStorage?.load() ?: return false
        val position = playlistStorage.loadPosition()

        logger.info { "Starting saved playlist: ${playlist.id}" }

        // Preload playlist items
        contentCache?.preload(playlist.blocks.flatMap { it.items })

        // Start from saved position if valid, otherwise start from beginning
        if (position != null && position.playlistId == playlist.id &&
            position.activeItems.isNotEmpty() && position.currentIndex < position.activeItems.size
        ) {
            logger.info { "Resuming from saved position: index ${position.currentIndex} of ${position.activeItems.size} items" }
            playlistEngine.startFromPosition(playlist, position, scope)
        } else {
            if (position != null) {
                logger.info { "Saved position invalid or mismatched, starting from beginning" }
            }
            playlistEngine.start(playlist, scope)
        }

        // Returns true once a playlist is loaded, whichever start path was taken.
        return true
    }
}
