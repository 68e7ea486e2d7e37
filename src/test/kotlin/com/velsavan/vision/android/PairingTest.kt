/*
 * Runs MainActivity unpaired against a local PortalStub and checks the pairing flow. It covers the
 * code shown, a claim, connecting, rate limiting, code renewal, network errors with retry,
 * cancelling, and unreadable stored credentials. Each portal, broker and screen registers a closer
 * in closers, and tearDown runs them in reverse, so screens close before the servers they use.
 * pointAt sets where the app connects before a screen starts. A pairing code is recognised as six
 * upper-case letters or digits.
 */
package com.velsavan.vision.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.velsavan.vision.client.pairing.CredentialDecryptor
import com.velsavan.vision.client.pairing.CredentialStorage
import com.velsavan.vision.client.pairing.FingerprintStorage
import com.velsavan.vision.client.pairing.PairingApiClient
import com.velsavan.vision.client.pairing.PairingManager
import com.velsavan.vision.client.pairing.PairingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    /**
     * The application context, so credential and fingerprint storage read the same preferences the
     * app uses.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val files = Files.createTempDirectory("files")
    private val closers = mutableListOf<() -> Unit>()

    /**
     * Runs the closers in reverse registration order.
     */
    @After
    fun tearDown() = closers.reversed().forEach { it() }

    /**
     * Port 0 lets the system choose a free port. Returns the portal's base URL.
     */
    private fun portal(port: Int = 0, codeLifetimeSeconds: Long = 600): String {
        val stub = PortalStub.start(port, files, codeLifetimeSeconds)
        closers += { stub.stop() }
        return "http://127.0.0.1:${stub.port()}"
    }

    private fun start() = Screen.start().also { closers += { it.close() } }

    /**
     * Waits for a code text different from other. With other null, any code matches.
     */
    private fun Screen.waitForCode(other: String? = null): String {
        waitUntil("a pairing code other than $other") { texts().any { it.matches(CODE) && it != other } }
        // The texts are read again, so the code returned is one on screen now.
        return texts().first { it.matches(CODE) && it != other }
    }

    @Test
    fun pairsWithThePortalAndConnectsToTheBroker() {
        val portal = portal()
        val broker = Broker().also { b -> closers += { b.close() } }
        // The app must be pointed at the portal and broker before the screen starts.
        pointAt(portal, broker.url)
        val screen = start()
        val code = screen.waitForCode()

        // The response body is passed as the assertion message, so a failure shows it.
        val (status, claimed) = post("$portal/admin/claim", """{"code":"$code","screen_name":"Lobby","tenant":"acme"}""")
        assertEquals(claimed, 200, status)
        // Connecting must show before Connected.
        screen.waitForText("Connecting to server...")
        screen.waitForText("Connected")
        assertTrue("Zen Vision" in screen.texts())
        val stored = CredentialStorage(context).load()!!
        assertEquals("Lobby", stored.screenName)
        assertEquals("acme", stored.visionTenantSlug)
        // The claim response must contain the stored public id and MQTT password, each quoted.
        assertTrue(claimed, "\"${stored.screenPublicId}\"" in claimed && "\"${stored.mqttPassword}\"" in claimed)
    }

    @Test
    fun rateLimitEndsWithItsMessage() {
        val portal = portal()
        pointAt(portal)
        // Uses the same fingerprint the app will send.
        val fingerprint = FingerprintStorage(context).getOrCreateFingerprint()
        // Five code requests are made ahead of the app's own, so the app's first request meets the
        // rate limit.
        repeat(5) { post("$portal/control/api/vision/pairing/code", """{"device_fingerprint":"$fingerprint"}""") }
        start().waitForText("Too many requests. Please wait a moment and try again.")
    }

    @Test
    fun codeNearItsExpiryIsReplaced() {
        // A 65-second lifetime makes the code near its expiry soon after it is issued.
        pointAt(portal(codeLifetimeSeconds = 65))
        val screen = start()
        // A second, different code appears without restarting the screen.
        screen.waitForCode(other = screen.waitForCode())
    }

    @Test
    fun unreachableCoordinatorShowsTheNetworkErrorAndRetries() {
        // Binds to a free port, reads its number and closes it, leaving a port with nothing
        // listening.
        val port = ServerSocket(0).use { it.localPort }
        pointAt("http://127.0.0.1:$port")
        val screen = start()
        screen.waitForText("Network error. Retrying...")
        // Starting a portal later on that same port lets the retry succeed.
        portal(port)
        screen.waitForCode()
    }

    @Test
    fun aNetworkErrorWhilePollingShowsItsMessageAndPairingGoesOn() {
        val port = ServerSocket(0).use { it.localPort }
        // The portal runs on a known port so it can be restarted on the same port later.
        pointAt(portal(port))
        // Takes the portal's closer, the only entry so far, out of the list so tearDown does not
        // stop it twice.
        val stopPortal = closers.removeAt(0)
        val screen = start()
        val code = screen.waitForCode()
        stopPortal() // the portal goes away for a while
        // Losing the portal during polling shows a different message from the one for the code
        // request.
        screen.waitForText("Network error. Please check your connection and try again.")
        val portal = portal(port)
        // Claims the new code from the restarted portal.
        post("$portal/admin/claim", """{"code":"${screen.waitForCode(other = code)}","screen_name":"Lobby","tenant":"acme"}""")
        screen.waitUntil("the screen paired") { CredentialStorage(context).isPaired() }
    }

    @Test
    fun pairingCancelledDuringACodeRequestCanStartAgain() = runBlocking {
        // The socket accepts connections into its backlog but never reads from them, so the code
        // request hangs.
        ServerSocket(0).use { silent -> // accepts connections, never answers
            val manager = PairingManager(PairingApiClient("http://127.0.0.1:${silent.localPort}"), FingerprintStorage(context), CredentialDecryptor()) {}
            // Pairing runs on Dispatchers.Default, which is real threads outside Robolectric's
            // looper.
            val scope = CoroutineScope(Dispatchers.Default)
            manager.startPairing(scope)
            // Waits until the manager is stuck requesting a code.
            withTimeout(5_000) { manager.state.first { it == PairingState.RequestingCode } }
            manager.cancelPairing()
            // Gives the cancelled request time to unwind before pairing starts again.
            delay(500)
            manager.startPairing(scope)
            // A second start must reach RequestingCode again.
            withTimeout(5_000) { manager.state.first { it == PairingState.RequestingCode } }
            // Cancels the scope before the socket closes.
            scope.cancel()
        }
    }

    @Test
    fun unreadableStoredCredentialsAreClearedForPairing() {
        // Stores text that is not valid JSON under the key the credential storage is expected to
        // read.
        context.getSharedPreferences("zen_vision_credentials", Context.MODE_PRIVATE).edit()
            .putString("credentials", "{not json").commit()
        val screen = start()
        // Reaching pairing's network error shows the app went on to pair instead of using the
        // stored value.
        screen.waitForText("Network error. Retrying...")
        // The unreadable value no longer counts as paired.
        assertFalse(CredentialStorage(context).isPaired())
    }

    private companion object {
        val CODE = Regex("[A-Z0-9]{6}")
    }
}
