/*
 * Forwards each non-null DisplayContent emitted by a flow to the processor's playlist handler, one
 * value at a time.
 */
package com.velsavan.vision.client.display

import com.velsavan.vision.core.model.DisplayContent
import kotlinx.coroutines.flow.FlowCollector

internal class DisplayContentCollector(
    private val processor: CommandProcessor,
) : FlowCollector<DisplayContent?> {
    override suspend fun emit(value: DisplayContent?) {
        // A null emission triggers no call at all, so null values are dropped silently.
        if (value != null) {
            processor.handlePlaylistContent(value)
        }
    }
}
