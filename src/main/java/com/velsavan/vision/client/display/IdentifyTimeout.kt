/*
 * After waiting the given number of seconds, logs, clears the identify overlay state and resumes
 * video if a resume callback is set.
 */
package com.velsavan.vision.client.display

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

private suspend fun CommandProcessor.endIdentifyAfter(seconds: Int) {
    // Cancelling the coroutine during this delay leaves the overlay state and the video untouched.
    delay(
        seconds.toDuration(DurationUnit.SECONDS),
    )
    CommandProcessor.logger.info { "Identify duration ended, dismissing overlay and resuming video" }
    _identifyState.value = null
    resumeVideo?.invoke()
}
