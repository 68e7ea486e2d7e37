@file:JvmName("AndroidScreenshotServiceKt")

package com.velsavan.vision.client.screenshot

import io.github.oshai.kotlinlogging.KotlinLogging

/** Logger instance */
internal val logger = KotlinLogging.logger {}
