package com.velsavan.vision.android.ui

import com.velsavan.vision.client.pairing.FingerprintStorage
import com.velsavan.vision.client.pairing.PairingApiClient
import com.velsavan.vision.client.pairing.StoredCredentials
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * On each emission checks registration status via the pairing API. If the device is
 * no longer registered, [onUnpaired] is invoked; otherwise MQTT auth failure counters
 * are reset and the client connects again. On error, waits 30 seconds, then connects again.
 */
internal class RegistrationCheckCollector(
    private val apiBaseUrl: String,
    private val credentials: StoredCredentials,
    private val fingerprintStorage: FingerprintStorage,
    private val onUnpaired: () -> Unit,
    private val services: PlayerServices,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val portalBaseUrl = "$apiBaseUrl/${credentials.portalUid}"
        // A fresh client is built on every emission, targeting the portal-specific path under the
        // base URL.
        val pairingClient = PairingApiClient(portalBaseUrl)
        
        try {
            val response = pairingClient.checkRegistrationStatus(
                credentials.screenPublicId,
                fingerprintStorage.getOrCreateFingerprint()
            )
                            
            // Only a successful response that says unregistered triggers onUnpaired; a thrown
            // error never does.
            if (!response.registered) {
                onUnpaired()
            } else {
                // A confirmed registration clears MQTT auth failure counts, so earlier auth
                // failures are not held against a device that is still paired.
                services.mqttClient.resetAuthFailures()
                services.mqttClient.connect()
            }
        } catch (e: Exception) {
            // Network error: the next connect try, if refused again, repeats the check
            delay(30_000L)
            services.mqttClient.connect()
        }
    }
}
