package com.velsavan.vision.android.ui

/**
 * Triggers an event heartbeat on every emitted playback control state.
 */
internal class PlaybackStateCollector(
    private val services: PlayerServices,
) : kotlinx.coroutines.flow.FlowCollector<com.velsavan.vision.client.display.PlaybackControlState> {
    /**
     * The state value is ignored; every emission, even a repeated identical state, publishes one
     * PLAYBACK_STATE heartbeat.
     */
    override suspend fun emit(state: com.velsavan.vision.client.display.PlaybackControlState) {
        services.heartbeatService.publishEventHeartbeat(
            com.velsavan.vision.core.model.HeartbeatTrigger.PLAYBACK_STATE
        )
    }
}
