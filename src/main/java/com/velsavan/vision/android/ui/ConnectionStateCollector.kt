/*
 * Translates each MQTT connection state into the app's own ConnectionState and writes it into a
 * Compose MutableState, so composables reading that state recompose on every emission.
 */
package com.velsavan.vision.android.ui

import androidx.compose.runtime.MutableState
import com.velsavan.vision.android.ConnectionState
import com.velsavan.vision.client.mqtt.ConnectionState as MqttConnectionState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps MQTT connection state changes onto [connectionState].
 */
internal class ConnectionStateCollector(
    private val connectionState: MutableState<ConnectionState>,
) : FlowCollector<MqttConnectionState> {
    override suspend fun emit(mqttState: MqttConnectionState) {
        // AuthenticationFailed and Unpaired both become AuthFailed, so this state cannot tell them
        // apart; Disconnected always carries the same fixed reason text.
        connectionState.value =
            when (mqttState) {
                is MqttConnectionState.Connecting -> ConnectionState.Connecting
                is MqttConnectionState.Connected -> ConnectionState.Connected
                is MqttConnectionState.Disconnected -> ConnectionState.Disconnected("Connection lost")
                is MqttConnectionState.AuthenticationFailed -> ConnectionState.AuthFailed
                is MqttConnectionState.Unpaired -> ConnectionState.AuthFailed
            }
    }
}
