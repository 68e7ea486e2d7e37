/*
 * Serializable record of one cached URL with its size, type and timestamps.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CacheInventoryItem(
    val url: String,
    val sizeBytes: Long,
    val contentType: String?,
    val cachedAt: Long,
    val lastUsed: Long
)
