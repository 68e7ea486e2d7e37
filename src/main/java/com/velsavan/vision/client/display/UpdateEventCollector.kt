/*
 * Maps update progress states to named events. Each event is published with the command id and
 * version fixed at construction, plus the state's error message.
 */
package com.velsavan.vision.client.display

import com.velsavan.vision.client.update.UpdateState
import com.velsavan.vision.core.model.UpdateStatus
import kotlinx.coroutines.flow.FlowCollector

internal class UpdateEventCollector(
    private val processor: CommandProcessor,
    private val commandId: String,
    private val version: String,
) : FlowCollector<UpdateState> {
    override suspend fun emit(value: UpdateState) {
        // For example, DOWNLOADED maps to update_downloaded. Any status other than the four listed
        // returns early, so no event is published for it.
        val eventType = when (value.status) {
            UpdateStatus.DOWNLOADING -> "update_downloading"
            UpdateStatus.DOWNLOADED -> "update_downloaded"
            UpdateStatus.INSTALLING -> "update_installing"
            UpdateStatus.FAILED -> "update_failed"
            else -> return
        }
        // errorMessage is passed for every mapped status, not only FAILED.
        processor.publishUpdateEvent(commandId, eventType, version, value.errorMessage)
    }
}
