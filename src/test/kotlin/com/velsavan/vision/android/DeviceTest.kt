/*
 * Checks what a started Player keeps and reports about itself: its content cache, a screenshot
 * upload and an update, all observed through messages the app publishes on the broker. The await
 * helper polls screen.waitUntil until the collected (topic, payload) pairs, parsed as JSON
 * objects, meet a condition. On a timeout it rethrows with the raw messages attached. eventsOf
 * keeps only one command's events, and cacheEvent clears the event list before each CACHE command
 * so that the single reply belongs to it. The singleton image loader is replaced in init and reset
 * in tearDown.
 */
package com.velsavan.vision.android

import android.graphics.BitmapFactory
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.imageDecoderEnabled
import com.velsavan.vision.client.cache.ContentCache
import com.velsavan.vision.core.mqtt.Topics
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.Base64

/** What the screen keeps and reports about itself: content cache, screenshot, OTA update. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val player = Player()
    private val screen get() = player.screen
    /**
     * This directory is where the files named by ContentCache.urlToFilename are expected.
     */
    private val cacheDir = File(player.context.cacheDir, "content")

    /**
     * This runs for each test instance before player.start(), so the app picks up this loader from
     * its first image.
     */
    init {
        // Robolectric's ImageDecoder cannot decode a file ("decoder is null"): images are decoded with BitmapFactory.
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(player.context).imageDecoderEnabled(false).build())
    }

    @After
    fun tearDown() {
        player.close()
        // Resets the loader so the next test does not inherit this one.
        SingletonImageLoader.reset()
    }

    /**
     * Returns null when the key is missing; jsonPrimitive throws on an object or array value.
     */
    private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content

    /** The messages in [received] (parsed), once [condition] holds for them. */
    private fun await(what: String, received: List<Pair<String, String>>, condition: (List<JsonObject>) -> Boolean): List<JsonObject> {
        // Every poll re-parses the whole list, so messages arriving during the wait are seen. A
        // payload that is not a JSON object throws.
        fun parsed() = received.map { Json.parseToJsonElement(it.second).jsonObject }
        // The timeout error is rethrown with its message plus every message received, for
        // diagnosis.
        runCatching { screen.waitUntil(what) { condition(parsed()) } }.onFailure { throw AssertionError("${it.message}; received $received") }
        // The list is parsed again after the condition held, so it may hold more messages than the
        // condition saw.
        return parsed()
    }

    /** The events of command [id], once its acknowledgement and one of type [last] are among them (they may arrive in any order). */
    private fun eventsOf(id: String, events: List<Pair<String, String>>, last: String) =
        await("$last for $id", events) { all ->
            listOf("update_acknowledged", last).all { type -> all.any { it.text("commandId") == id && it.text("type") == type } }
        }.filter { it.text("commandId") == id }

    /**
     * Clearing first keeps earlier events from satisfying the wait. single() fails if more than
     * one event has arrived by the time it is parsed.
     */
    private fun cacheEvent(events: MutableList<Pair<String, String>>, payload: String): JsonObject {
        events.clear()
        player.send("CACHE", payload)
        return await("a cache event for $payload", events) { it.isNotEmpty() }.single()
    }

    @Test
    fun playlistImagesArePreloadedKeptOverARestartShownFromDiskAndPurgedOnCommand() {
        val png = Base64.getDecoder().decode(PNG)
        // Writes a.png, b.png and c.png into the files directory and returns their portal URLs.
        val urls = listOf("a", "b", "c").map { player.files.resolve("$it.png").toFile().writeBytes(png); "${player.portalUrl}/files/$it.png" }
        // These are the cache files the app is expected to write, in the same order as urls.
        val cached = urls.map { File(cacheDir, ContentCache.urlToFilename(it)) }
        player.start()
        val missing = "${player.portalUrl}/files/missing.png" // answered with 404, so never cached
        // An hour per item keeps the first image on screen for the whole test.
        val items = (urls + missing).joinToString(",") { """{"contentType":"IMAGE","url":"$it","duration":3600}""" }
        player.send("PLAYLIST", """{"id":"pl-1","blocks":[{"name":"b","position":0,"items":[$items]}]}""")
        screen.waitUntil("the images preloaded") { cached.all { it.isFile } }
        player.settle()
        // Every cached copy must match the served bytes exactly.
        assertTrue(cached.all { it.readBytes().contentEquals(png) })
        // A failed download must leave no file behind.
        assertFalse(File(cacheDir, ContentCache.urlToFilename(missing)).exists())

        // Closing the screen ends the activity, which is when the index must be written.
        screen.close()
        assertTrue("index saved as the player leaves", File(cacheDir, "cache-index.json").isFile)
        // The new screen reuses the same context and cache directory, so the saved cache is
        // available to it.
        player.screen = Screen.start()
        val keys = SingletonImageLoader.get(player.context).memoryCache!!
        // A memory-cache key that contains the cache directory's path means the image was loaded
        // from disk, not from the portal.
        screen.waitUntil("a playlist image shown from the cache directory") { keys.keys.any { it.key.contains(cacheDir.path) } }
        // Works out which URL is on screen: the first cached file whose path appears in a
        // memory-cache key.
        val shown = urls[cached.indexOfFirst { file -> keys.keys.any { file.path in it.key } }]
        player.settle()

        val events = player.listen("event")
        val inventory = cacheEvent(events, """{"action":"GET_INVENTORY"}""")
        assertEquals("cache_inventory", inventory.text("type"))
        val listed = inventory["payload"]!!.jsonObject
        // With three images cached, the inventory reports totalCount 3 and totalSizeBytes 3 ×
        // png.size. The missing URL is not counted.
        assertEquals(listOf("3", "${3 * png.size}"), listOf(listed.text("totalCount"), listed.text("totalSizeBytes")))
        // Destructures the two URLs that are not on screen, keeping their order in urls.
        val (other, last) = urls - shown
        // Purging one URL removes exactly one item and frees png.size bytes.
        val purged = cacheEvent(events, """{"action":"PURGE_URL","url":"$other"}""")
        assertEquals(listOf("cache_purged", "1", "${png.size}"), listOf(purged.text("type"), purged["payload"]!!.jsonObject.text("itemsRemoved"), purged["payload"]!!.jsonObject.text("bytesFreed")))
        assertFalse(cached[urls.indexOf(other)].exists())
        // PURGE_ALL removes only one item, the other image not on screen, and frees png.size
        // bytes.
        val all = cacheEvent(events, """{"action":"PURGE_ALL"}""")["payload"]!!.jsonObject
        assertEquals(listOf("purge_all", "1", "${png.size}"), listOf(all.text("action"), all.text("itemsRemoved"), all.text("bytesFreed")))
        assertFalse(cached[urls.indexOf(last)].exists())
        assertTrue("the image on screen is locked", cached[urls.indexOf(shown)].exists())
    }

    @Test
    fun screenshotIsCapturedUploadedAndAnnounced() {
        player.start()
        // Listens on the screenshotReady topic for the test tenant and screen scr-1.
        val ready = player.broker.listen(Topics.screenshotReady("acme", "scr-1"))
        val upload = "${player.portalUrl}/uploads/shot.jpg"
        // upload_url points at the portal's uploads path. screenshot_url is expected to come back
        // unchanged in the event.
        val id = player.send("SYSTEM", """{"action":"screenshot","upload_url":"$upload","screenshot_url":"https://portal.example/shot.jpg"}""")
        val event = await("screenshot_ready", ready) { it.isNotEmpty() }.single()
        // The event carries the command id, the portal uid from the player's credentials, and the
        // screenshot URL.
        assertEquals(listOf(id, "portal-1", "https://portal.example/shot.jpg"), listOf("command_id", "portal_uid", "screenshot_url").map { event.text(it) })
        // Reads back the bytes the app uploaded to the portal.
        val jpeg = URL(upload).readBytes()
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        val window = screen.activity.window.decorView
        // FF D8 is the JPEG start-of-image marker. The image's size must equal the window's decor
        // view.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte(), window.width, window.height), listOf(jpeg[0], jpeg[1], image.width, image.height))
    }

    /**
     * Produces the digest as lower-case hex, two digits per byte.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Sends an update command for the portal's zv.apk with the given version and checksum.
     */
    private fun update(version: String, checksum: String) = player.send(
        "SYSTEM",
        """{"action":"update","version":"$version","download_url":"${player.portalUrl}/files/zv.apk","checksum":"$checksum"}""",
    )

    @Test
    fun updateIsDownloadedCheckedAndHandedToTheInstaller() {
        // The 5,000 bytes count 0 to 255 over and over.
        val apk = ByteArray(5000) { it.toByte() }
        player.files.resolve("zv.apk").toFile().writeBytes(apk)
        player.start()
        val events = player.listen("event")
        // The checksum is sent upper-case, so a completed update shows the app compares checksums
        // without regard to case.
        val id = update("0.2.0", sha256(apk).uppercase())
        // The progress events come from a state flow, which may skip a step that passes quickly (DOWNLOADED always,
        // DOWNLOADING or INSTALLING on a fast machine); Robolectric's installer answers the commit at once with no
        // status, which the app reads as a failure.
        val types = eventsOf(id, events, "update_completed").mapNotNull { it.text("type") }.toSet()
        // Acknowledgement and completion must both appear.
        assertTrue(types.toString(), types.containsAll(listOf("update_acknowledged", "update_completed")))
        // Any other event type must come from the allowed progress and failure set.
        assertTrue(types.toString(), (types - "update_acknowledged" - "update_completed")
            .all { it in listOf("update_downloading", "update_downloaded", "update_installing", "update_failed") })
        val installer = player.context.packageManager.packageInstaller
        // Exactly one installer session exists, and it is for the app's own package.
        assertEquals(listOf(player.context.packageName), installer.allSessions.map { it.appPackageName })
    }

    @Test
    fun wrongChecksumFailsIntoTheHeartbeatAVersionNotNewerIsIgnoredAndEachCommandGetsOnlyItsOwnEvents() {
        // The APK is 100 zero bytes.
        val apk = ByteArray(100)
        player.files.resolve("zv.apk").toFile().writeBytes(apk)
        player.start()
        val events = player.listen("event")
        val beats = player.listen("heartbeat")
        // Sixty-four zero hex digits do not match the APK's digest, so this update must fail the
        // checksum check.
        val failing = update("0.2.0", "00".repeat(32))
        val failed = eventsOf(failing, events, "update_failed")
        // The types are sorted and update_downloading is removed, because that step may be
        // skipped.
        assertEquals(listOf("update_acknowledged", "update_failed"), failed.mapNotNull { it.text("type") }.sorted() - "update_downloading")
        assertTrue(failed.single { it.text("type") == "update_failed" }.text("error")!!.startsWith("Checksum mismatch"))
        // A failed checksum must never open an installer session.
        assertTrue(player.context.packageManager.packageInstaller.allSessions.isEmpty())
        // The playlist change triggers a heartbeat, which must carry the failed update status and
        // its version.
        player.send("PLAYLIST", """{"id":"pl-1","blocks":[{"name":"b","position":0,"items":[{"contentType":"URL","url":"https://example.com/","duration":60}]}]}""")
        await("an item change heartbeat with the update status", beats) { all ->
            all.any { it.text("updateStatus") == "failed" && it.text("availableVersion") == "0.2.0" }
        }

        // Version 0.1.0 with an empty checksum is expected to get only an acknowledgement.
        val older = update("0.1.0", "")
        eventsOf(older, events, "update_acknowledged")
        // A correct 0.2.0 update still completes after the failed one.
        eventsOf(update("0.2.0", sha256(apk)), events, "update_completed")
        // Even after a later command has completed, the older command still has no events beyond
        // its acknowledgement.
        assertEquals(listOf("update_acknowledged"), eventsOf(older, events, "update_acknowledged").map { it.text("type") })
        // The failed command's events are unchanged, so later commands add nothing under its id.
        assertEquals(failed, eventsOf(failing, events, "update_failed"))
    }

    private companion object {
        /** A 1x1 PNG. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
    }
}
