/*
 * Plain JUnit tests, without Robolectric, of shared helpers: the tray tooltip for each connection
 * state, SemVer parsing and comparison, mapping tenant slugs to database names, and building and
 * parsing MQTT topics.
 */
package com.velsavan.vision.android

import com.velsavan.vision.client.mqtt.ConnectionState
import com.velsavan.vision.client.ui.TrayTooltipFormatter
import com.velsavan.vision.core.mqtt.Topics
import com.velsavan.vision.core.tenant.TenantContext
import com.velsavan.vision.core.util.SemVer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryTest {
    @Test
    fun trayTooltipNamesEachConnectionStateAndThePlaybackOnlyWhenConnected() {
        // Formats a tooltip for each state with the same playback text, "Playing".
        val tooltips = listOf(
            ConnectionState.Connected, ConnectionState.Connecting, ConnectionState.Disconnected,
            ConnectionState.AuthenticationFailed, ConnectionState.Unpaired,
        ).map { TrayTooltipFormatter.formatTooltip(it, "Playing") }
        // Only the Connected tooltip includes the playback text.
        assertEquals(
            listOf(
                "Zen Vision - Connected - Playing", "Zen Vision - Connecting...", "Zen Vision - Disconnected",
                "Zen Vision - Auth Failed", "Zen Vision - Not Paired",
            ),
            tooltips,
        )
    }

    @Test
    fun semVerParsesTheLeadingTripleAndComparesNumerically() {
        // Anything after the numeric triple is ignored.
        assertEquals(SemVer(1, 2, 3), SemVer.parse("1.2.3-alpha"))
        // Two parts are not enough, so the result is null.
        assertNull(SemVer.parse("1.2"))
        // A leading "v" is not accepted.
        assertNull(SemVer.parse("v1.2.3"))
        // Parts compare as numbers, so 10 is greater than 9.
        assertTrue(SemVer.isNewer("1.10.0", "1.9.9"))
        assertTrue(SemVer.isNewer("2.0.0", "1.99.99"))
        assertTrue(SemVer.isNewer("0.1.1", "0.1.0"))
        assertFalse(SemVer.isNewer("0.1.0", "0.1.0"))
        assertFalse(SemVer.isNewer("0.0.9", "0.1.0"))
        // When either side does not parse, isNewer is false.
        assertFalse(SemVer.isNewer("latest", "0.1.0"))
        assertFalse(SemVer.isNewer("9.9.9", "dev"))
    }

    @Test
    fun tenantContextMapsSlugsToDatabaseNamesAndBack() {
        // A database name is the slug with a portal_ prefix.
        assertEquals("portal_acme", TenantContext.databaseName("acme"))
        assertEquals("acme", TenantContext.fromDatabaseName(TenantContext.databaseName("acme")))
        // A slug that itself starts with the prefix survives the round trip.
        assertEquals("portal_x", TenantContext.fromDatabaseName(TenantContext.databaseName("portal_x")))
        // A name without the prefix gives null.
        assertNull(TenantContext.fromDatabaseName("acme"))
    }

    @Test
    fun topicsYieldTenantAndScreenOfTheirOwnTopicsOnly() {
        val heartbeat = Topics.heartbeat("acme", "scr-1")
        // The layout is t/<tenant>/screens/<screen>/<kind>.
        assertEquals("t/acme/screens/scr-1/heartbeat", heartbeat)
        assertEquals("acme", Topics.parseTenant(heartbeat))
        assertEquals("scr-1", Topics.parseScreenId(heartbeat))
        // The broadcast command topic yields "all" as its screen id.
        assertEquals("all", Topics.parseScreenId(Topics.broadcastCommand("acme")))
        // A first segment other than t is rejected.
        assertNull(Topics.parseTenant("x/acme/screens/scr-1/command"))
        // A groups segment in place of screens is rejected.
        assertNull(Topics.parseScreenId("t/acme/groups/scr-1/command"))
        // A topic that is too short is rejected.
        assertNull(Topics.parseScreenId("t/acme/screens"))
    }
}
