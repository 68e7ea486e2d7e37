package com.velsavan.vision.client.pairing

import kotlinx.serialization.Serializable

/**
 * Credentials stored for a paired screen. [portalUid], [signingSecret] and
 * [groups] are optional when deserializing and default to empty values.
 */
@Serializable
data class StoredCredentials(
    val screenPublicId: String,
    val screenName: String,
    val visionTenantSlug: String,
    val mqttUsername: String,
    val mqttPassword: String,
    val portalUid: String = "",
    val signingSecret: String = "",
    val groups: List<String> = emptyList(),
    val deviceFingerprint: String,
    val pairedAt: Long
)
