package com.velsavan.vision.android.ui

import androidx.compose.runtime.DisposableEffectResult
import com.velsavan.vision.core.model.HeartbeatTrigger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/**
 * Publishes a shutdown heartbeat, disconnects MQTT, stops all services, and
 * saves the content index when the player screen leaves composition.
 */
internal class ServicesDisposer(
    private val services: PlayerServices,
    private val scope: CoroutineScope,
) : DisposableEffectResult {
    override fun dispose() {
        // Blocks the disposing thread until the shutdown heartbeat and disconnect finish, so both
        // run before services stop.
        runBlocking {
            // Each step has its own catch so a failed heartbeat still lets the disconnect run.
            try {
                services.heartbeatService.publishEventHeartbeat(
                    HeartbeatTrigger.SHUTDOWN
                )
            } catch (_: Exception) { /* best-effort on shutdown */ }

            try {
                services.mqttClient.disconnect()
            } catch (_: Exception) { /* best-effort on shutdown */ }
        }
        services.stop()
        // Saved before dispose returns: the composable's scope is cancelled right after this, so
        // a save launched in it would never run.
        runBlocking { services.contentCache.saveIndex() }
    }
}
