/*
 * Serializable cache listing that holds items plus a separately stored count, total size and
 * truncation flag.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CacheInventory(
    val items: List<CacheInventoryItem>,
    val totalCount: Int,
    val truncated: Boolean,
    val totalSizeBytes: Long
)
