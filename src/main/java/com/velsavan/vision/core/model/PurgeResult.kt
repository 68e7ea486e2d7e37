/*
 * Serializable record of an action, items removed and bytes freed, with an optional URL.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/**
 * Because url defaults to null, kotlinx.serialization lets decoded input leave it out.
 */
@Serializable
data class PurgeResult(
    val action: String,
    val itemsRemoved: Int,
    val bytesFreed: Long,
    val url: String? = null
)
