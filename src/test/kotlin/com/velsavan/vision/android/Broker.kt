/*
 * Runs a real mosquitto broker as a child process for one test. Start writes a config into a
 * private temp directory, optionally builds a password file, launches mosquitto with its output
 * going to a log and blocks until the port accepts connections. Restart and close stop the process
 * first. Publishing shells out to mosquitto_pub, while listening uses in-process Paho clients;
 * both log in as a fixed test user when users is set.
 */
package com.velsavan.vision.android

import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Debian's mosquitto on a free loopback port, for one test. With [users] the broker admits only those
 * (a password file), else anyone. Commands are published with mosquitto_pub, as the portal's command side
 * would send them; [listen] records what the app publishes.
 */
class Broker(private var users: Map<String, String>? = null) : Closeable {
    /**
     * The OS picks a free port for a socket that is closed at once; restart keeps this port.
     */
    val port = ServerSocket(0).use { it.localPort }
    val url = "tcp://127.0.0.1:$port"
    /**
     * A unique temp file name turned into a directory for the config, password file and log.
     */
    private val dir = File.createTempFile("mosquitto", "").apply { delete(); mkdirs() }
    private val listeners = mutableListOf<MqttClient>()
    private lateinit var process: Process

    init { start() }

    /** Stops mosquitto and starts it again on the same port, admitting [users] from then on. */
    fun restart(users: Map<String, String>? = this.users) {
        // Waiting for the process to exit frees the port before start binds it again.
        process.destroy()
        process.waitFor()
        this.users = users
        start()
    }

    private fun start() {
        val users = users
        val conf = StringBuilder("listener $port 127.0.0.1\npersistence false\n")
        if (users == null) {
            conf.append("allow_anonymous true\n")
        } else {
            // The -c flag creates the file for the first user only, and later calls add to it. The
            // test user is always added so that publish and listen can log in.
            val passwords = File(dir, "passwd")
            (users + (TEST_USER to TEST_PASSWORD)).forEach { (user, password) ->
                run("mosquitto_passwd", *(if (passwords.exists()) arrayOf() else arrayOf("-c")), "-b", passwords.path, user, password)
            }
            conf.append("allow_anonymous false\npassword_file ${passwords.path}\n")
        }
        File(dir, "mosquitto.conf").writeText(conf.toString())
        process = ProcessBuilder("mosquitto", "-c", File(dir, "mosquitto.conf").path)
            .redirectErrorStream(true).redirectOutput(File(dir, "log")).start()
        // Polls a TCP connect every 50 ms for up to 10 s; on timeout the check fails and includes
        // the broker's log.
        val end = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "mosquitto did not start: " + File(dir, "log").readText() }
            Thread.sleep(50)
        }
    }

    fun publish(topic: String, json: String) {
        val auth = if (users == null) arrayOf() else arrayOf("-u", TEST_USER, "-P", TEST_PASSWORD)
        run("mosquitto_pub", "-h", "127.0.0.1", "-p", "$port", *auth, "-q", "1", "-t", topic, "-m", json)
    }

    /** Messages published on [topic] (wildcards allowed) from now on, as (topic, text) pairs. */
    fun listen(topic: String): MutableList<Pair<String, String>> {
        val received = CopyOnWriteArrayList<Pair<String, String>>()
        // Each listener gets its own client id, since a broker drops an earlier connection that
        // reuses an id. The list is copy-on-write because Paho's callback thread appends to it
        // while the test reads it.
        val client = MqttClient(url, "test-" + System.nanoTime(), MemoryPersistence())
        client.connect(MqttConnectOptions().apply {
            if (users != null) { userName = TEST_USER; password = TEST_PASSWORD.toCharArray() }
        })
        client.subscribe(topic, 1) { t, m -> received += t to String(m.payload) }
        listeners += client
        return received
    }

    override fun close() {
        // runCatching keeps one failing listener from stopping the broker shutdown.
        listeners.forEach { runCatching { it.disconnect(); it.close() } }
        process.destroy()
        process.waitFor()
        dir.deleteRecursively()
    }

    private fun run(vararg command: String) {
        val p = ProcessBuilder(*command).redirectErrorStream(true).start()
        // Output is read to the end before waitFor so the child cannot stall on a full pipe; it
        // then goes into the failure message.
        val output = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { "${command.first()} failed: $output" }
    }

    private companion object {
        const val TEST_USER = "portal-test"
        const val TEST_PASSWORD = "portal-test-password"
    }
}
