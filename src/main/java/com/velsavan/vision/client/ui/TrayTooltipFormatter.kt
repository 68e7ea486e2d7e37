/*
 * Builds the tray tooltip text from the connection state and a playback status string. Only
 * Connected includes playbackStatus; every other state returns a fixed message straight from
 * inside the when.
 */
package com.velsavan.vision.client.ui

import com.velsavan.vision.client.mqtt.ConnectionState

object TrayTooltipFormatter {

    fun formatTooltip(connectionState: ConnectionState, playbackStatus: String): String {
        val status = when (connectionState) {
            is ConnectionState.Connected -> "Connected"
            is ConnectionState.Connecting -> return "Zen Vision - Connecting..."
            is ConnectionState.Disconnected -> return "Zen Vision - Disconnected"
            is ConnectionState.AuthenticationFailed -> return "Zen Vision - Auth Failed"
            is ConnectionState.Unpaired -> return "Zen Vision - Not Paired"
        }
        return "Zen Vision - $status - $playbackStatus"
    }
}
