package com.velsavan.vision.client.mqtt

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** MQTT connection shared by the heartbeat, command and config services. */
interface MqttClient {
    val state: StateFlow<ConnectionState>
    val messages: SharedFlow<MqttMessage>

    /** Emits once the consecutive authentication failures reach the client's threshold. */
    val authFailureEvent: SharedFlow<Unit>

    suspend fun connect()
    suspend fun disconnect()
    suspend fun publish(topic: String, payload: ByteArray, qos: Int = 0)
    suspend fun subscribe(topic: String, qos: Int = 1)
    suspend fun unsubscribe(topic: String)
    fun resetAuthFailures()
}

/** Connection states of an [MqttClient]. */
sealed class ConnectionState {
    data object Connecting : ConnectionState()
    data object Connected : ConnectionState()
    data object Disconnected : ConnectionState()
    data object AuthenticationFailed : ConnectionState()
    data object Unpaired : ConnectionState()
}

/** A message received on [topic]. */
class MqttMessage(val topic: String, val payload: ByteArray)

/** Broker address, login and the screen identity the topics are built from. */
data class MqttClientConfig(
    val brokerUrl: String,
    val username: String,
    val password: String,
    val clientId: String,
    val tenant: String,
    val screenId: String,
    val portalUid: String,
)

/** Capped exponential backoff between reconnect attempts: 1 s, 2 s, 4 s ... up to 60 s. */
object ReconnectStrategy {
    private const val BASE_DELAY_MS = 1_000L
    private const val MAX_DELAY_MS = 60_000L

    /**
     * Attempt 1 gives 1 s, 2 gives 2 s, 7 gives 64 s capped to 60 s. Attempts of 1 or less give 1
     * s, and clamping the shift to 6 keeps large counts from overflowing.
     */
    fun delayForAttempt(attempt: Int): Long =
        (BASE_DELAY_MS shl (attempt - 1).coerceIn(0, 6)).coerceAtMost(MAX_DELAY_MS)
}

/**
 * The returned client is backed by Paho.
 */
fun createMqttClient(config: MqttClientConfig): MqttClient = PahoMqttClient(config)
