package com.velsavan.vision.client.playback

import com.velsavan.vision.client.metrics.PerformanceCollector
import com.velsavan.vision.core.model.ContentType
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.PlaybackPosition
import com.velsavan.vision.core.model.Playlist
import com.velsavan.vision.core.model.PlaylistItem
import com.velsavan.vision.core.model.TransitionConfig
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.coroutines.coroutineContext
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * File-level logger, private to this file.
 */
private val logger = KotlinLogging.logger {}

/**
 * Engine that manages playlist playback timing and content display.
 * It evaluates schedules, handles timing, applies transitions, and manages videos.
 */
class PlaylistEngine(
    private val scheduleEvaluator: ScheduleEvaluator = ScheduleEvaluator(),
    private val clock: Clock = Clock.System
) {
    private val _state = MutableStateFlow<PlaylistState>(PlaylistState.Idle)
    val state: StateFlow<PlaylistState> = _state.asStateFlow()

    private val _currentContent = MutableStateFlow<DisplayContent?>(null)
    val currentContent: StateFlow<DisplayContent?> = _currentContent.asStateFlow()

    private val _currentTransition = MutableStateFlow<TransitionConfig?>(null)
    val currentTransition: StateFlow<TransitionConfig?> = _currentTransition.asStateFlow()

    private var playlistJob: Job? = null
    /**
     * The completion flag is shared by all items. onContentComplete may arrive from any thread,
     * and it only matters while a video wait is polling.
     */
    private var contentCompleteSignal = MutableStateFlow(false)

    /**
     * Optional persistent storage for saving/restoring playback position.
     */
    var playlistStorage: PlaylistStorage? = null

    /**
     * Optional collector for blank-screen metrics. When set, tracks how long
     * the player shows a Splash/idle state (no active schedule, no content).
     * Excludes the transient startup period before any content first plays.
     */
    var performanceCollector: PerformanceCollector? = null
    /**
     * This is null whenever blank-screen time is not being tracked.
     */
    private var splashStartTimeMs: Long? = null

    /**
     * Start playing a playlist from the beginning.
     */
    fun start(playlist: Playlist, scope: CoroutineScope) {
        logger.info { "start() called with playlist: id=${playlist.id}, blocks=${playlist.blocks.size}" }
        stop()

        // Clear any previous playback position (fresh start)
        playlistStorage?.clearPosition()

        playlistJob = scope.launch {
            runPlaylist(playlist)
        }
        logger.info { "Playlist job launched" }
    }

    /**
     * Start playing a playlist from a saved position.
     * Used for resuming playback after app restart.
     */
    fun startFromPosition(playlist: Playlist, position: PlaybackPosition, scope: CoroutineScope) {
        logger.info { "startFromPosition() called: playlist=${playlist.id}, index=${position.currentIndex}, items=${position.activeItems.size}" }
        stop()

        // Convert saved ActiveItems back to our internal ActiveItem type
        val activeItems = position.activeItems.map { ActiveItem(it) }

        playlistJob = scope.launch {
            runPlaylistFromIndex(playlist, activeItems, position.currentIndex, skipInitialEmit = false)
        }
        logger.info { "Playlist job launched from saved position" }
    }

    /**
     * Update the playlist seamlessly without interrupting playback.
     * If the current item is still in the new playlist, continue from it.
     * If the current item was removed, restart from the beginning.
     */
    fun updatePlaylist(newPlaylist: Playlist, scope: CoroutineScope) {
        val currentState = _state.value
        logger.info { "updatePlaylist() called: newPlaylist=${newPlaylist.id}@v${newPlaylist.version}" }

        when (currentState) {
            is PlaylistState.Playing -> {
                // Get the current item being played
                val currentActiveItem = currentState.activeItems.getOrNull(currentState.currentIndex)
                val currentItem = currentActiveItem?.item

                // Cancel current job
                playlistJob?.cancel()
                playlistJob = null

                // Resolve active items from new playlist
                var newActiveItems = scheduleEvaluator.resolveActiveItems(newPlaylist.blocks)
                if (newPlaylist.shuffle) {
                    newActiveItems = newActiveItems.shuffled()
                }

                if (newActiveItems.isEmpty()) {
                    logger.warn { "Updated playlist has no active items - showing splash" }
                    // The state goes to Idle rather than Stopped, so a later updatePlaylist call
                    // starts fresh instead of keeping this empty playlist.
                    _state.value = PlaylistState.Idle
                    startBlankScreenTracking()
                    _currentContent.value = DisplayContent.Splash()
                    return
                }

                // Find the current item in the new playlist (by comparing URL and content type)
                val foundIndex = if (currentItem != null) {
                    newActiveItems.indexOfFirst { activeItem ->
                        val item = activeItem.item
                        // Use a base URL (before query params) for matching. YouTube items
                        // compare by videoId instead.
                        val currentVideoId = currentItem.youtube?.videoId
                        // Query parameters are stripped before comparing, so the same asset with a
                        // changed query string still counts as the current item. An empty base URL
                        // never matches, which stops two URL-less items from being treated as the
                        // same.
                        val currentBaseUrl = currentItem.url.substringBefore("?")
                        currentItem.contentType == item.contentType && when (currentItem.contentType) {
                            // YouTube items are matched by videoId, since their url may differ
                            // between updates. A missing id never matches.
                            ContentType.YOUTUBE -> currentVideoId != null && currentVideoId == item.youtube?.videoId
                            else -> currentBaseUrl.isNotEmpty() && currentBaseUrl == item.url.substringBefore("?")
                        }
                    }
                } else {
                    -1
                }

                if (foundIndex >= 0) {
                    // Current item found in new playlist - continue from it (skip content reload)
                    logger.info { "Current item found at index $foundIndex in updated playlist, continuing seamlessly" }
                    playlistJob = scope.launch {
                        // The matched item is already on screen, so only the state is republished.
                        // Its content is not emitted again, which avoids a reload. Its wait and
                        // duration timer restart from zero.
                        runPlaylistFromIndex(newPlaylist, newActiveItems, foundIndex, skipInitialEmit = true)
                    }
                } else {
                    // Current item not in new playlist - restart from beginning
                    logger.info { "Current item not in updated playlist, restarting from beginning" }
                    playlistJob = scope.launch {
                        runPlaylistFromIndex(newPlaylist, newActiveItems, 0, skipInitialEmit = false)
                    }
                }
            }
            is PlaylistState.Paused -> {
                // Update the paused state with the new playlist, keeping the paused position.
                val updatedState = PlaylistState.Paused(
                    playlist = newPlaylist,
                    currentIndex = currentState.currentIndex,
                    activeItems = currentState.activeItems,
                    videoPositionMs = currentState.videoPositionMs
                )
                _state.value = updatedState
                logger.info { "Playlist updated while paused" }
            }
            is PlaylistState.Stopped -> {
                // Update the stopped state with the new playlist
                _state.value = PlaylistState.Stopped(newPlaylist)
                logger.info { "Playlist updated while stopped" }
            }
            is PlaylistState.Idle -> {
                // Not playing anything - start fresh
                logger.info { "updatePlaylist() called but state is Idle, starting fresh" }
                start(newPlaylist, scope)
            }
        }
    }

    /**
     * Stop playback and clear content/transition signals.
     */
    fun stop() {
        playlistJob?.cancel()
        playlistJob = null
        // The first stop() keeps the playlist in Stopped so resume() can restart it. Calling
        // stop() again drops it to Idle.
        _state.value = when (val currentState = _state.value) {
            is PlaylistState.Playing -> PlaylistState.Stopped(currentState.playlist)
            is PlaylistState.Paused -> PlaylistState.Stopped(currentState.playlist)
            is PlaylistState.Idle, is PlaylistState.Stopped -> PlaylistState.Idle
        }
        _currentContent.value = null
        _currentTransition.value = null
    }

    /**
     * Finish playback after a non-looping queue reaches the end.
     *
     * Like [stop], this cancels the running playback job, but it shows the splash
     * (null content would leave the last item on screen) and transitions to
     * [PlaylistState.Idle] instead of [PlaylistState.Stopped]. Playback position
     * is also cleared so a subsequent start begins fresh.
     */
    private fun finish() {
        playlistJob?.cancel()
        playlistJob = null
        _state.value = PlaylistState.Idle
        _currentContent.value = DisplayContent.Splash()
        // Only finish() clears the saved position. stop() and pause() leave it in place, so a
        // restart can still restore it.
        playlistStorage?.clearPosition()
    }

    /**
     * Pause playback, optionally preserving the position of an active video.
     *
     * @param videoPositionMs Position in milliseconds if a video is playing (for seek-on-resume)
     */
    fun pause(videoPositionMs: Long? = null) {
        val currentState = _state.value
        logger.info { "pause() called - current state: ${currentState::class.simpleName}, videoPositionMs: $videoPositionMs" }
        if (currentState is PlaylistState.Playing) {
            logger.info { "Pausing playlist at index ${currentState.currentIndex}, cancelling job: ${playlistJob != null}" }
            playlistJob?.cancel()
            playlistJob = null
            _state.value = PlaylistState.Paused(
                playlist = currentState.playlist,
                currentIndex = currentState.currentIndex,
                activeItems = currentState.activeItems,
                videoPositionMs = videoPositionMs
            )
            logger.info { "Playlist paused successfully, new state: Paused" }
        } else {
            logger.warn { "pause() called but state is not Playing, ignoring" }
        }
    }

    /**
     * Resume paused or stopped playback.
     *
     * @param scope Coroutine scope for the resumed job
     * @return The video seek position in ms if resuming a paused video, null otherwise
     */
    fun resume(scope: CoroutineScope): Long? {
        val currentState = _state.value
        logger.info { "resume() called - current state: ${currentState::class.simpleName}" }
        return when (currentState) {
            is PlaylistState.Paused -> {
                val seekPosition = currentState.videoPositionMs
                val currentItem = currentState.activeItems.getOrNull(currentState.currentIndex)?.item
                // The initial emit is skipped only for video types that have a saved position. The
                // returned seek then applies to content that is still loaded. Images and web pages
                // are shown again.
                val isVideoResume = (currentItem?.contentType == ContentType.VIDEO || currentItem?.contentType == ContentType.YOUTUBE) && seekPosition != null
                logger.info { "Resuming playlist from index ${currentState.currentIndex}, seekPosition: $seekPosition, isVideoResume: $isVideoResume" }
                playlistJob = scope.launch {
                    // Skip initial content emission if we're resuming a video with seek
                    runPlaylistFromIndex(
                        playlist = currentState.playlist,
                        activeItems = currentState.activeItems,
                        startIndex = currentState.currentIndex,
                        skipInitialEmit = isVideoResume
                    )
                }
                // The seek position is returned even when the item is not a video. Callers decide
                // whether to use it.
                seekPosition
            }
            is PlaylistState.Stopped -> {
                logger.info { "Resuming stopped playlist from beginning" }
                playlistJob = scope.launch {
                    runPlaylist(currentState.playlist)
                }
                null
            }
            else -> {
                logger.warn { "resume() called but state is ${currentState::class.simpleName}, returning null" }
                null
            }
        }
    }

    /**
     * Skip to next item in playlist.
     */
    fun next(scope: CoroutineScope) {
        val currentState = _state.value
        logger.info { "next() called - current state: ${currentState::class.simpleName}" }
        when (currentState) {
            is PlaylistState.Playing -> {
                playlistJob?.cancel()
                playlistJob = null
                startNextItem(currentState.playlist, currentState.activeItems, currentState.currentIndex, scope)
            }
            is PlaylistState.Paused -> {
                // The job was already cancelled by pause(). Only Paused needs no cancel here, and
                // navigating from Paused starts playback again.
                startNextItem(currentState.playlist, currentState.activeItems, currentState.currentIndex, scope)
            }
            is PlaylistState.Idle, is PlaylistState.Stopped -> {
                logger.warn { "next() called but state is ${currentState::class.simpleName}, ignoring" }
            }
        }
    }

    private fun startNextItem(
        playlist: Playlist,
        activeItems: List<ActiveItem>,
        currentIndex: Int,
        scope: CoroutineScope
    ) {
        val nextIndex = currentIndex + 1
        // Past the end, a non-looping playlist finishes. A looping playlist re-resolves and
        // reshuffles its items, as the playback loop does on a wrap.
        if (nextIndex >= activeItems.size) {
            if (!playlist.loop) {
                // Non-looping queue: skipping past the end ends playback instead of wrapping.
                logger.info { "next() at end of non-looping playlist, finishing" }
                finish()
            } else {
                // Wrap to beginning
                val newActiveItems = scheduleEvaluator.resolveActiveItems(playlist.blocks)
                val shuffledItems = if (playlist.shuffle) newActiveItems.shuffled() else newActiveItems
                logger.info { "next() wrapping to index 0 (${shuffledItems.size} active items)" }
                playlistJob = scope.launch {
                    runPlaylistFromIndex(playlist, shuffledItems, 0, skipInitialEmit = false)
                }
            }
        } else {
            logger.info { "next() advancing from index $currentIndex to $nextIndex" }
            playlistJob = scope.launch {
                runPlaylistFromIndex(playlist, activeItems, nextIndex, skipInitialEmit = false)
            }
        }
    }

    /**
     * Go to previous item in playlist.
     */
    fun previous(scope: CoroutineScope) {
        val currentState = _state.value
        logger.info { "previous() called - current state: ${currentState::class.simpleName}" }
        when (currentState) {
            is PlaylistState.Playing -> {
                playlistJob?.cancel()
                playlistJob = null
                startPreviousItem(currentState.playlist, currentState.activeItems, currentState.currentIndex, scope)
            }
            is PlaylistState.Paused -> {
                startPreviousItem(currentState.playlist, currentState.activeItems, currentState.currentIndex, scope)
            }
            is PlaylistState.Idle, is PlaylistState.Stopped -> {
                logger.warn { "previous() called but state is ${currentState::class.simpleName}, ignoring" }
            }
        }
    }

    private fun startPreviousItem(
        playlist: Playlist,
        activeItems: List<ActiveItem>,
        currentIndex: Int,
        scope: CoroutineScope
    ) {
        val prevIndex = currentIndex - 1
        if (prevIndex < 0) {
            if (!playlist.loop) {
                // Non-looping queue: already at the start, so there is nothing before it.
                // Restart the current item from the beginning.
                logger.info { "previous() at start of non-looping playlist, restarting current item" }
                playlistJob = scope.launch {
                    // At the start of a non-looping playlist, index 0 is replayed with a fresh
                    // emit, so the item restarts instead of wrapping.
                    runPlaylistFromIndex(playlist, activeItems, 0, skipInitialEmit = false)
                }
            } else {
                // Wrap to end
                val newActiveItems = scheduleEvaluator.resolveActiveItems(playlist.blocks)
                val shuffledItems = if (playlist.shuffle) newActiveItems.shuffled() else newActiveItems
                // The index becomes -1 when the re-resolved list is empty.
                val lastIndex = shuffledItems.size - 1
                logger.info { "previous() wrapping to index $lastIndex (${shuffledItems.size} active items)" }
                playlistJob = scope.launch {
                    runPlaylistFromIndex(playlist, shuffledItems, lastIndex, skipInitialEmit = false)
                }
            }
        } else {
            logger.info { "previous() going from index $currentIndex to $prevIndex" }
            playlistJob = scope.launch {
                runPlaylistFromIndex(playlist, activeItems, prevIndex, skipInitialEmit = false)
            }
        }
    }

    /**
     * Signal that content has completed (e.g., video finished).
     */
    fun onContentComplete() {
        contentCompleteSignal.value = true
    }

    private suspend fun runPlaylist(playlist: Playlist) {
        logger.info { "runPlaylist() starting, total blocks=${playlist.blocks.size}" }
        var activeItems = scheduleEvaluator.resolveActiveItems(playlist.blocks)
        logger.info { "After schedule filtering: activeItems=${activeItems.size}" }

        if (activeItems.isEmpty()) {
            logger.warn { "No active items after schedule filtering - showing splash" }
            startBlankScreenTracking()
            _currentContent.value = DisplayContent.Splash()
            return
        }

        // Shuffle once at start, then run through the same loop as resume
        if (playlist.shuffle) {
            activeItems = activeItems.shuffled()
            logger.debug { "Shuffled playlist items" }
        }

        // Delegate to runPlaylistFromIndex for the actual playback loop
        runPlaylistFromIndex(playlist, activeItems, startIndex = 0, skipInitialEmit = false)
    }

    private suspend fun runPlaylistFromIndex(
        playlist: Playlist,
        activeItems: List<ActiveItem>,
        startIndex: Int,
        skipInitialEmit: Boolean = false
    ) {
        logger.info { "runPlaylistFromIndex() started, startIndex=$startIndex, items=${activeItems.size}, skipInitialEmit=$skipInitialEmit" }
        var items = activeItems
        var index = startIndex
        var isFirstIteration = true

        while (coroutineContext.isActive) {
            // Indexing is unchecked: it relies on every caller passing an index inside the list. A
            // position restored from storage whose index is past the end of its item list throws
            // here, and so does a lastIndex of -1 when a wrap finds no active items.
            val activeItem = items[index]
            val playlistItem = activeItem.item
            // Only skip initial emit on first iteration (for smooth video resume)
            val shouldSkipEmit = isFirstIteration && skipInitialEmit
            isFirstIteration = false

            if (shouldSkipEmit) {
                logger.info { "Resuming item $index (skipping content emit): ${playlistItem.contentType} - ${playlistItem.url}" }
                // Still update state to track position, but don't change content
                _state.value = PlaylistState.Playing(
                    playlist = playlist,
                    currentIndex = index,
                    activeItems = items
                )
            } else {
                logger.info { "Playing item $index: ${playlistItem.contentType} - ${playlistItem.url}" }
                _state.value = PlaylistState.Playing(
                    playlist = playlist,
                    currentIndex = index,
                    activeItems = items
                )

                // Set transition
                _currentTransition.value = activeItem.transition

                // Set content (stops blank-screen tracking if we were on splash)
                stopBlankScreenTracking()
                _currentContent.value = toDisplayContent(playlistItem)
            }

            // Save playback position
            try {
                // A storage failure is logged and ignored, so a save error never stops playback.
                // The whole current item list is saved, so a resume replays the same order.
                playlistStorage?.savePosition(PlaybackPosition(
                    playlistId = playlist.id,
                    currentIndex = index,
                    activeItems = items.map { it.item }
                ))
            } catch (e: Exception) {
                logger.warn { "Failed to save playback position: ${e.message}" }
            }

            // Wait for content duration (also on resume)
            when (playlistItem.contentType) {
                ContentType.VIDEO, ContentType.YOUTUBE -> {
                    // For video (local or YouTube): wait for completion, with a timeout of the
                    // known duration padded by 30s.
                    val durationSec = playlistItem.duration
                    if (durationSec != null) {
                        // Padding a known duration gives the player time to buffer before the
                        // engine advances on its own. For example, a 60s video times out after
                        // 90s.
                        val timeoutSec = durationSec + 30
                        logger.info { "Waiting for video/youtube content to complete (timeout: ${timeoutSec}s)" }
                        waitForContentComplete(timeoutSec)
                    } else {
                        // No known duration - use a 2 minute backstop
                        logger.info { "Waiting for video content to complete (no known duration, ${VIDEO_BACKSTOP_TIMEOUT_SECONDS}s backstop)" }
                        waitForContentComplete(VIDEO_BACKSTOP_TIMEOUT_SECONDS)
                    }
                }
                else -> {
                    // A missing duration falls back to 10s for images and web pages. Video types
                    // are the exception: they wait on the completion signal instead.
                    val duration = playlistItem.duration ?: 10
                    logger.info { "Waiting ${duration}s for non-video content" }
                    delay(duration.seconds)
                }
            }
            logger.info { "Content completed for item $index" }

            // Advance to next
            index++
            if (index >= items.size) {
                // The index is reset before the loop check. When looping, the next pass starts at
                // 0 on a freshly resolved item list.
                index = 0
                if (!playlist.loop) {
                    // Non-looping playlist finished: stop instead of wrapping around.
                    finish()
                    return
                }
                // Re-resolve items based on current time (schedule may have changed)
                val newItems = scheduleEvaluator.resolveActiveItems(playlist.blocks)
                if (newItems.isEmpty()) {
                    // After a cycle with no active items, show splash and check periodically
                    startBlankScreenTracking()
                    _currentContent.value = DisplayContent.Splash()
                    // Wait a minute and re-check schedule
                    while (scheduleEvaluator.resolveActiveItems(playlist.blocks).isEmpty()) {
                        delay(60.seconds)
                    }
                    // The items are resolved a second time because the loop condition throws its
                    // result away. If the schedule changes between the two calls, this list can
                    // differ from the one the loop tested.
                    items = scheduleEvaluator.resolveActiveItems(playlist.blocks)
                } else {
                    items = newItems
                }
                // Re-shuffle if enabled
                items = if (playlist.shuffle) items.shuffled() else items
            }
        }
    }

    /**
     * Begin tracking blank-screen time; repeated calls keep the first start time.
     */
    private fun startBlankScreenTracking() {
        // Repeated splash entries keep the earliest start time, so one continuous blank period is
        // measured once.
        if (splashStartTimeMs == null) {
            splashStartTimeMs = clock.now().toEpochMilliseconds()
        }
    }

    /**
     * End blank-screen tracking and record the elapsed interval, if any.
     */
    private fun stopBlankScreenTracking() {
        val splashStart = splashStartTimeMs ?: return
        val elapsed = clock.now().toEpochMilliseconds() - splashStart
        // An elapsed time of zero or less is not recorded, for example when the clock goes
        // backwards. Tracking is still reset either way.
        if (elapsed > 0) {
            performanceCollector?.recordBlankScreenMs(elapsed)
        }
        splashStartTimeMs = null
    }

    /**
     * Wait for content to signal completion (e.g., video playback finished).
     * Waits indefinitely for a signal.
     */
    private suspend fun waitForContentComplete() {
        // The flag is reset before waiting, so a completion left over from the previous item
        // cannot end this one early. A completion signalled before this reset is lost.
        contentCompleteSignal.value = false
        while (!contentCompleteSignal.value) {
            delay(100)
        }
    }

    /**
     * Wait for content to signal completion with a timeout.
     * If the timeout expires before a completion signal arrives, logs a warning and returns.
     */
    private suspend fun waitForContentComplete(timeoutSeconds: Int) {
        // The reset has to happen before the deadline loop for the same reason as the untimed
        // wait. It is a do-while, so the flag is checked at least once, even when the timeout is
        // zero or negative.
        contentCompleteSignal.value = false
        val deadline = clock.now() + timeoutSeconds.seconds
        do {
            if (contentCompleteSignal.value) return
            delay(100)
        } while (clock.now() <= deadline)
        logger.warn { "Content timed out after ${timeoutSeconds}s - auto-advancing playlist" }
    }

    private fun toDisplayContent(item: PlaylistItem): DisplayContent = when (item.contentType) {
        ContentType.YOUTUBE -> {
            val config = item.youtube
                ?: error("YouTube content type requires youtube config")
            DisplayContent.YouTube(
                videoId = config.videoId,
                startTime = config.startTime,
                endTime = config.endTime,
                loop = config.loop,
                autoplay = config.autoplay,
                muted = config.muted,
                duration = item.duration ?: 30,
                playlistItemId = item.id,
                playlistItemDatabaseId = item.databaseId
            )
        }
        ContentType.IMAGE -> DisplayContent.Image(
            url = item.url,
            duration = item.duration,
            playlistItemId = item.id,
            playlistItemDatabaseId = item.databaseId,
            assetId = item.assetId
        )
        ContentType.URL -> DisplayContent.Web(
            url = item.url,
            duration = item.duration,
            playlistItemId = item.id,
            playlistItemDatabaseId = item.databaseId,
            assetId = item.assetId
        )
        ContentType.VIDEO -> DisplayContent.Video(
            url = item.url,
            playlistItemId = item.id,
            playlistItemDatabaseId = item.databaseId,
            assetId = item.assetId
        )
    }

    companion object {
        // Backstop wait for video content with no known duration.
        const val VIDEO_BACKSTOP_TIMEOUT_SECONDS = 120
    }
}
