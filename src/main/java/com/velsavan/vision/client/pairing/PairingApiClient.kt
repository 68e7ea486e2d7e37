/*
 * Wraps a pairing server's HTTP endpoints with Ktor: requesting a pairing code, checking a code's
 * status, checking a screen's registration, and announcing a device-side unpair. Each method
 * builds its URL by appending a fixed path to baseUrl and sends the device fingerprint as a JSON
 * body or a header. Non-success statuses are turned into PairingApiException subtypes, and other
 * exceptions are rewrapped as NetworkError with the cause kept. All calls share one HttpClient,
 * which is either injected or built by createDefaultHttpClient.
 */
package com.velsavan.vision.client.pairing

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

private val logger = KotlinLogging.logger {}

/**
 * HTTP client for pairing API interactions
 */
class PairingApiClient(
    private val baseUrl: String,
    private val httpClient: HttpClient = createDefaultHttpClient(),
) : IPairingApiClient {
    companion object {
        /**
         * ignoreUnknownKeys lets responses carry fields that the response classes do not declare.
         * isLenient accepts relaxed JSON syntax, such as unquoted strings.
         */
        fun createDefaultHttpClient(): HttpClient =
            HttpClient {
                install(ContentNegotiation) {
                    json(
                        Json {
                            ignoreUnknownKeys = true
                            isLenient = true
                        },
                    )
                }
                engine {
                    // Default engine settings
                }
            }
    }

    /**
     * Request a new pairing code
     */
    @Throws(PairingApiException::class)
    override suspend fun requestCode(deviceFingerprint: String): PairingCodeResponse {
        // Built by plain string concatenation, so a baseUrl ending in "/" would yield a double
        // slash before "control".
        val url = "$baseUrl/control/api/vision/pairing/code"
        logger.info { "Requesting pairing code from: $url" }
        logger.debug { "Device fingerprint: $deviceFingerprint" }

        return try {
            val response =
                httpClient.post(url) {
                    contentType(ContentType.Application.Json)
                    // The map is serialized through the installed JSON content negotiation into an
                    // object with one key, device_fingerprint.
                    setBody(mapOf("device_fingerprint" to deviceFingerprint))
                }

            logger.info { "Pairing code request response: ${response.status}" }

            // Known failures get specific types: 429 becomes RateLimitExceeded, 400 becomes
            // InvalidRequest, and any other non-2xx status becomes NetworkError carrying the
            // status text. These throws happen inside the try block.
            if (!response.status.isSuccess()) {
                when (response.status) {
                    HttpStatusCode.TooManyRequests -> {
                        logger.warn { "Rate limit exceeded for pairing code request" }
                        throw PairingApiException.RateLimitExceeded("Rate limit exceeded. Please try again later.")
                    }
                    HttpStatusCode.BadRequest -> {
                        logger.error { "Invalid device fingerprint format: $deviceFingerprint" }
                        throw PairingApiException.InvalidRequest("Invalid device fingerprint format")
                    }
                    else -> {
                        logger.error { "Unexpected response status: ${response.status}" }
                        throw PairingApiException.NetworkError("Failed to generate code: ${response.status}")
                    }
                }
            }

            // The body is only read after a 2xx status. A body that fails to deserialize throws
            // and ends up in the generic catch as NetworkError.
            response.body<PairingCodeResponse>().also {
                logger.info { "Received pairing code: ${it.code}, expires at: ${it.expiresAt}" }
            }
        } catch (e: PairingApiException) {
            // This catch has to come before the Exception catch; otherwise the specific subtypes
            // thrown above would be rewrapped as NetworkError.
            throw e
        } catch (e: Exception) {
            // A cancelled request is no network error: the cancellation goes on to the caller.
            if (e is CancellationException) throw e
            logger.error(e) { "Network error requesting pairing code from $url" }
            throw PairingApiException.NetworkError("Network error requesting pairing code: ${e.message}", e)
        }
    }

    /**
     * Check pairing status for a given code
     */
    @Throws(PairingApiException::class)
    override suspend fun checkStatus(
        code: String,
        deviceFingerprint: String,
    ): PairingStatusResponse {
        // The code is inserted into the path exactly as given, with no encoding done here.
        val url = "$baseUrl/control/api/vision/pairing/$code/status"
        logger.debug { "Checking pairing status at: $url" }

        return try {
            val response =
                httpClient.get(url) {
                    // This request is a GET with no body, so the fingerprint travels in a header
                    // instead.
                    header("X-Device-Fingerprint", deviceFingerprint)
                }

            logger.debug { "Pairing status response: ${response.status}" }

            // 404 is reported as CodeNotFound, meaning the code is missing or expired. 400 is
            // reported as InvalidRequest, meaning a bad code or a fingerprint mismatch. Any other
            // non-2xx status becomes NetworkError.
            if (!response.status.isSuccess()) {
                when (response.status) {
                    HttpStatusCode.NotFound -> {
                        logger.warn { "Pairing code not found or expired: $code" }
                        throw PairingApiException.CodeNotFound("Pairing code not found or expired")
                    }
                    HttpStatusCode.BadRequest -> {
                        logger.error { "Invalid pairing code or fingerprint mismatch" }
                        throw PairingApiException.InvalidRequest("Invalid pairing code or fingerprint")
                    }
                    else -> {
                        logger.error { "Unexpected status checking pairing: ${response.status}" }
                        throw PairingApiException.NetworkError("Failed to check status: ${response.status}")
                    }
                }
            }

            // The response is returned whether registered is true or false; the flag only decides
            // whether the completion line is logged.
            response.body<PairingStatusResponse>().also { result ->
                if (result.registered) {
                    logger.info { "Pairing complete! Screen name: ${result.screenName}" }
                }
            }
        } catch (e: PairingApiException) {
            throw e
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.error(e) { "Network error checking pairing status at $url" }
            throw PairingApiException.NetworkError("Network error checking pairing status: ${e.message}", e)
        }
    }

    /**
     * Check registration status for a given screen ID
     */
    @Throws(PairingApiException::class)
    suspend fun checkRegistrationStatus(
        screenId: String,
        deviceFingerprint: String,
    ): RegistrationStatusResponse {
        // This path starts with /api rather than /control/api, unlike the two pairing endpoints
        // above.
        val url = "$baseUrl/api/vision/screens/$screenId/registration-status"
        logger.debug { "Checking registration status at: $url" }

        return try {
            val response =
                httpClient.post(url) {
                    contentType(ContentType.Application.Json)
                    // The JSON key here is "fingerprint", not the "device_fingerprint" key used by
                    // requestCode.
                    setBody(mapOf("fingerprint" to deviceFingerprint))
                }

            // There is no per-status mapping here: every non-2xx status becomes NetworkError.
            if (!response.status.isSuccess()) {
                logger.error { "Unexpected status checking registration: ${response.status}" }
                throw PairingApiException.NetworkError("Failed to check status: ${response.status}")
            }

            val body = response.body<RegistrationStatusResponse>()
            logger.info { "Registration status: registered=${body.registered}" }
            body
        } catch (e: PairingApiException) {
            throw e
        } catch (e: Exception) {
            // Every other Exception from the request or from deserialization is wrapped as
            // NetworkError with the original as its cause.
            logger.error(e) { "Network error checking registration status at $url" }
            throw PairingApiException.NetworkError("Network error checking registration: ${e.message}", e)
        }
    }

    /**
     * Notify the server that this device is unpairing itself
     *
     * This is a best-effort call - failures are logged and reported as false.
     */
    suspend fun deviceUnpair(screenId: String, deviceFingerprint: String): Boolean {
        val url = "$baseUrl/api/vision/screens/$screenId/device-unpair"
        logger.info { "Notifying server of device-initiated unpair: $url" }

        return try {
            val response = httpClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(mapOf("fingerprint" to deviceFingerprint))
            }

            // Any 2xx status counts as acknowledged. The response body is never read, so its
            // content does not affect the result.
            if (response.status.isSuccess()) {
                logger.info { "Server acknowledged device unpair" }
                true
            } else {
                logger.warn { "Unexpected response from device unpair: ${response.status}" }
                false
            }
        } catch (e: Exception) {
            // Exceptions are logged at warn level rather than error, and they collapse into the
            // same false result as a non-2xx status, so the caller cannot tell the two apart.
            logger.warn(e) { "Failed to notify server of device unpair" }
            false
        }
    }
}
