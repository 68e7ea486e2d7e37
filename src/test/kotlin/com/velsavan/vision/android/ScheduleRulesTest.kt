package com.velsavan.vision.android

import com.velsavan.vision.client.overlay.OverlayEngine
import com.velsavan.vision.client.playback.ScheduleEvaluator
import com.velsavan.vision.core.model.ContentType
import com.velsavan.vision.core.model.Overlay
import com.velsavan.vision.core.model.OverlayLayer
import com.velsavan.vision.core.model.OverlayStyle
import com.velsavan.vision.core.model.PlaylistBlock
import com.velsavan.vision.core.model.PlaylistItem
import com.velsavan.vision.core.model.Schedule.Scheduled
import kotlinx.datetime.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.time.Clock
import kotlin.time.Instant

/** The schedule rules of playlist blocks and overlays, judged at a fixed time: Saturday 2025-03-15 03:00 UTC. */
class ScheduleRulesTest {
    private val clock = object : Clock { override fun now() = Instant.parse("2025-03-15T03:00:00Z") }

    @Test
    fun blocksAndOverlaysFollowTheirDatesTimesAndDays() {
        val evaluator = ScheduleEvaluator(clock, TimeZone.UTC)
        val overlays = OverlayEngine(clock, TimeZone.UTC)
        mapOf(
            Scheduled(timeStart = "22:00", timeEnd = "06:00", days = listOf(5)) to true, // after midnight counts as Friday
            Scheduled(timeStart = "22:00", timeEnd = "06:00", days = listOf(6)) to false,
            Scheduled(timeStart = "02:00", timeEnd = "04:00", days = listOf(6)) to true,
            Scheduled(timeStart = "08:00", timeEnd = "18:00") to false,
            Scheduled(timeStart = "03:00") to true, // a lone start runs until midnight
            Scheduled(timeEnd = "02:59") to false,
            Scheduled(dateStart = "2025-03-15", dateEnd = "2025-03-15") to true, // both bounds inclusive
            Scheduled(dateEnd = "2025-03-14") to false,
            Scheduled(days = emptyList()) to false,
            Scheduled(timeStart = "25:99") to false, // malformed: inactive, not an exception
        ).forEach { (schedule, active) ->
            val block = PlaylistBlock("b", 0, schedule = schedule, items = listOf(PlaylistItem(contentType = ContentType.URL)))
            assertEquals("block $schedule", active, evaluator.resolveActiveItems(listOf(block)).isNotEmpty())
            overlays.setOverlays(listOf(Overlay("o", "m", OverlayStyle.TOP_BANNER, OverlayLayer.PERSISTENT, 10, 0, schedule)))
            assertEquals("overlay $schedule", active, overlays.activeOverlay.value != null)
        }
    }
}
