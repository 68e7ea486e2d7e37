/*
 * Closed set of pairing stages; because the class is sealed, a when over PairingState can cover
 * every case without an else branch.
 */
package com.velsavan.vision.client.pairing

import kotlin.time.Instant

sealed class PairingState {
    data object Idle : PairingState()
    data object RequestingCode : PairingState()
    /**
     * The code is shown together with the moment it expires.
     */
    data class DisplayingCode(val code: String, val expiresAt: Instant) : PairingState()
    data object WaitingForPairing : PairingState()
    data class PairingComplete(val screenName: String, val credentials: ScreenCredentials) : PairingState()
    data class Error(val message: String) : PairingState()
}
