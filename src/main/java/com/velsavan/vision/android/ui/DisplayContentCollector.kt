package com.velsavan.vision.android.ui

/**
 * Triggers an event heartbeat whenever a non-null display item is emitted.
 */
internal class DisplayContentCollector(
    private val services: PlayerServices,
) : kotlinx.coroutines.flow.FlowCollector<com.velsavan.vision.core.model.DisplayContent?> {
    override suspend fun emit(content: com.velsavan.vision.core.model.DisplayContent?) {
        // Null emissions are skipped, so clearing the displayed item never publishes an
        // ITEM_CHANGE heartbeat.
        if (content != null) {
            services.heartbeatService.publishEventHeartbeat(
                com.velsavan.vision.core.model.HeartbeatTrigger.ITEM_CHANGE
            )
        }
    }
}
