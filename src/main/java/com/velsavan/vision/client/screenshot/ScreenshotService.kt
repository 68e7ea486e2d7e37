package com.velsavan.vision.client.screenshot

/**
 * Service for capturing screenshots and uploading them.
 *
 * This service captures the current screen content and uploads it to the given URL.
 */
interface ScreenshotService {
    /**
     * Captures a screenshot and uploads it.
     *
     * @param uploadUrl URL the JPEG image is uploaded to with an HTTP PUT
     * @return true if screenshot captured and uploaded successfully, false otherwise
     */
    suspend fun captureAndUpload(uploadUrl: String): Boolean
}
