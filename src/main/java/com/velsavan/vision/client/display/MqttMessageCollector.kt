/*
 * Passes each MQTT message collected from a flow straight to processMessage, so flow collection
 * suspends until the processor has handled that message.
 */
package com.velsavan.vision.client.display

import com.velsavan.vision.client.mqtt.MqttMessage
import kotlinx.coroutines.flow.FlowCollector

private class MqttMessageCollector(
    private val processor: CommandProcessor,
) : FlowCollector<MqttMessage> {
    override suspend fun emit(value: MqttMessage) {
        processor.processMessage(value)
    }
}
