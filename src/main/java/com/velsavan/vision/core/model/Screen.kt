/*
 * Serializable record naming one screen, its tenant slug and its status.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Screen(
    val id: String,
    val tenantSlug: String,
    val name: String,
    val status: ScreenStatus,
)
