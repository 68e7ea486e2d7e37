package com.velsavan.vision.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Test driver for the app as the host starts it: MainActivity through Robolectric's activity controller,
 * the main looper advanced in small steps while real I/O threads do their work.
 */
class Screen(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /**
     * Advances the main looper (and Robolectric's clock) by [ms] in 100 ms steps. Each step also measures and
     * lays out the Compose views, as a device's frames would (Robolectric draws nothing, so Compose never lays
     * out by itself: without this, texts have no size, AsyncImage never starts loading, AndroidViews stay 0x0).
     */
    fun advance(ms: Long = 100) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 100)))
            views().filterIsInstance<ViewRootForTest>().forEach { it.measureAndLayoutForTest() }
            left -= 100
        }
    }

    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(): List<String> = views().filterIsInstance<ViewRootForTest>()
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Runs the app until [condition] holds, failing after [timeoutMs] of real time. */
    fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            advance()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what; screen shows ${texts()}")
    }

    fun waitForText(text: String, timeoutMs: Long = 20_000) = waitUntil("\"$text\"", timeoutMs) { text in texts() }

    fun waitForTextContaining(part: String, timeoutMs: Long = 20_000): String {
        waitUntil("text containing \"$part\"", timeoutMs) { texts().any { part in it } }
        return texts().first { part in it }
    }

    fun close() {
        controller.pause().stop().destroy()
        advance()
    }

    companion object {
        /** Starts MainActivity; the Choreographer is paused so infinite progress animations let the looper idle. */
        fun start(): Screen {
            ShadowChoreographer.setPaused(true)
            return Screen(Robolectric.buildActivity(MainActivity::class.java).setup())
        }
    }
}

/** Points the app at this machine's stand-ins, as the "settings" preferences do for a run. */
fun pointAt(coordinator: String? = null, broker: String? = null, api: String? = coordinator) {
    androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        .getSharedPreferences("settings", android.content.Context.MODE_PRIVATE).edit()
        .putString("coordinator_url", coordinator).putString("broker_url", broker).putString("api_base_url", api)
        .commit()
}

/** POSTs [json] to the portal stand-in and returns (status, body). */
fun post(url: String, json: String): Pair<Int, String> {
    val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    connection.outputStream.use { it.write(json.toByteArray()) }
    val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
    return connection.responseCode to stream.readBytes().decodeToString()
}
