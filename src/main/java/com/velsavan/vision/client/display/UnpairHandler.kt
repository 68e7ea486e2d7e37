package com.velsavan.vision.client.display

/**
 * Called when the screen is unpaired, with the reason for it.
 */
interface UnpairHandler {
    /**
     * Suspending, so it can only be called from a coroutine or another suspend function.
     */
    suspend fun onUnpair(reason: String)
}
