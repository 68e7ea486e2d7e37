/*
 * Lists the connection outcomes; only Disconnected carries data, a reason string, while the other
 * three are singletons.
 */
package com.velsavan.vision.android

/** Connection state */
sealed class ConnectionState {
    data object Connecting : ConnectionState()
    data object Connected : ConnectionState()
    data class Disconnected(val reason: String) : ConnectionState()
    data object AuthFailed : ConnectionState()
}
