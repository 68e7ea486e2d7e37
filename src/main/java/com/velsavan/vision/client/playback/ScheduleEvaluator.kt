package com.velsavan.vision.client.playback

import com.velsavan.vision.core.model.PlaylistBlock
import com.velsavan.vision.core.model.Schedule
import kotlin.time.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

/**
 * Evaluates which blocks and items are currently active based on their schedules.
 * Stateless evaluation without caching.
 *
 * **Group Behavior Model:**
 * - Multiple non-exclusive blocks contribute items simultaneously to the pool
 * - Exclusive blocks take precedence, playing alone (highest priority only)
 * - Lower position = higher priority
 */
class ScheduleEvaluator(
    private val clock: Clock = Clock.System,
    private val timeZone: TimeZone = TimeZone.currentSystemDefault()
) {

    fun resolveActiveItems(blocks: List<PlaylistBlock>): List<ActiveItem> {
        // Taken once so every block is judged against the same instant.
        val now = clock.now().toLocalDateTime(timeZone)

        val activeBlocks = blocks
            .filter { isBlockActive(it.schedule, now) }
            .sortedBy { it.position }  // Lower position = higher priority

        // 1. Exclusive blocks take precedence — play alone
        val exclusiveBlock = activeBlocks.firstOrNull { it.exclusive }
        if (exclusiveBlock != null) {
            // An active exclusive block with no items yields an empty list and still suppresses
            // every other block. Blocks at positions 1 (plain) and 2 (exclusive), both active,
            // play only position 2.
            return exclusiveBlock.items.map { item ->
                ActiveItem(item = item, transition = exclusiveBlock.transition)
            }
        }

        // 2. Merge all active non-exclusive blocks into a flat pool
        return activeBlocks.flatMap { block ->
            block.items.map { item ->
                ActiveItem(item = item, transition = block.transition)
            }
        }
    }

    private fun isBlockActive(schedule: Schedule, now: LocalDateTime): Boolean {
        return when (schedule) {
            is Schedule.Always -> true
            is Schedule.Scheduled -> try {
                val datePass = checkDateRange(schedule, now.date)
                val timePass = checkTimeRange(schedule, now)
                val dayPass = checkDays(schedule, now)
                datePass && timePass && dayPass
            } catch (e: IllegalArgumentException) {
                // A malformed date or time makes the block inactive.
                false
            }
        }
    }

    private fun checkDateRange(schedule: Schedule.Scheduled, today: LocalDate): Boolean {
        if (schedule.dateStart == null && schedule.dateEnd == null) return true

        // Dates must be ISO yyyy-MM-dd. A parse failure makes isBlockActive count the block inactive.
        val start = schedule.dateStart?.let { LocalDate.parse(it) }
        val end = schedule.dateEnd?.let { LocalDate.parse(it) }

        // Both bounds are inclusive.
        if (start != null && today < start) return false
        if (end != null && today > end) return false
        return true
    }

    private fun checkTimeRange(schedule: Schedule.Scheduled, now: LocalDateTime): Boolean {
        if (schedule.timeStart == null && schedule.timeEnd == null) return true

        val start = schedule.timeStart?.let { LocalTime.parse(it) }
        val end = schedule.timeEnd?.let { LocalTime.parse(it) }
        val currentTime = now.time

        return when {
            start != null && end != null -> {
                // Equal start and end match only that exact time.
                if (start <= end) {
                    // Normal range: e.g., 08:00 to 18:00
                    currentTime >= start && currentTime <= end
                } else {
                    // Overnight range: e.g., 18:00 to 08:00
                    currentTime >= start || currentTime <= end
                }
            }
            // A lone start runs until midnight, and a lone end runs from midnight.
            start != null -> currentTime >= start
            end != null -> currentTime <= end
            else -> true
        }
    }

    private fun checkDays(schedule: Schedule.Scheduled, now: LocalDateTime): Boolean {
        // A null days list matches every day, while an empty one matches none.
        val days = schedule.days ?: return true

        // For overnight ranges: if current time is before end time (early morning),
        // it belongs to the previous day's schedule
        val timeStart = schedule.timeStart
        val timeEnd = schedule.timeEnd
        if (timeStart != null && timeEnd != null) {
            val start = LocalTime.parse(timeStart)
            val end = LocalTime.parse(timeEnd)
            // Example: 22:00–06:00 with days [5]. Saturday 03:00 counts as Friday and is active.
            // Friday 03:00 counts as Thursday and is inactive. This start > end test must match
            // the overnight branch in checkTimeRange.
            if (start > end && now.time <= end) {
                // Overnight range and we're in the early-hours portion
                val previousDay = now.date.minus(1, DateTimeUnit.DAY)
                return days.contains(previousDay.dayOfWeek.isoDayNumber)
            }
        }

        // isoDayNumber: 1=Monday ... 7=Sunday
        val todayNumber = now.dayOfWeek.isoDayNumber
        return days.contains(todayNumber)
    }
}
