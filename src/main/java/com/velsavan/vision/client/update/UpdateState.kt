package com.velsavan.vision.client.update

import com.velsavan.vision.core.model.UpdateStatus

/**
 * Where the current OTA update stands; targetVersion and errorMessage belong to the update the
 * status describes.
 */
data class UpdateState(
    val status: UpdateStatus = UpdateStatus.NONE,
    val targetVersion: String? = null,
    val errorMessage: String? = null,
) {
    /** The APK has been handed to the system installer; the app is replaced on its restart. */
    val isComplete: Boolean get() = status == UpdateStatus.PENDING_RESTART

    /**
     * When true, errorMessage holds the reason it was set with.
     */
    val isFailed: Boolean get() = status == UpdateStatus.FAILED
}
