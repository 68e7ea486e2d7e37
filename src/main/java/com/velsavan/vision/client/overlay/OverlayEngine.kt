package com.velsavan.vision.client.overlay

import com.velsavan.vision.core.model.Overlay
import com.velsavan.vision.core.model.OverlayLayer
import com.velsavan.vision.core.model.Schedule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * OverlayEngine evaluates all loaded overlays against the current time and returns the active one.
 * Scheduling uses the local date/time in the configured time zone.
 */
class OverlayEngine(
    private val clock: Clock = Clock.System,
    private val timeZone: TimeZone = TimeZone.currentSystemDefault(),
) {

    private val _activeOverlay = MutableStateFlow<Overlay?>(null)
    val activeOverlay: StateFlow<Overlay?> = _activeOverlay.asStateFlow()

    private var overlays: List<Overlay> = emptyList()
    private val injectedOverlay = MutableStateFlow<Overlay?>(null)
    private var dismissJob: Job? = null
    private var tickJob: Job? = null
    private var engineScope: CoroutineScope? = null

    // Rotation state
    private var rotationIndex: Int = 0
    private var rotationStartedAt: Instant? = null
    private var rotationOverlayIds: List<String> = emptyList()

    fun start(scope: CoroutineScope) {
        tickJob?.cancel()
        engineScope = scope
        // Calling start again cancels the previous loop so only one ticker drives evaluation; the
        // first evaluation happens immediately.
        tickJob = scope.launch {
            while (true) {
                evaluate()
                delay(1000)
            }
        }
    }

    fun injectAnnouncement(overlay: Overlay, durationMs: Long) {
        // Only the latest announcement has a timer, so a new injection replaces the old overlay
        // and restarts the full duration.
        dismissJob?.cancel()
        injectedOverlay.value = overlay
        evaluate()
        // If start has not been called, or stop has run, engineScope is null, so no dismiss job is
        // launched and the announcement stays until another injection or stop.
        dismissJob = engineScope?.launch {
            delay(durationMs)
            injectedOverlay.value = null
            evaluate()
        }
    }

    fun setOverlays(overlays: List<Overlay>) {
        this.overlays = overlays
        resetRotation()
        evaluate()
    }

    fun clear() {
        overlays = emptyList()
        resetRotation()
        // clear keeps an active announcement visible while removing every scheduled overlay.
        _activeOverlay.value = injectedOverlay.value
    }

    fun stop() {
        tickJob?.cancel()
        tickJob = null
        dismissJob?.cancel()
        dismissJob = null
        injectedOverlay.value = null
        engineScope = null
        overlays = emptyList()
        resetRotation()
        _activeOverlay.value = null
    }

    private fun evaluate() {
        val now = clock.now()
        val localTime = now.toLocalDateTime(timeZone)
        val eligible = overlays.filter { overlay -> isActive(overlay.schedule, localTime) }
        val scheduledOverlay = resolveScheduledOverlay(eligible, now)
        val injected = injectedOverlay.value
        val active = when {
            // On equal layers the injected overlay wins, because the comparison is >=; a scheduled
            // overlay replaces it only from a strictly higher layer.
            injected != null && scheduledOverlay != null -> {
                val injectedPriority = LAYER_PRIORITY[injected.layer] ?: 0
                val scheduledPriority = LAYER_PRIORITY[scheduledOverlay.layer] ?: 0
                if (injectedPriority >= scheduledPriority) injected else scheduledOverlay
            }
            injected != null -> injected
            else -> scheduledOverlay
        }
        _activeOverlay.value = active
    }

    // Resolves the active scheduled overlay using two-level ordering:
    // 1. Layer: EMERGENCY(2) > ANNOUNCEMENT(1) > PERSISTENT(0)
    // 2. Weight: higher first within the same layer
    // Tiebreaker at same (layer, weight): rotation, each overlay shown for its own durationSeconds.
    private fun resolveScheduledOverlay(
        eligible: List<Overlay>,
        now: Instant,
    ): Overlay? {
        // The rotation is reset when nothing is eligible, so a tier that returns later starts from
        // its first overlay.
        if (eligible.isEmpty()) {
            resetRotation()
            return null
        }

        // Find the highest-priority layer among eligible overlays
        val sorted = eligible.sortedWith(
            compareByDescending<Overlay> { LAYER_PRIORITY[it.layer] ?: 0 }
                .thenByDescending { it.weight }
        )
        val topLayer = sorted.first().layer
        val topWeight = sorted.first().weight

        // Collect all eligible overlays at the top (layer, weight) — the tiebreak tier
        val topTier = sorted.filter { it.layer == topLayer && it.weight == topWeight }

        // A single winner clears the rotation state, so a later tie starts a fresh cycle instead
        // of resuming an old index.
        if (topTier.size == 1) {
            // Only one at this (layer, weight) — no rotation needed
            resetRotation()
            return topTier.first()
        }

        // Rotation: check if the tie-breaker tier has changed (e.g. overlay added/removed)
        val tierIds = topTier.map { it.id }
        // Any change in tier membership or order restarts the rotation at index 0, so adding or
        // removing one overlay restarts the cycle for all of them.
        if (tierIds != rotationOverlayIds) {
            rotationOverlayIds = tierIds
            rotationIndex = 0
            rotationStartedAt = now
            return topTier[0]
        }

        // Check if the current overlay's duration has elapsed
        val startedAt = rotationStartedAt ?: now
        // startedAt falls back to now only if the state is inconsistent, which treats the current
        // overlay as just started.
        val current = topTier.getOrNull(rotationIndex)
        if (current != null) {
            val elapsedSeconds = (now - startedAt).inWholeSeconds
            // A tier of overlays with equal (layer, weight) rotates, each showing for its own
            // durationSeconds; the check runs once per tick, so a switch can land up to about a
            // second late. Example: at 10s with 12s elapsed, the next overlay starts at this tick.
            if (elapsedSeconds >= current.durationSeconds) {
                rotationIndex = (rotationIndex + 1) % topTier.size
                rotationStartedAt = now
            }
        }

        return topTier[rotationIndex]
    }

    private fun resetRotation() {
        rotationOverlayIds = emptyList()
        rotationIndex = 0
        rotationStartedAt = null
    }

    private fun isActive(schedule: Schedule, now: LocalDateTime): Boolean {
        return when (schedule) {
            is Schedule.Always -> true
            is Schedule.Scheduled -> try {
                val dateOk = checkDateRange(schedule, now.date)
                val timeOk = checkTimeRange(schedule, now)
                val dayOk = checkDays(schedule, now)
                dateOk && timeOk && dayOk
            } catch (e: IllegalArgumentException) {
                // A malformed date or time makes the overlay inactive; the tick goes on.
                false
            }
        }
    }

    private fun checkDateRange(schedule: Schedule.Scheduled, today: LocalDate): Boolean {
        // Dates are parsed on every tick; a malformed string throws from here, and isActive
        // counts the overlay inactive. Both bounds are inclusive.
        val start = schedule.dateStart?.let { LocalDate.parse(it) }
        val end = schedule.dateEnd?.let { LocalDate.parse(it) }
        if (start != null && today < start) return false
        if (end != null && today > end) return false
        return true
    }

    private fun checkTimeRange(schedule: Schedule.Scheduled, now: LocalDateTime): Boolean {
        val timeStart = schedule.timeStart?.let { LocalTime.parse(it) }
        val timeEnd = schedule.timeEnd?.let { LocalTime.parse(it) }
        val currentTime = now.time
        if (timeStart == null && timeEnd == null) return true
        if (timeStart != null && timeEnd != null) {
            // When start equals end, only that exact minute/second matches; a start later than end
            // wraps past midnight.
            return if (timeStart <= timeEnd) {
                currentTime >= timeStart && currentTime <= timeEnd
            } else {
                // Crosses midnight e.g. 22:00–06:00
                currentTime >= timeStart || currentTime <= timeEnd
            }
        }
        if (timeStart != null) return currentTime >= timeStart
        if (timeEnd != null) return currentTime <= timeEnd
        return true
    }

    private fun checkDays(schedule: Schedule.Scheduled, now: LocalDateTime): Boolean {
        // A null days list means every day; the values are ISO numbers, Monday 1 through Sunday 7.
        val days = schedule.days ?: return true
        val timeStart = schedule.timeStart?.let { LocalTime.parse(it) }
        val timeEnd = schedule.timeEnd?.let { LocalTime.parse(it) }

        // For midnight-crossing windows (e.g. 22:00–06:00), the early-morning portion
        // belongs to the previous day's schedule entry.
        if (timeStart != null && timeEnd != null && timeStart > timeEnd) {
            // We're in the part after midnight (time <= timeEnd means we're past midnight)
            if (now.time <= timeEnd) {
                val yesterday = now.date.minus(1, DateTimeUnit.DAY)
                val yesterdayDow = yesterday.dayOfWeek.isoDayNumber
                return days.contains(yesterdayDow)
            }
        }

        val todayDow = now.dayOfWeek.isoDayNumber
        return days.contains(todayDow)
    }

    companion object {
        private val LAYER_PRIORITY = mapOf(
            OverlayLayer.PERSISTENT to 0,
            OverlayLayer.ANNOUNCEMENT to 1,
            OverlayLayer.EMERGENCY to 2,
        )
    }
}
