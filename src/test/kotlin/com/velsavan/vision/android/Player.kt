package com.velsavan.vision.android

import PortalStub
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.velsavan.vision.client.pairing.CredentialStorage
import com.velsavan.vision.client.pairing.StoredCredentials
import com.velsavan.vision.core.mqtt.Topics
import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * A paired screen as the app runs it: stored credentials, the settings pointing at a test mosquitto and
 * the portal stand-in (serving [files] under /files/), MainActivity started and connected.
 */
class Player(val broker: Broker = Broker(), val files: Path = Files.createTempDirectory("files")) : Closeable {
    val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Port 0 takes a free port. Codes stay valid for 600 seconds.
     */
    val portal: PortalStub = PortalStub.start(0, files, 600)
    val portalUrl = "http://127.0.0.1:${portal.port()}"
    /**
     * Tenant "acme" and screen "scr-1" match the topics used by send and listen.
     */
    val credentials = StoredCredentials(
        "scr-1", "Lobby", "acme", "screen-scr-1", "secret", "portal-1", deviceFingerprint = "fp-0001", pairedAt = 1L,
    )
    lateinit var screen: Screen

    /** Starts MainActivity and waits until it is connected and has subscribed to its command topics. */
    fun start(): Player {
        // Saved before MainActivity starts, so the app starts paired and skips pairing.
        CredentialStorage(context).save(credentials)
        pointAt(portalUrl, broker.url)
        screen = Screen.start()
        screen.waitForText("Connected")
        // "Connected" can show before the command subscriptions are in place.
        settle()
        return this
    }

    /** Lets the app work for [realMs] of real time (subscriptions, publishes), advancing its clock meanwhile. */
    fun settle(realMs: Long = 1_000) {
        val end = System.currentTimeMillis() + realMs
        // Robolectric's clock only moves when advanced, so it is stepped every 20 ms of real time.
        while (System.currentTimeMillis() < end) { screen.advance(); Thread.sleep(20) }
    }

    /** Publishes a command to this screen's command topic, as the portal does; returns the command's id. */
    fun send(type: String, payload: String, topic: String = Topics.command("acme", "scr-1")): String =
        UUID.randomUUID().toString().also { broker.publish(topic, """{"id":"$it","type":"$type","timestamp":0,"payload":$payload}""") }

    /** What the app publishes on its topic of [kind] (heartbeat, event, playback, ...) from now on. */
    fun listen(kind: String) = broker.listen("t/acme/screens/scr-1/$kind")

    override fun close() {
        // The screen is set only by start, and a test may close without starting.
        if (::screen.isInitialized) screen.close()
        portal.stop()
        broker.close()
    }
}
