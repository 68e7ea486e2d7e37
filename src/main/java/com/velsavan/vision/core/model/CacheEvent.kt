/*
 * Serializable cache event record whose payload is kept as raw JSON of any shape.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CacheEvent(
    val type: String,
    val commandId: String,
    val timestamp: Long,
    val payload: JsonElement
)
