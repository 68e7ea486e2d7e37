/*
 * Sealed set of display states: showing given content, loading, clearing, or an error that carries
 * both a message and fallback content.
 */
package com.velsavan.vision.client.display

import com.velsavan.vision.core.model.DisplayContent

public sealed class DisplayState {
    public data class Showing(
        val content: DisplayContent,
    ) : DisplayState()

    public data object Loading : DisplayState()

    public data object Clearing : DisplayState()

    public data class Error(
        val message: String,
        val fallback: DisplayContent,
    ) : DisplayState()
}
