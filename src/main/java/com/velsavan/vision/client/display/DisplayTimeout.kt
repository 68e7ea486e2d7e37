/*
 * After waiting the given number of seconds, ends a display command: it unlocks that command's URL
 * in the content cache, clears the current URL and shows the splash content.
 */
package com.velsavan.vision.client.display

import com.velsavan.vision.core.model.CommandPayload
import com.velsavan.vision.core.model.DisplayContent
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

private suspend fun CommandProcessor.hideDisplayAfter(
    seconds: Int,
    displayPayload: CommandPayload.Display,
) {
    // If the calling coroutine is cancelled during this delay, none of the three steps below run.
    delay(
        seconds.toDuration(DurationUnit.SECONDS),
    )
    // When contentCache is null, the safe call skips the unlock and the remaining steps still run.
    contentCache?.unlock(displayPayload.url)
    currentDisplayUrl = null
    _displayState.value = DisplayState.Showing(content = DisplayContent.Splash())
}
