package com.velsavan.vision.android.ui

/**
 * Maps MQTT connection state changes onto [connectionState].
 */
internal class ConnectionStateCollector(
    private val connectionState: androidx.compose.runtime.MutableState<com.velsavan.vision.android.ConnectionState>,
) : kotlinx.coroutines.flow.FlowCollector<com.velsavan.vision.client.mqtt.ConnectionState> {
    override suspend fun emit(mqttState: com.velsavan.vision.client.mqtt.ConnectionState) {
        // The when has no else branch, so a new MQTT state subtype will not compile until mapped
        // here. Unpaired and AuthenticationFailed both collapse to AuthFailed, so the UI cannot
        // tell them apart.
        connectionState.value =
            when (mqttState) {
                is com.velsavan.vision.client.mqtt.ConnectionState.Connecting -> com.velsavan.vision.android.ConnectionState.Connecting
                is com.velsavan.vision.client.mqtt.ConnectionState.Connected -> com.velsavan.vision.android.ConnectionState.Connected
                is com.velsavan.vision.client.mqtt.ConnectionState.Disconnected -> com.velsavan.vision.android.ConnectionState.Disconnected("Connection lost")
                is com.velsavan.vision.client.mqtt.ConnectionState.AuthenticationFailed -> com.velsavan.vision.android.ConnectionState.AuthFailed
                is com.velsavan.vision.client.mqtt.ConnectionState.Unpaired -> com.velsavan.vision.android.ConnectionState.AuthFailed
            }
    }
}
