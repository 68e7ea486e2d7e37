/*
 * Serializable cache configuration with an on/off switch, optional byte limit and download
 * concurrency.
 */
package com.velsavan.vision.client.cache

import kotlinx.serialization.Serializable

@Serializable
data class CacheSettings(
    val enabled: Boolean = true,
    val maxSizeBytes: Long? = null,
    val maxConcurrentDownloads: Int = 3
)
