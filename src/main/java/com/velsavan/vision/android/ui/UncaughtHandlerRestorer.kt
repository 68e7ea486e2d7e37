package com.velsavan.vision.android.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Restores the previous uncaught exception handler when the player screen leaves composition.
 */
private class UncaughtHandlerRestorer(
    private val previousHandler: Thread.UncaughtExceptionHandler?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null previous handler is restored as null, clearing the default handler.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }
}
