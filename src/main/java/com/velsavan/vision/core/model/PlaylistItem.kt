/*
 * Holds one playlist entry as kotlinx-serializable data, with optional identifiers, duration and
 * YouTube settings beside a content type.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/**
 * Only contentType has no default, so decoded input must supply it, while missing optional fields
 * fall back to their defaults.
 */
@Serializable
data class PlaylistItem(
    val id: String? = null,
    val databaseId: Int? = null,
    val assetId: String? = null,
    val contentType: ContentType,
    val url: String = "",
    val duration: Int? = null,
    val youtube: YouTubeConfig? = null
)
