package com.velsavan.vision.client.cache

import kotlinx.serialization.Serializable

/** Configurazione dello schermo. */
@Serializable
data class ScreenConfig(
    val cache: CacheSettings? = null,
)
