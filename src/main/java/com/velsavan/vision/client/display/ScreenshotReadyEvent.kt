/*
 * Serializable record linking a command id and portal uid to a screenshot URL.
 */
package com.velsavan.vision.client.display

import kotlinx.serialization.Serializable

/**
 * Property names are serialized unchanged, so the JSON keys stay in snake_case.
 */
@Serializable
data class ScreenshotReadyEvent(
    val command_id: String,
    val portal_uid: String,
    val screenshot_url: String,
)
