/*
 * Serializable command with a type, optional JSON payload and signature, and an expiry check.
 */
package com.velsavan.vision.core.model

import kotlin.time.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Command(
    val id: String,
    val type: CommandType,
    val timestamp: Long,
    val expires: Long? = null,
    val payload: JsonObject? = null,
    val signature: String? = null,
) {
    fun isExpired(): Boolean {
        // A null expiry means the command never expires.
        val expiresAt = expires ?: return false
        // Expired only strictly after expires, compared in epoch milliseconds.
        return Clock.System.now().toEpochMilliseconds() > expiresAt
    }
}
