/*
 * Wraps a blocking Paho MQTT v3 client in coroutine calls and exposes three flows: connection
 * state, incoming messages, and a signal sent when authentication keeps failing. Paho's callback
 * feeds received messages and connection loss into this class. A lost connection or a failed
 * connect goes to handleConnectionError, which sorts the error, counts consecutive auth-like
 * failures, and then either stops with AuthenticationFailed or starts one backoff reconnect loop.
 * Publish, subscribe and unsubscribe act only while Connected, and they log broker errors instead
 * of throwing them. After AuthenticationFailed nothing reconnects on its own, so a caller has to
 * call connect again.
 */
package com.velsavan.vision.client.mqtt

import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

private val logger = KotlinLogging.logger {}

/**
 * Caller coroutines, Paho's callback thread and the reconnect job all read and write the fields
 * below.
 */
class PahoMqttClient(
    private val config: MqttClientConfig,
) : MqttClient {
    companion object {
        /**
         * A connection that lasted at least this long before dropping counts as stable, and its
         * loss restarts backoff at attempt 1. A shorter one keeps the count climbing: a link
         * reconnected on attempt 4 that drops after 2 seconds resumes at attempt 5.
         */
        private val STABLE_CONNECTION_THRESHOLD = 5.toDuration(DurationUnit.SECONDS)

        /** Auth failure backoff threshold - emit authFailureEvent after this many consecutive auth failures */
        private const val AUTH_FAILURE_THRESHOLD = 3
    }

    /**
     * The loop stops once AuthenticationFailed is set, so only an outside connect call moves on
     * from it.
     */
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val state: StateFlow<ConnectionState> = _state.asStateFlow()

    private val _messages =
        MutableSharedFlow<MqttMessage>(
            extraBufferCapacity = 64,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    override val messages: SharedFlow<MqttMessage> = _messages.asSharedFlow()

    /**
     * There is no replay, so a collector that subscribes after the threshold is reached never sees
     * that event.
     */
    private val _authFailureEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val authFailureEvent: SharedFlow<Unit> = _authFailureEvent.asSharedFlow()

    /**
     * Runs the reconnect loop and event emissions; SupervisorJob keeps one failing child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var reconnectJob: Job? = null
    /**
     * Sets the backoff length. It goes up once when a loop starts and once per failed try, and is
     * reset only when a stable connection is lost.
     */
    private var reconnectAttempt = 0
    private var lastConnectedMark: TimeSource.Monotonic.ValueTimeMark? = null
    /**
     * A successful connect or any non-auth error sets this back to zero.
     */
    private var consecutiveAuthFailures = 0

    /**
     * recreatePahoClient replaces this instance, so always reach the client through this field and
     * never keep another reference to it.
     */
    private var pahoClient: org.eclipse.paho.client.mqttv3.MqttClient = createPahoClient()
    private val connectOptions: MqttConnectOptions =
        MqttConnectOptions().apply {
            userName = config.username
            password = config.password.toCharArray()
            // The loop in this class handles reconnection itself.
            isAutomaticReconnect = false
            // Both values are in seconds: a connect attempt gives up after 10, and a ping is sent
            // after 60 idle.
            connectionTimeout = 10
            keepAliveInterval = 60
            // With a clean session the broker keeps no subscriptions between connections, and
            // nothing here subscribes again after a reconnect.
            isCleanSession = true
        }

    /**
     * Every new instance gets the same callback wiring into this class's state, message flow and
     * reconnect loop.
     */
    private fun createPahoClient(): org.eclipse.paho.client.mqttv3.MqttClient {
        val client =
            org.eclipse.paho.client.mqttv3.MqttClient(
                config.brokerUrl,
                config.clientId,
                MemoryPersistence(),
            )
        client.setCallback(
            object : MqttCallback {
                override fun connectionLost(cause: Throwable?) {
                    logger.warn { "Connection lost: ${cause?.message}" }
                    _state.value = ConnectionState.Disconnected

                    lastConnectedMark?.let {
                        if (it.elapsedNow() >= STABLE_CONNECTION_THRESHOLD) {
                            reconnectAttempt = 0
                        }
                    }
                    // This runs on Paho's thread and returns at once, because the loop runs in
                    // scope.
                    startReconnectLoop()
                }

                override fun messageArrived(
                    topic: String?,
                    message: org.eclipse.paho.client.mqttv3.MqttMessage?,
                ) {
                    if (topic != null && message != null) {
                        // Paho calls this on its own thread, one message after another; tryEmit
                        // keeps that order and never waits: with 64 extra slots and DROP_OLDEST a
                        // slow collector loses the oldest messages rather than stalling delivery.
                        _messages.tryEmit(MqttMessage(topic, message.payload))
                    }
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            },
        )
        return client
    }

    /**
     * Force-recreate the Paho client to clear corrupted internal state.
     */
    private fun recreatePahoClient() {
        try {
            // The close is forced because the old instance is broken; its exceptions are ignored
            // since the instance is dropped anyway.
            pahoClient.close(true)
        } catch (e: Exception) {
            // Ignore close exceptions
        }
        pahoClient = createPahoClient()
        logger.debug { "Recreated MQTT client to clear corrupted state" }
    }

    override suspend fun connect() {
        // While the reconnect loop is connecting, it owns the client: a second connect would race it.
        if (_state.value == ConnectionState.Connected || _state.value == ConnectionState.Connecting) return

        // Setting Connecting before the blocking call makes a second connect made meanwhile return
        // at the guard.
        _state.value = ConnectionState.Connecting

        withContext(Dispatchers.IO) {
            try {
                pahoClient.connect(connectOptions)
                _state.value = ConnectionState.Connected
                consecutiveAuthFailures = 0
                lastConnectedMark = TimeSource.Monotonic.markNow()
                // A loop still sleeping in its backoff delay has left the state at Disconnected;
                // cancelling it stops it from connecting a second time.
                reconnectJob?.cancel()
                logger.info { "Connected to MQTT broker" }
            } catch (e: MqttException) {
                // The caller gets no exception. The state ends as Disconnected with a loop
                // started, or as AuthenticationFailed.
                handleConnectionError(e)
            }
        }
    }

    override suspend fun disconnect() {
        // Cancelling first keeps the loop from reconnecting. A blocking Paho connect that is
        // already running is not interrupted, because coroutine cancellation is cooperative.
        reconnectJob?.cancel()
        withContext(Dispatchers.IO) {
            try {
                if (pahoClient.isConnected) {
                    pahoClient.disconnect()
                }
            } catch (e: MqttException) {
                // Intentional: disconnect errors are non-fatal - connection will be closed anyway
            }
            // Set even when the disconnect threw, because the connection is abandoned either way.
            _state.value = ConnectionState.Disconnected
        }
    }

    override suspend fun publish(
        topic: String,
        payload: ByteArray,
        qos: Int,
    ) {
        // While reconnecting, calls return without sending, and nothing is queued for later.
        if (_state.value != ConnectionState.Connected) return
        withContext(Dispatchers.IO) {
            try {
                pahoClient.publish(topic, payload, qos, false)
            } catch (e: MqttException) {
                logger.warn { "Publish failed: ${e.message}" }
            }
        }
    }

    override suspend fun subscribe(
        topic: String,
        qos: Int,
    ) {
        if (_state.value != ConnectionState.Connected) return
        withContext(Dispatchers.IO) {
            try {
                pahoClient.subscribe(topic, qos)
                logger.debug { "Subscribed to: $topic" }
            } catch (e: MqttException) {
                logger.warn { "Subscribe failed: ${e.message}" }
            }
        }
    }

    override suspend fun unsubscribe(topic: String) {
        if (_state.value != ConnectionState.Connected) return
        withContext(Dispatchers.IO) {
            try {
                pahoClient.unsubscribe(topic)
            } catch (e: MqttException) {
                logger.warn { "Unsubscribe failed: ${e.message}" }
            }
        }
    }

    /**
     * The state is left as it is. Connecting afterwards gives three fresh auth attempts; without
     * this reset, one more auth failure reaches the threshold again.
     */
    override fun resetAuthFailures() {
        consecutiveAuthFailures = 0
        logger.debug { "Auth failure counter reset" }
    }

    /**
     * Both connect and the loop call this; the state it leaves tells the loop whether to keep
     * trying.
     */
    private fun handleConnectionError(e: MqttException) {
        val causeMessage = e.cause?.message?.lowercase() ?: ""

        // Debug: log what we're seeing
        logger.debug {
            "MQTT error: reasonCode=${e.reasonCode}, " +
                "message=${e.message}, " +
                "cause=${e.cause}, " +
                "causeMessage=$causeMessage"
        }

        // Handle "Already connected" as client-side state corruption
        if (causeMessage.contains("already connected")) {
            // Paho still believes it is connected even though the connect failed. Only a new
            // instance clears that, and this case counts toward the same threshold as bad
            // credentials.
            logger.warn {
                "Client state corrupted (Already connected) - recreating client"
            }
            // Recreate Paho client to clear corrupted state
            recreatePahoClient()
            // Treat as auth failure
            consecutiveAuthFailures++
            logger.warn {
                "Treating as auth failure #$consecutiveAuthFailures/$AUTH_FAILURE_THRESHOLD"
            }
            if (consecutiveAuthFailures >= AUTH_FAILURE_THRESHOLD) {
                _state.value = ConnectionState.AuthenticationFailed
                // emit suspends and this method does not, so the event is sent from scope.
                scope.launch { _authFailureEvent.emit(Unit) }
                logger.error { "Auth failure threshold reached - emitting authFailureEvent" }
                return
            }
            // Fall through to retry logic with increasing backoff
        } else if (isAuthenticationFailure(e)) {
            // Example: two auth failures in a row leave the counter at 1, then 2, and each falls
            // through to a retry. The third returns below with AuthenticationFailed.
            consecutiveAuthFailures++
            logger.warn { "Auth failure #$consecutiveAuthFailures/$AUTH_FAILURE_THRESHOLD" }

            if (consecutiveAuthFailures >= AUTH_FAILURE_THRESHOLD) {
                _state.value = ConnectionState.AuthenticationFailed
                scope.launch { _authFailureEvent.emit(Unit) }
                logger.error { "Auth failure threshold reached - emitting authFailureEvent" }
                return
            }
        } else {
            // Reset counter on non-auth error so transient network issues don't accumulate
            consecutiveAuthFailures = 0
            logger.debug { "Network error (not auth) - reset auth failure counter" }
        }

        _state.value = ConnectionState.Disconnected
        // Called from inside the loop, this does nothing because the loop's job is still active,
        // and the loop goes on with its own retry.
        startReconnectLoop()
    }

    /**
     * After a backoff delay, retries connect until it succeeds, the auth threshold is reached, or
     * the job is cancelled.
     */
    private fun startReconnectLoop() {
        // Allows at most one loop; another loss or error while a loop runs simply returns.
        if (reconnectJob?.isActive == true) return

        reconnectJob =
            scope.launch {
                // The first delay uses the raised value, for example attempt 1 after a stable
                // connection was lost.
                reconnectAttempt++

                // Check state before sleeping — if already connected, no delay needed
                if (_state.value == ConnectionState.Connected ||
                    _state.value == ConnectionState.AuthenticationFailed
                ) {
                    // If a connect succeeded or auth gave up before this job ran, there is nothing
                    // left to retry.
                    return@launch
                }
                if (!isActive) {
                    return@launch
                }
                delay(ReconnectStrategy.delayForAttempt(reconnectAttempt))

                while (true) {
                    // While this try runs, connect() callers leave at their Connecting guard.
                    _state.value = ConnectionState.Connecting
                    try {
                        // Ensure any existing connection is cleared before retrying
                        ensureDisconnected()
                        // This goes through the field, so if handleConnectionError recreated the
                        // client on the last try, the new one is used.
                        pahoClient.connect(connectOptions)
                        _state.value = ConnectionState.Connected
                        consecutiveAuthFailures = 0
                        lastConnectedMark = TimeSource.Monotonic.markNow()
                        logger.info { "Reconnected after ${reconnectAttempt} attempts" }
                        break
                    } catch (e: MqttException) {
                        handleConnectionError(e)
                        // The threshold was reached, so the state stays AuthenticationFailed and
                        // the loop ends.
                        if (_state.value == ConnectionState.AuthenticationFailed) {
                            break
                        }
                        reconnectAttempt++
                        if (_state.value == ConnectionState.Connected ||
                            _state.value == ConnectionState.AuthenticationFailed
                        ) {
                            break
                        }
                        if (!isActive) {
                            break
                        }
                        // Cancellation from connect or disconnect ends the loop here, because
                        // delay throws on a cancelled job.
                        delay(ReconnectStrategy.delayForAttempt(reconnectAttempt))
                    }
                }
            }
    }

    /**
     * Before each retry, closes a connection Paho still reports as open, allowing 100 ms to
     * quiesce and 100 ms to disconnect.
     */
    private fun ensureDisconnected() {
        try {
            if (pahoClient.isConnected) {
                // Use forcibly to avoid blocking during client-side state corruption
                pahoClient.disconnectForcibly(100L, 100L)
            }
        } catch (e: Exception) {
            // Best-effort: client-side state corruption may prevent clean disconnect
        }
    }

    /**
     * Checks Paho's reason code first and falls back to the cause's text; a true result feeds the
     * consecutive-failure counter.
     */
    private fun isAuthenticationFailure(e: MqttException): Boolean {
        // MQTT v3 return codes for authentication failures:
        // - 4: RETURN_CODE_BAD_USERNAME_OR_PASSWORD
        // - 5: RETURN_CODE_NOT_AUTHORIZED
        val authReasonCodes = e.reasonCode == MqttException.REASON_CODE_NOT_AUTHORIZED.toInt() ||
            e.reasonCode == MqttException.REASON_CODE_FAILED_AUTHENTICATION.toInt()

        if (authReasonCodes) return true

        val causeMessage = e.cause?.message?.lowercase() ?: ""
        val authPatterns =
            listOf(
                "401",
                "403",
                "unauthorized",
                "authentication",
                "not authorized",
                "bad user name or password",
            )
        // Matches by substring, so a cause message "HTTP 403 Forbidden" lowercases to contain
        // "403" and counts as an auth failure.
        return authPatterns.any { causeMessage.contains(it) }
    }
}
