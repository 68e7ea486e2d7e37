/*
 * Sends a playback-state event heartbeat for every playback control state a flow emits; the state
 * itself is never read, so identical repeated states each send one.
 */
package com.velsavan.vision.android.ui

import com.velsavan.vision.client.display.PlaybackControlState
import com.velsavan.vision.core.model.HeartbeatTrigger
import kotlinx.coroutines.flow.FlowCollector

/**
 * Triggers an event heartbeat on every emitted playback control state.
 */
internal class PlaybackStateCollector(
    private val services: PlayerServices,
) : FlowCollector<PlaybackControlState> {
    override suspend fun emit(state: PlaybackControlState) {
        services.heartbeatService.publishEventHeartbeat(
            HeartbeatTrigger.PLAYBACK_STATE
        )
    }
}
