/*
 * Turns config messages on one screen's MQTT topic into group-subscription updates. start launches
 * one coroutine in the caller's scope that collects the client's message flow, keeping only
 * messages on that topic. Once that collector is registered, a child coroutine subscribes the
 * topic each time the connection state reports Connected. Each payload is decoded into
 * MqttScreenConfig and its groupId is handed to GroupSubscriptionUpdater, while bad payloads are
 * logged and dropped. stop cancels the coroutine, which also ends the child, and clears the stored
 * tenant and screen id.
 */
package com.velsavan.vision.client.config

import com.velsavan.vision.client.mqtt.ConnectionState
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.core.mqtt.Topics
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Listens on one screen's config topic and forwards each decoded group id to the updater; start
 * and stop bracket the listening, and the topic is subscribed on each connect in between.
 */
class ConfigManager(
    private val mqttClient: MqttClient,
    private val groupSubscriptionUpdater: GroupSubscriptionUpdater,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    private var currentTenant: String? = null
    private var currentScreenId: String? = null
    private var configJob: Job? = null

    fun start(tenant: String, screenId: String, scope: CoroutineScope) {
        currentTenant = tenant
        currentScreenId = screenId

        val configTopic = Topics.screenConfig(tenant, screenId)

        // The job is kept so stop can cancel it, and the state watcher launched below is its
        // child, so it goes too.
        configJob = scope.launch {
            mqttClient.messages
                .onSubscription {
                    // Subscribed again on each connect: with a clean session the broker forgets it.
                    launch {
                        mqttClient.state.filter { it == ConnectionState.Connected }.collect {
                            mqttClient.subscribe(configTopic)
                            logger.info { "Subscribed to config topic: $configTopic" }
                        }
                    }
                }
                .filter { it.topic == configTopic }
                .collect { msg ->
                    handleConfigMessage(msg.payload)
                }
        }
    }

    // Safe to call before start: every step tolerates a null job.
    fun stop() {
        configJob?.cancel()
        configJob = null
        currentTenant = null
        currentScreenId = null
    }

    // Unknown keys are ignored by the default Json, and a null groupId is passed on unchanged.
    private suspend fun handleConfigMessage(payload: ByteArray) {
        try {
            val config = json.decodeFromString(
                MqttScreenConfig.serializer(),
                payload.decodeToString(),
            )
            logger.info { "Received config update: groupId=${config.groupId}" }
            groupSubscriptionUpdater.updateGroupSubscription(config.groupId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Updater failures also land here, and collection continues with the next message.
            logger.warn(e) { "Failed to parse config message" }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
