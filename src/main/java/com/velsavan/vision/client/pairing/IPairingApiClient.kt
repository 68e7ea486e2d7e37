package com.velsavan.vision.client.pairing

/**
 * The pairing endpoints [PairingManager] calls; implemented by [PairingApiClient].
 */
interface IPairingApiClient {
    /**
     * Failures of both calls arrive as PairingApiException subtypes.
     */
    @Throws(PairingApiException::class)
    suspend fun requestCode(deviceFingerprint: String): PairingCodeResponse

    @Throws(PairingApiException::class)
    suspend fun checkStatus(code: String, deviceFingerprint: String): PairingStatusResponse
}
