package com.velsavan.vision.client.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A new pairing code; [expiresAt] is an ISO-8601 instant, parsed by [PairingManager].
 */
@Serializable
data class PairingCodeResponse(
    val code: String,
    @SerialName("expires_at") val expiresAt: String,
)
