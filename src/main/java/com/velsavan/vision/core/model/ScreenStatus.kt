/*
 * Serializable set of the three states a screen's status can hold.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ScreenStatus { ONLINE, OFFLINE, UNKNOWN }
