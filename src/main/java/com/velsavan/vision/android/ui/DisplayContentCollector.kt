/*
 * Sends an item-change event heartbeat through the player services for each non-null display
 * content a flow emits; a null emission sends nothing.
 */
package com.velsavan.vision.android.ui

import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.HeartbeatTrigger
import kotlinx.coroutines.flow.FlowCollector

/**
 * Triggers an event heartbeat whenever a non-null display item is emitted.
 */
internal class DisplayContentCollector(
    private val services: PlayerServices,
) : FlowCollector<DisplayContent?> {
    override suspend fun emit(content: DisplayContent?) {
        if (content != null) {
            services.heartbeatService.publishEventHeartbeat(
                HeartbeatTrigger.ITEM_CHANGE
            )
        }
    }
}
