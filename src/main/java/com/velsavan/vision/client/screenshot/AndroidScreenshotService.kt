/*
 * Captures the current window's pixels into a bitmap and uploads them as a JPEG with an HTTP PUT,
 * reporting the outcome as a Boolean. captureAndUpload runs on the IO dispatcher: it calls
 * captureScreenshot, compresses the bitmap to JPEG, recycles it, and then sends the bytes with a
 * fresh client that is closed after the request. captureScreenshot suspends until the PixelCopy
 * callback runs on the main looper and resumes it with the bitmap or null. Exceptions are caught,
 * logged and turned into false.
 */
package com.velsavan.vision.client.screenshot

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.Window
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Android implementation of ScreenshotService using PixelCopy API.
 *
 * Requires API 26+ (Android 8.0+). Falls back to returning null on older devices.
 *
 * @param windowProvider Function that returns the Window to capture, or null
 */
class AndroidScreenshotService(
    private val windowProvider: () -> Window?
) : ScreenshotService {

    override suspend fun captureAndUpload(uploadUrl: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Capture screenshot via PixelCopy
            val bitmap = captureScreenshot()
            // A null bitmap covers several cases alike: an API level below 26, a missing window, a
            // view with zero size, or a PixelCopy failure.
            if (bitmap == null) {
                logger.error { "Failed to capture screenshot" }
                return@withContext false
            }

            logger.info { "Captured screenshot: ${bitmap.width}x${bitmap.height}" }

            // Compress to JPEG
            val outputStream = ByteArrayOutputStream()
            // Quality 85 is on the 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
            // The bytes are copied out before the bitmap is recycled below, because a recycled
            // bitmap can no longer be compressed.
            val imageBytes = outputStream.toByteArray()

            // Clean up bitmap
            bitmap.recycle()

            logger.info { "Encoded screenshot: ${imageBytes.size} bytes" }

            // Upload with an HTTP PUT
            val client = HttpClient(OkHttp)
            // use closes the client after the request, whether the request returns or throws, so
            // each call opens and releases its own OkHttp engine.
            return@withContext client.use {
                val response: HttpResponse = it.put(uploadUrl) {
                    contentType(ContentType.Image.JPEG)
                    setBody(imageBytes)
                }

                val statusCode = response.status.value
                // Any 2xx status, such as 200 or 204, counts as success, while 304 or 403 gives
                // false.
                if (statusCode in 200..299) {
                    logger.info { "Screenshot uploaded successfully (HTTP $statusCode)" }
                    true
                } else {
                    logger.error { "Failed to upload screenshot: HTTP $statusCode" }
                    false
                }
            }
        } catch (e: Exception) {
            logger.error(e) { "Error capturing/uploading screenshot" }
            false
        }
    }

    /**
     * Captures screenshot using PixelCopy API (requires API 26+).
     *
     * @return Bitmap of the current window, or null if unavailable
     */
    private suspend fun captureScreenshot(): Bitmap? {
        // The PixelCopy request that takes a Window exists from API 26 (O) on, so earlier versions
        // return null without capturing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            logger.warn { "PixelCopy requires API 26+, current: ${Build.VERSION.SDK_INT}" }
            return null
        }

        val window = windowProvider() ?: run {
            logger.error { "No window available for screenshot" }
            return null
        }

        val view: View = window.decorView
        val width = view.width
        val height = view.height

        // The decorView reports zero size before layout, and createBitmap rejects non-positive
        // dimensions, so this check returns null instead of throwing.
        if (width <= 0 || height <= 0) {
            logger.error { "Window has invalid dimensions: ${width}x${height}" }
            return null
        }

        return suspendCancellableCoroutine { continuation ->
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            // Frees the bitmap if the waiting coroutine is cancelled before PixelCopy reports
            // back.
            continuation.invokeOnCancellation {
                bitmap.recycle()
            }

            // The callback is posted through a main-looper Handler, so the result arrives on the
            // main thread while this coroutine stays suspended.
            PixelCopy.request(
                window,
                bitmap,
                { result ->
                    if (result == PixelCopy.SUCCESS) {
                        logger.info { "PixelCopy succeeded: ${width}x${height}" }
                        // On success, ownership of the bitmap passes to captureAndUpload, which
                        // recycles it after compressing.
                        continuation.resume(bitmap)
                    } else {
                        logger.error { "PixelCopy failed with result: $result" }
                        bitmap.recycle()
                        continuation.resume(null)
                    }
                },
                Handler(Looper.getMainLooper())
            )
        }
    }
}
