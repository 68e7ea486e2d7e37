package com.velsavan.vision.client.pairing

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Private and top-level, so only code in this file logs through it.
 */
private val logger = KotlinLogging.logger {}
