/*
 * Plays playlists sent over MQTT and advances Robolectric's clock to check what is on screen. It
 * covers item order and durations, overlays, exclusive scheduled blocks, a transition, a changed
 * playlist, resuming after a restart, next/previous/pause/resume, and YouTube items. The window
 * recomposer factory is swapped when the test is constructed and restored in close. shown()
 * reduces the screen to a name: "splash", the first host label of the WebView's https URL, or
 * null. after(ms, name) advances the clock by ms and then asserts the name exactly.
 */
package com.velsavan.vision.android

import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalTime

/**
 * PLAYLIST and SYSTEM commands as the portal sends them; items are web pages https://NAME.example/.
 * The window's recomposer runs its effects on Dispatchers.Main, whose delays follow Robolectric's clock
 * (AndroidUiDispatcher has none, so the app's LaunchedEffect timers would otherwise take real time).
 */
@OptIn(InternalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    private val player = Player()
    /**
     * getAndSetFactory returns the previous factory, which is kept to restore in close.
     */
    private val recomposers = WindowRecomposerPolicy.getAndSetFactory(object : WindowRecomposerFactory {
        // Each new window's recomposer runs on Dispatchers.Main, so the app's effect delays follow
        // Robolectric's clock.
        override fun createRecomposer(windowRootView: View) = windowRootView.createLifecycleAwareWindowRecomposer(Dispatchers.Main)
    })

    @Before
    fun start() { player.start() }

    @After
    fun close() {
        player.close()
        // The factory is restored only after the player has closed its windows.
        WindowRecomposerPolicy.setFactory(recomposers)
    }

    private fun page(name: String, seconds: Int = 60) = """{"contentType":"URL","url":"https://$name.example/","duration":$seconds}"""
    /**
     * extra goes in right after the position, so it must start with a comma.
     */
    private fun block(position: Int, vararg items: String, extra: String = "") =
        """{"name":"b$position","position":$position$extra,"items":[${items.joinToString(",")}]}"""
    /**
     * The overlay's id is its message. It uses the PERSISTENT layer, lasts 1 s and has weight 0.
     */
    private fun overlay(message: String) =
        """{"id":"$message","message":"$message","style":"TOP_BANNER","layer":"PERSISTENT","durationSeconds":1,"weight":0}"""
    /**
     * The overlays list's toString wraps the JSON strings in brackets, separated by commas, which
     * is valid JSON.
     */
    private fun playlist(vararg blocks: String, loop: Boolean = true, version: Int = 1, overlays: List<String> = emptyList()) =
        player.send("PLAYLIST", """{"id":"pl-1","version":$version,"loop":$loop,"blocks":[${blocks.joinToString(",")}],"overlays":$overlays}""")
    private fun system(action: String) = player.send("SYSTEM", """{"action":"$action"}""")

    /** Commands are handled in order: an announcement shown after [action] proves the app has handled it. */
    private fun systemAndWait(action: String) {
        system(action)
        player.send("ANNOUNCEMENT", """{"message":"after $action","type":"INFO","durationMs":1000}""")
        // Seeing the follow-up announcement shows that the action before it has been handled.
        player.screen.waitForText("after $action")
    }

    /** The page on screen ("a" for https://a.example/), "splash", or null. */
    private fun shown(): String? {
        // The splash is checked first, so it wins even when a WebView is also present.
        if ("Zen Vision" in player.screen.texts()) return "splash"
        return player.screen.views().filterIsInstance<WebView>()
            .firstNotNullOfOrNull { shadowOf(it).lastLoadedUrl?.takeIf { url -> url.startsWith("https://") } }
            ?.removePrefix("https://")?.substringBefore('.')
    }

    private fun waitShows(name: String, timeoutMs: Long = 20_000) =
        player.screen.waitUntil("page $name", timeoutMs) { shown() == name }

    /**
     * Advances Robolectric's clock, then expects exactly this item.
     */
    private fun after(ms: Long, name: String?) {
        player.screen.advance(ms)
        assertEquals(name, shown())
    }

    @Test
    fun itemsPlayInOrderOnTheirDurationsWithTheOverlaysAndANonLoopingPlaylistEndsOnTheSplash() {
        // a lasts 10 s and b 5 s, without looping.
        playlist(block(0, page("a", 10), page("b", 5)), loop = false, overlays = listOf(overlay("Welcome")))
        waitShows("a")
        assertTrue("Welcome" in player.screen.texts())
        // At 9 s a is still up, at 11 s b, at 14 s still b, and at 16 s the splash.
        after(9_000, "a")
        after(2_000, "b")
        after(3_000, "b")
        after(2_000, "splash")
    }

    @Test
    fun theFirstExclusiveBlockInItsTimePlaysAloneAndABlockOutsideItsTimeDoesNot() {
        val now = LocalTime.now()
        // Builds an exclusive schedule from now + from hours to now + to hours, each time cut to
        // HH:mm.
        fun exclusive(from: Long, to: Long) = ""","exclusive":true,"schedule":{"type":"scheduled","timeStart":"${
            now.plusHours(from).toString().take(5)}","timeEnd":"${now.plusHours(to).toString().take(5)}"}"""
        // x's window starts an hour from now, so it is not yet in time. b's window is around now,
        // d is exclusive without a schedule, and a is not exclusive. b has the lowest position
        // among the exclusive blocks in time.
        playlist(
            block(2, page("a", 5)),
            block(3, page("d", 5), extra = ""","exclusive":true"""),
            block(0, page("x", 5), extra = exclusive(1, 2)),
            block(1, page("b", 5), extra = exclusive(-1, 1)),
        )
        waitShows("b")
        // Thirty one-second steps must all show b.
        assertEquals(setOf("b"), (1..30).map { player.screen.advance(1_000); shown() }.toSet())
    }

    @Test
    fun withATransitionAnImageFadesOutBeforeThePageAfterItShows() {
        // shown() gives null for an image, since it is not a WebView.
        val image = """{"contentType":"IMAGE","url":"https://img.example/a.png","duration":5}"""
        // The transition is a crossfade of 4,000 ms.
        playlist(block(0, image, page("b"), extra = ""","transition":{"type":"CROSSFADE","durationMs":4000}"""))
        player.screen.waitUntil("the image") { shown() == null }
        after(5_500, null) // the image fades out for 2 s
        // At 7.5 s b is on screen.
        after(2_000, "b")
    }

    @Test
    fun theSamePlaylistSentAgainWithAChangeContinuesWithTheCurrentItem() {
        playlist(block(0, page("a"), page("b")))
        waitShows("a")
        // Version 2 has a new first item and keeps a as the second item.
        playlist(block(0, page("x"), page("a"), page("c")), version = 2, overlays = listOf(overlay("Coffee"), overlay("Tea")))
        player.screen.waitForText("Coffee")
        player.screen.waitForText("Tea") // equal layer and weight: the overlays take turns
        // The current item keeps playing through the update.
        assertEquals("a", shown())
        // After 61 s the item following a in the new list, c, plays.
        after(61_000, "c")
    }

    @Test
    fun aSavedPlaylistResumesAtItsPositionAfterARestart() {
        playlist(block(0, page("a"), page("b"), page("c")))
        waitShows("a")
        // After 61 s b is playing when the screen closes.
        after(61_000, "b")
        player.screen.close()
        // A fresh screen starts with the same saved state.
        player.screen = Screen.start()
        player.screen.waitUntil("a page", 30_000) { shown().let { it != null && it != "splash" } }
        // It resumes at b rather than at the first item.
        assertEquals("b", shown())
    }

    @Test
    fun nextPreviousPauseWithAutoResumeAndResume() {
        playlist(block(0, page("a"), page("b"), page("c")))
        waitShows("a")
        system("next")
        waitShows("b")
        system("next")
        waitShows("c")
        system("previous")
        waitShows("b")
        // The pause is confirmed as handled before the clock moves.
        systemAndWait("pause")
        // Four minutes later b is still paused.
        after(4 * 60_000, "b")
        after(2 * 60_000 + 10_000, "c") // resumed by itself after 5 minutes: b replays its 60 s, then c
        systemAndWait("pause")
        // A second pause holds c for two minutes.
        after(2 * 60_000, "c")
        systemAndWait("resume")
        // After resuming, c finishes its 60 s and the looping playlist wraps to a.
        after(61_000, "a")
    }

    @Test
    fun aYouTubeItemAfterAnotherShowsItsOwnPlayerView() {
        // A YouTube item has no URL, only a video id.
        fun video(id: String) = """{"contentType":"YOUTUBE","duration":60,"youtube":{"videoId":"$id"}}"""
        playlist(block(0, video("M7lc1UVf-VE"), video("aqz-KE-bpKQ")))
        fun playerView() = player.screen.views().filterIsInstance<YouTubePlayerView>().singleOrNull()
        player.screen.waitUntil("the first player view") { playerView() != null }
        // Kept so the next view can be told apart by identity.
        val first = playerView()
        system("next")
        // !== requires a new view object, not the same one reused.
        player.screen.waitUntil("another player view") { playerView().let { it != null && it !== first } }
    }

    @Test
    fun aYouTubeItemGetsAPlayerForItsVideoAndTheEngineMovesOnAfterItsDurationPlusTheBackstop() {
        // The video's duration is 1 s, followed by page a.
        playlist(block(0, """{"contentType":"YOUTUBE","duration":1,"youtube":{"videoId":"M7lc1UVf-VE"}}""", page("a")))
        val started = System.currentTimeMillis()
        player.screen.waitUntil("the YouTube player") { player.screen.views().any { it is YouTubePlayerView } }
        // Android reports the default network to a new callback at once; Robolectric does not
        val connectivity = player.context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        player.screen.advance()
        // Looks for the single WebView inside the YouTube player view.
        val webView = player.screen.views(player.screen.views().first { it is YouTubePlayerView }).filterIsInstance<WebView>().single()
        // What the IFrame page does once it has loaded (Robolectric's WebView runs no JavaScript)
        (shadowOf(webView).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge)
            .run { sendYouTubeIFrameAPIReady(); player.screen.advance(); sendReady() }
        // The video counts as loaded once the WebView has been asked to run loadVideo with this
        // id.
        player.screen.waitUntil("the video loaded") { shadowOf(webView).lastLoadedUrl.orEmpty().contains("loadVideo('M7lc1UVf-VE'") }
        waitShows("a", 60_000) // the player never reports the end: the engine waits 1 s + 30 s of wall time
        // At least 30 s of wall time must have passed since the playlist was sent.
        assertTrue(System.currentTimeMillis() - started >= 30_000)
    }
}
