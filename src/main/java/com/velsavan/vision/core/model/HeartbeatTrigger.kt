package com.velsavan.vision.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Heartbeat trigger causes — enumerates what caused a status heartbeat to be sent.
 */
@Serializable
public enum class HeartbeatTrigger {
    /**
     * The SerialName strings are the wire values; renaming a constant is safe, but changing a
     * string breaks readers of existing payloads.
     */
    @SerialName("periodic")
    PERIODIC,

    @SerialName("item_change")
    ITEM_CHANGE,

    @SerialName("playback_state")
    PLAYBACK_STATE,

    @SerialName("shutdown")
    SHUTDOWN
}
