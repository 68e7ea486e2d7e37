/*
 * Sends commands to a started Player over the MQTT broker and checks what the screen shows: an
 * image, a web page, a video, the splash, the identify and announcement overlays, and the pairing
 * screen after an unpair. The helpers build each command's JSON with string templates and publish
 * it through player.send. The checks then poll the screen with waitUntil, reading WebView load
 * requests from Robolectric shadows, coil's memory-cache keys, Compose semantics text and font
 * sizes. Timed content is measured by waitOut across both clocks. Each test calls player.start()
 * first, and tearDown closes the player.
 */
package com.velsavan.vision.android

import android.os.SystemClock
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.media3.common.Player.STATE_ENDED
import androidx.media3.exoplayer.ExoPlayer
import coil3.SingletonImageLoader
import com.velsavan.vision.android.ui.AspectRatioFrameLayout
import com.velsavan.vision.client.pairing.CredentialStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

/**
 * DISPLAY, SYSTEM stop/identify, ANNOUNCEMENT and UNPAIR commands, sent as the portal sends them. Native graphics,
 * so coil can decode the PNG. Timers of the app's LaunchedEffect scope (durations, identify, announcements) run on
 * the real clock unless kotlinx.coroutines.main.delay is set, then on Robolectric's: [waitOut] counts both.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommandsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own broker, portal and
     * files directory.
     */
    private val player = Player()
    /**
     * This is a getter rather than a stored value because player.screen is lateinit: start() sets
     * it, and it can be replaced later.
     */
    private val screen get() = player.screen

    /**
     * Closes the screen if one was started, then the portal and the broker.
     */
    @After
    fun tearDown() = player.close()

    /**
     * The duration field is added only when it is non-null. For example, display("URL", u,
     * duration = 2) sends {"contentType":"URL","url":"u","duration":2}. Values go in unescaped, so
     * type and url must not contain quotes.
     */
    private fun display(type: String, url: String, duration: Int? = null) =
        player.send("DISPLAY", """{"contentType":"$type","url":"$url"${duration?.let { ",\"duration\":$it" } ?: ""}}""")

    /**
     * The style field is added only when given. For example, announce("x", "INFO", 1500) sends
     * {"message":"x","type":"INFO","durationMs":1500}. The message goes in unescaped.
     */
    private fun announce(message: String, type: String, durationMs: Long, style: String? = null) =
        player.send("ANNOUNCEMENT", """{"message":"$message","type":"$type","durationMs":$durationMs${style?.let { ",\"style\":\"$it\"" } ?: ""}}""")

    /** A playlist of one item (a web page unless [type] and [url] say otherwise), with [overlays] (JSON array). */
    private fun playlist(overlays: String = "[]", type: String = "URL", url: String = "https://example.com/pl") = player.send(
        "PLAYLIST",
        """{"id":"pl-1","blocks":[{"name":"b","position":0,"items":[{"contentType":"$type","url":"$url","duration":60}]}],"overlays":$overlays}""",
    )

    /** Puts a 1x1 PNG into the stand-in's files; returns its URL. */
    private fun png(): String {
        // The portal serves the files directory under /files/, so the returned URL fetches these
        // exact bytes.
        player.files.resolve("dot.png").toFile().writeBytes(Base64.getDecoder().decode(PNG))
        return "${player.portalUrl}/files/dot.png"
    }

    /**
     * Returns null both when there is no WebView and when there are several.
     */
    private fun webView() = screen.views().filterIsInstance<WebView>().singleOrNull()

    /**
     * This compares the last URL the shadow was asked to load, so it proves a load request, not a
     * rendered page.
     */
    private fun loaded(url: String) = webView()?.let { shadowOf(it).lastLoadedUrl } == url

    private fun waitForPage(url: String) = screen.waitUntil("a WebView asked for $url") { loaded(url) }

    /** Sends with [send], waits until [shown], then until [gone]; returns how long it lasted (the later of both clocks). */
    private fun waitOut(what: String, send: () -> Unit, shown: () -> Boolean, gone: () -> Boolean): Long {
        // Both clocks are read before sending, so the measured span includes the command's
        // delivery.
        val real = System.currentTimeMillis()
        val robolectric = SystemClock.uptimeMillis()
        send()
        screen.waitUntil("$what shown", condition = shown)
        screen.waitUntil("$what gone", condition = gone)
        // The larger of the two spans is taken because a timer may run on either clock. For
        // example, 2,100 ms of real time against 300 ms of Robolectric time gives 2,100.
        return maxOf(System.currentTimeMillis() - real, SystemClock.uptimeMillis() - robolectric)
    }

    /** The font size of [text] on screen; each overlay style has its own (banner 28, lower third 36, takeover 56). */
    private fun fontSizeOf(text: String): Float? = screen.views().filterIsInstance<ViewRootForTest>()
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
        .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        ?.let { node -> mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action?.invoke(it) } }
        ?.firstOrNull()?.layoutInput?.style?.fontSize?.value

    /**
     * The check needs exact equality. A text not yet on screen yields null, so the wait keeps
     * polling.
     */
    private fun waitForStyle(text: String, fontSize: Float) =
        screen.waitUntil("\"$text\" in ${fontSize}sp") { fontSizeOf(text) == fontSize }

    @Test
    fun displayShowsAnImageFromTheFilesAndAWebPageUntilItsDuration() {
        player.start()
        val image = png()
        display("IMAGE", image)
        val loader = SingletonImageLoader.get(player.context)
        // The image counts as shown once coil's memory cache holds a key equal to its URL, which
        // means it was fetched and decoded.
        screen.waitUntil("the image fetched and decoded") { loader.memoryCache!!.keys.any { it.key == image } }
        // The splash text must be gone while the image is up.
        assertFalse("Zen Vision" in screen.texts())

        val page = "https://example.com/page"
        // The span runs from sending a 2-second page until its WebView is removed.
        val lasted = waitOut("the page", { display("URL", page, duration = 2) }, { loaded(page) }, { webView() == null })
        assertTrue("$lasted ms", lasted >= 2_000)
        // Once the page's duration ends, the splash comes back.
        assertTrue("Zen Vision" in screen.texts())
    }

    @Test
    fun displayOfACachedImageAlsoReturnsToTheSplashAfterItsDuration() {
        player.start()
        val image = png()
        playlist(type = "IMAGE", url = image) // preloads the image into the content cache
        val cache = File(player.context.cacheDir, "content")
        // The cached copy is recognised only by its .png suffix in the cache/content directory.
        screen.waitUntil("the image cached") { cache.list().orEmpty().any { it.endsWith(".png") } }
        // Gives the app 500 ms of real time, with its clock advancing, before the cached file's
        // name is read.
        player.settle(500)
        // single() requires exactly one PNG in the cache.
        val file = cache.list()!!.single { it.endsWith(".png") }
        val loader = SingletonImageLoader.get(player.context)
        // Here "shown" means a memory-cache key containing the cache file's name, so the image was
        // loaded from the disk copy rather than from its URL. "Gone" means the splash text is
        // back.
        val lasted = waitOut("the cached image", { display("IMAGE", image, duration = 2) }, { loader.memoryCache!!.keys.any { file in it.key } }, { "Zen Vision" in screen.texts() })
        assertTrue("$lasted ms", lasted >= 2_000)
    }

    /** ExoPlayer plays the stand-in's file to its end under Robolectric: a WAV (audio needs no MediaCodec decoder). */
    @Test
    fun displayPlaysTheVideoInAnExoPlayer() {
        // 8,000 bytes is 0.5 s × 8,000 samples/s × 2 bytes per sample.
        val pcm = 8_000 // 0.5 s of 8 kHz 16-bit mono silence
        // Writes a 44-byte RIFF/WAVE header: RIFF size 36 + data, a 16-byte fmt chunk with PCM
        // format 1, 1 channel, 8,000 Hz, byte rate 16,000, block align 2 and 16 bits, then the
        // data size. The samples are left at zero from allocate.
        player.files.resolve("clip.wav").toFile().writeBytes(
            ByteBuffer.allocate(44 + pcm).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + pcm)
                .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm).array(),
        )
        player.start()
        val url = "${player.portalUrl}/files/clip.wav"
        display("VIDEO", url)
        lateinit var exo: ExoPlayer
        screen.waitUntil("a video view") {
            // Keeps returning false until exactly one AspectRatioFrameLayout with a texture view
            // is present.
            val texture = screen.views().filterIsInstance<AspectRatioFrameLayout>().singleOrNull()?.textureView ?: return@waitUntil false
            // VideoContent's surface listener holds the player it created
            val listener = texture.surfaceTextureListener!!
            // Reaches the ExoPlayer by reading the listener's "$player" field through reflection.
            exo = listener.javaClass.getDeclaredField("\$player").apply { isAccessible = true }.get(listener) as ExoPlayer
            true
        }
        // The player's current item must be the exact URL that was sent.
        assertEquals(url, exo.currentMediaItem!!.localConfiguration!!.uri.toString())
        screen.waitUntil("the end of playback") { exo.playbackState == STATE_ENDED }
        // 500 ms matches the 0.5 s of samples written above.
        assertEquals(500L, exo.duration)
    }

    @Test
    fun stopShowsTheSplashAndALaterCommandStillWorks() {
        player.start()
        playlist()
        waitForPage("https://example.com/pl")
        // Sends the stop action while the playlist page is playing.
        player.send("SYSTEM", """{"action":"stop"}""")
        screen.waitForText("Zen Vision")
        assertNull(webView())
        // Gives the app a second of real time after the stop before the next command arrives.
        player.settle()
        display("URL", "https://example.com/after")
        // A DISPLAY sent after a stop must still bring up its page.
        waitForPage("https://example.com/after")
    }

    @Test
    fun identifyShowsNameIdAndTenantForItsDuration() {
        player.start()
        // The overlay counts as shown when all three values are on screen, and as gone when the
        // screen name disappears.
        val lasted = waitOut(
            "the identify overlay",
            { player.send("SYSTEM", """{"action":"identify","screenName":"Lobby","screenPublicId":"scr-1","tenantName":"Acme","duration":2}""") },
            { screen.texts().containsAll(listOf("Lobby", "scr-1", "Acme")) },
            { "Lobby" !in screen.texts() },
        )
        assertTrue("$lasted ms", lasted >= 2_000)
        // After the overlay, the splash is still there.
        assertTrue("Zen Vision" in screen.texts())
    }

    @Test
    fun announcementShowsInTheStyleItsTypeOrStylePicksForItsDuration() {
        player.start()
        // An INFO announcement with no style shows at 28sp, the banner size.
        val lasted = waitOut("the banner", { announce("Lunch at noon", "INFO", 1_500) }, { fontSizeOf("Lunch at noon") == 28f }, { "Lunch at noon" !in screen.texts() })
        assertTrue("$lasted ms", lasted >= 1_500)

        // An explicit style wins over the type: LOWER_THIRD gives 36sp.
        announce("Meeting moved", "INFO", 60_000, style = "LOWER_THIRD")
        waitForStyle("Meeting moved", 36f)
        // EMERGENCY picks 56sp, the takeover size.
        announce("Fire drill", "EMERGENCY", 60_000)
        waitForStyle("Fire drill", 56f)
        // The lower third goes away although its 60 s have not run out, so only one announcement
        // shows at a time.
        screen.waitUntil("the lower third replaced") { "Meeting moved" !in screen.texts() }
    }

    @Test
    fun emergencyAnnouncementOutranksThePlaylistOverlay() {
        player.start()
        // The playlist overlay uses the ANNOUNCEMENT layer with weight 5 and lasts 10 s.
        playlist("""[{"id":"ov-1","message":"Welcome","style":"TOP_BANNER","layer":"ANNOUNCEMENT","durationSeconds":10,"weight":5}]""")
        screen.waitForText("Welcome")
        announce("Evacuate now", "EMERGENCY", 1_500)
        // While the emergency is up, the playlist overlay must not show.
        screen.waitUntil("the emergency instead of the playlist overlay") { "Evacuate now" in screen.texts() && "Welcome" !in screen.texts() }
        // After the emergency's 1.5 s, the playlist overlay returns.
        screen.waitUntil("the playlist overlay back") { "Welcome" in screen.texts() && "Evacuate now" !in screen.texts() }
    }

    @Test
    fun unpairStopsPlaybackAndReturnsToPairingWithoutCredentials() {
        player.start()
        playlist()
        waitForPage("https://example.com/pl")
        player.send("UNPAIR", """{"reason":"removed"}""")
        // Waits for the pairing screen's instruction text.
        screen.waitForText("Enter this code in the portal to pair this screen")
        assertNull(webView())
        // The stored credentials must be gone.
        assertFalse(CredentialStorage(player.context).isPaired())
    }

    /**
     * The Base64 text is decoded by png() just before it is written to disk.
     */
    private companion object {
        /** A 1x1 PNG. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
    }
}
