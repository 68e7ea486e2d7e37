package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/** Action a cache command asks for. Serialized by constant name. */
@Serializable
enum class CacheAction { PURGE_ALL, PURGE_URL, GET_INVENTORY }
