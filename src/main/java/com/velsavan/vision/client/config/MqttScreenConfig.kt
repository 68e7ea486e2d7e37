/*
 * Serializable screen settings: an integer v plus a groupId that may be omitted and defaults to
 * null.
 */
package com.velsavan.vision.client.config

import kotlinx.serialization.Serializable

@Serializable
data class MqttScreenConfig(
    val v: Int,
    val groupId: String? = null,
)
