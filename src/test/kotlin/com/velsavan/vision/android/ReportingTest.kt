package com.velsavan.vision.android

import android.content.pm.ActivityInfo
import android.database.sqlite.SQLiteDatabase
import com.velsavan.vision.client.mqtt.MqttClientConfig
import com.velsavan.vision.client.mqtt.createMqttClient
import com.velsavan.vision.client.pairing.CredentialStorage
import com.velsavan.vision.client.pairing.FingerprintStorage
import com.velsavan.vision.client.pairing.StoredCredentials
import com.velsavan.vision.client.playback.PlaybackEventStore
import com.velsavan.vision.core.model.Heartbeat
import com.velsavan.vision.core.model.HeartbeatTrigger
import com.velsavan.vision.core.model.PlaybackEventBatch
import com.velsavan.vision.core.model.PlaybackState
import com.velsavan.vision.core.model.ScreenStatus
import com.velsavan.vision.core.mqtt.Topics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** What the screen reports (heartbeats, playback events, events) and how it follows config and revocation. */
@RunWith(RobolectricTestRunner::class)
class ReportingTest {
    private val json = Json { ignoreUnknownKeys = true }
    private fun page(name: String, id: Int) =
        """{"databaseId":$id,"assetId":"asset-$id","contentType":"URL","url":"https://$name.example/","duration":2}"""
    private fun Player.playlist(vararg items: String, loop: Boolean = true) =
        send("PLAYLIST", """{"id":"pl-9","version":4,"loop":$loop,"blocks":[{"name":"b","position":0,"items":[${items.joinToString(",")}]}]}""")
    private fun Player.system(action: String, extra: String = "", topic: String = Topics.command("acme", "scr-1")) =
        send("SYSTEM", """{"action":"$action"$extra}""", topic)
    private fun Player.moveTo(group: String) {
        broker.publish(Topics.screenConfig("acme", "scr-1"), """{"v":1,"groupId":"$group"}""")
        settle()
    }
    private fun beats(messages: List<Pair<String, String>>) = messages.map { json.decodeFromString(Heartbeat.serializer(), it.second) }
    private fun events(messages: List<Pair<String, String>>, type: String) =
        messages.map { json.parseToJsonElement(it.second).jsonObject }.filter { it["type"]?.jsonPrimitive?.content == type }

    @Test
    fun heartbeatsOnConnectEvery30SecondsOnChangesAndOfflineWithQos1WhenThePlayerLeaves() = Player().use { p ->
        val messages = p.listen("heartbeat")
        val qos = CopyOnWriteArrayList<Int>()
        val listener = MqttClient(p.broker.url, "qos-" + System.nanoTime(), MemoryPersistence())
        listener.connect()
        listener.subscribe(Topics.heartbeat("acme", "scr-1"), 2) { _, m -> qos += m.qos }
        p.start()
        val first = beats(messages).single()
        assertEquals("scr-1", first.screenId)
        assertEquals("portal-1", first.portalUid)
        assertEquals(ScreenStatus.ONLINE, first.status)
        assertEquals(HeartbeatTrigger.PERIODIC, first.trigger)
        assertEquals(PlaybackState.STOPPED, first.playbackState)
        assertEquals(2L shl 30, first.cache!!.maxSizeBytes)
        assertTrue(first.appUptimeSeconds!! >= 0 && first.deviceUptimeSeconds!! >= 0)
        assertTrue(first.performance!!.jvmHeapUsedBytes > 0)
        assertNull(first.currentPlaylistId)

        // The periodic wait runs on Compose's dispatcher, whose delays are real time (kotlinx's DefaultExecutor).
        p.screen.waitUntil("a periodic heartbeat after 30 s", 40_000) { messages.size == 2 }
        assertEquals(30_000.0, (beats(messages)[1].timestamp - first.timestamp).toDouble(), 1_500.0)

        p.playlist(page("a", 7), page("b", 8))
        fun playing() = beats(messages).firstOrNull { it.trigger == HeartbeatTrigger.PLAYBACK_STATE && it.playbackState == PlaybackState.PLAYING }
        p.screen.waitUntil("item and playback state heartbeats") { playing() != null && beats(messages).any { it.trigger == HeartbeatTrigger.ITEM_CHANGE } }
        val item = beats(messages).first { it.trigger == HeartbeatTrigger.ITEM_CHANGE }
        assertEquals("pl-9" to 4, item.currentPlaylistId to item.currentPlaylistVersion)
        assertEquals(7, playing()!!.currentPlaylistItemId)

        p.send("UNPAIR", "{}")
        p.screen.waitUntil("the shutdown heartbeat") { beats(messages).last().trigger == HeartbeatTrigger.SHUTDOWN }
        assertEquals(ScreenStatus.OFFLINE, beats(messages).last().status)
        p.screen.waitUntil("its QoS") { qos.size == messages.size }
        assertEquals(1, qos.last())
        assertTrue(qos.dropLast(1).all { it == 0 })
        listener.disconnect()
        listener.close()
    }

    @Test
    fun eventHeartbeatsPastTheBucketsCapacityAreDropped() = Player().use { p ->
        val messages = p.listen("heartbeat")
        p.start()
        p.playlist(page("a", 1), page("b", 2))
        repeat(3) {
            p.system("pause")
            p.settle(300)
            p.system("resume")
            p.settle(300)
        }
        p.settle(1_000)
        val events = beats(messages).filter { it.trigger != HeartbeatTrigger.PERIODIC }
        assertEquals(events.map { it.trigger }.toString(), 3, events.size)
    }

    @Test
    fun playedItemsAreStoredAndPublishedOnConnectAndLeaveTheStoreWhileStaleOnesAreDropped() = Player().use { p ->
        val store = PlaybackEventStore(p.context)
        val old = System.currentTimeMillis() - 8L * 24 * 3600 * 1000
        store.count()
        SQLiteDatabase.openDatabase(p.context.getDatabasePath("playback_events.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL(
                "INSERT INTO pending_playback_events (content_type, url, started_at, created_at) VALUES (?, ?, ?, ?)",
                arrayOf<Any>("url", "https://stale.example/", old, old),
            )
        }
        val batches = p.listen("playback")
        p.start()
        assertEquals(0, store.count())

        p.playlist(page("a", 7), page("b", 8), loop = false)
        p.screen.waitUntil("the first item stored") { store.count() == 1 }
        val stored = store.getAll().single().event
        assertEquals(listOf("asset-7", 7, "url", "https://a.example/", 2), listOf(stored.assetId, stored.playlistItemId, stored.contentType, stored.url, stored.durationSeconds))
        assertTrue(batches.isEmpty())

        p.screen.close()
        assertEquals(2, store.count())
        p.screen = Screen.start()
        p.screen.waitUntil("a batch on connect") { batches.isNotEmpty() }
        val batch = json.decodeFromString(PlaybackEventBatch.serializer(), batches.single().second)
        assertEquals("portal-1", batch.portalUid)
        assertEquals(listOf("https://a.example/", "https://b.example/"), batch.events.map { it.url })
        p.screen.waitUntil("the published events gone from the store") { store.count() == 0 }
    }

    @Test
    fun aGroupIdOnTheConfigTopicMovesTheGroupCommandSubscription() = Player().use { p ->
        p.start()
        val published = p.listen("event")
        fun mode(mode: String, group: String) = p.system("set_display_mode", ""","display_mode":"$mode"""", Topics.groupCommand("acme", group))
        p.moveTo("g1")
        mode("PORTRAIT", "g1")
        p.screen.waitUntil("the group's command taken") { events(published, "display_mode_changed").size == 1 }
        p.moveTo("g2")
        mode("LANDSCAPE", "g1")
        mode("PORTRAIT", "g2")
        p.screen.waitUntil("the new group's command taken") { events(published, "display_mode_changed").size >= 2 }
        p.settle()
        assertEquals(listOf("portrait", "portrait"), events(published, "display_mode_changed").map { it["display_mode"]!!.jsonPrimitive.content })
    }

    @Test
    fun afterTheBrokerRestartsTheScreenTakesCommandsAndConfigAgain() = Player().use { p ->
        p.start()
        fun turns(mode: String, topic: String) {
            p.system("set_display_mode", ""","display_mode":"$mode"""", topic)
            val orientation = if (mode == "PORTRAIT") ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            p.screen.waitUntil("$mode from $topic") { p.screen.activity.requestedOrientation == orientation }
        }
        p.moveTo("g1")
        p.broker.restart()
        p.screen.waitUntil("the connection lost") { "Connected" !in p.screen.texts() }
        p.screen.waitForText("Connected")
        p.settle()
        turns("PORTRAIT", Topics.command("acme", "scr-1"))
        turns("LANDSCAPE", Topics.groupCommand("acme", "g1"))
        p.moveTo("g2")
        turns("PORTRAIT", Topics.groupCommand("acme", "g2"))
    }

    @Test
    fun messagesReachTheAppInTheOrderTheBrokerSentThem() = Broker().use { broker ->
        val client = createMqttClient(MqttClientConfig(broker.url, "u", "p", "order-test", "acme", "scr-1", "portal-1"))
        val received = CopyOnWriteArrayList<Int>()
        runBlocking {
            val collecting = launch(Dispatchers.Default) { client.messages.collect { received += it.payload.decodeToString().toInt() } }
            client.connect()
            client.subscribe("order", 0)
            val sender = MqttClient(broker.url, "sender-" + System.nanoTime(), MemoryPersistence()).apply { connect() }
            repeat(300) { sender.publish("order", "$it".toByteArray(), 0, false) }
            withTimeout(20_000) { while (299 !in received) delay(50) }
            delay(500)
            sender.disconnect()
            client.disconnect()
            collecting.cancel()
        }
        assertEquals("out of order", emptyList<Pair<Int, Int>>(), received.zipWithNext().filter { (a, b) -> a > b })
    }

    @Test
    fun setDisplayModeTurnsTheActivityAndPublishesTheChange() = Player().use { p ->
        p.start()
        val published = p.listen("event")
        p.system("set_display_mode", ""","display_mode":"PORTRAIT"""")
        p.screen.waitUntil("portrait") { p.screen.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }
        p.system("set_display_mode", ""","display_mode":"LANDSCAPE"""")
        p.screen.waitUntil("landscape") { p.screen.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE }
        p.screen.waitUntil("two events") { events(published, "display_mode_changed").size == 2 }
        val last = events(published, "display_mode_changed").last()
        assertEquals(listOf("landscape", "portal-1"), listOf(last["display_mode"], last["portalUid"]).map { it!!.jsonPrimitive.content })
    }

    /** A screen paired through the stand-in whose credentials the broker refuses; [revoked] before it starts. */
    private fun refusedScreen(revoked: Boolean, check: (Player) -> Unit) = Player(Broker(users = emptyMap())).use { p ->
        fun String.field(key: String) = Regex("\"$key\":\"([^\"]*)\"").find(this)!!.groupValues[1]
        val fingerprint = FingerprintStorage(p.context).getOrCreateFingerprint()
        val code = post("${p.portalUrl}/control/api/vision/pairing/code", """{"device_fingerprint":"$fingerprint"}""").second.field("code")
        val claim = post("${p.portalUrl}/admin/claim", """{"code":"$code","screen_name":"Hall","tenant":"acme"}""").second
        val id = claim.field("screen_id")
        if (revoked) post("${p.portalUrl}/admin/revoke", """{"screen_id":"$id"}""")
        CredentialStorage(p.context).save(
            StoredCredentials(id, "Hall", "acme", claim.field("mqtt_username"), claim.field("mqtt_password"), claim.field("portal_uid"),
                deviceFingerprint = fingerprint, pairedAt = 1L),
        )
        pointAt(p.portalUrl, p.broker.url)
        p.screen = Screen.start()
        check(p)
    }

    @Test
    fun aRevokedScreenGoesBackToPairingWithItsCredentialsCleared() = refusedScreen(revoked = true) { p ->
        p.screen.waitUntil("a pairing code") { p.screen.texts().any { it.matches(Regex("[A-Z0-9]{6}")) } }
        assertFalse(CredentialStorage(p.context).isPaired())
    }

    @Test
    fun aScreenStillRegisteredStaysPaired() = refusedScreen(revoked = false) { p ->
        p.screen.waitForText("Authentication failed, checking status...")
        p.settle(5_000)
        val credentials = CredentialStorage(p.context).load()!!
        p.broker.restart(mapOf(credentials.mqttUsername to credentials.mqttPassword))
        p.screen.waitForText("Connected", 60_000)
    }
}
