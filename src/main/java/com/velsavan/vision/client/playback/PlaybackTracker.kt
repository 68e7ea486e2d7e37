package com.velsavan.vision.client.playback

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * File-level logger, private to this file.
 */
private val logger = KotlinLogging.logger {}
