/*
 * Models the app's three top-level screens: Pairing starts in its Idle state, and Playing carries
 * stored credentials with a connection that starts at Connecting.
 */
package com.velsavan.vision.android

import com.velsavan.vision.client.pairing.PairingState
import com.velsavan.vision.client.pairing.StoredCredentials

/** Top-level app state. */
sealed class AppState {
    data object Loading : AppState()
    data class Pairing(val pairingState: PairingState = PairingState.Idle) : AppState()
    data class Playing(
        val credentials: StoredCredentials,
        val connectionState: ConnectionState = ConnectionState.Connecting,
    ) : AppState()
}
