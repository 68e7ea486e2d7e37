package com.velsavan.vision.client.cache

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * A file-level logger, visible only within this file.
 */
private val logger = KotlinLogging.logger {}
