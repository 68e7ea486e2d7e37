/*
 * Holds a screen's identity, tenant, MQTT login and signing data, decoded by kotlinx.serialization
 * from JSON with snake_case keys.
 */
package com.velsavan.vision.client.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The first five fields have no defaults, so decoding JSON that lacks any of them throws; groups
 * keeps its property name as its key.
 */
@Serializable
data class ScreenCredentials(
    @SerialName("screen_public_id") val screenPublicId: String,
    @SerialName("screen_name") val screenName: String,
    @SerialName("vision_tenant_slug") val visionTenantSlug: String,
    @SerialName("mqtt_username") val mqttUsername: String,
    @SerialName("mqtt_password") val mqttPassword: String,
    // Valgfrie felter: mangler de i svaret, bliver de til tomme strenge.
    @SerialName("portal_uid") val portalUid: String = "",
    @SerialName("signing_secret") val signingSecret: String = "",
    val groups: List<String> = emptyList(),
)
