package com.velsavan.vision.client.pairing

/**
 * Failures of the pairing API, one subtype per case the callers tell apart.
 */
sealed class PairingApiException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /**
     * Sealed, so callers can match every case; only NetworkError carries a cause.
     */
    class RateLimitExceeded(message: String) : PairingApiException(message)
    class InvalidRequest(message: String) : PairingApiException(message)
    class NetworkError(message: String, cause: Throwable? = null) : PairingApiException(message, cause)
    class CodeNotFound(message: String) : PairingApiException(message)
}
