/*
 * Decodes the pairing-status JSON; snake_case keys map through SerialName, and every field except
 * registered defaults to null when absent.
 */
package com.velsavan.vision.client.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairingStatusResponse(
    val registered: Boolean,
    @SerialName("encrypted_credentials") val encryptedCredentials: String? = null,
    val iv: String? = null,
    @SerialName("screen_name") val screenName: String? = null,
)
