/*
 * Hosts the Compose UI and switches between the loading, pairing and player screens based on one
 * AppState held in composition. At startup a one-time effect checks the stored credentials and
 * moves to Playing or Pairing. The pairing callback saves new credentials and enters Playing, and
 * the unpair callback wipes credentials and fingerprint and returns to Pairing.
 */
package com.velsavan.vision.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velsavan.vision.android.ui.LoadingScreen
import com.velsavan.vision.android.ui.PairingFlow
import com.velsavan.vision.android.ui.PlayerFlow
import com.velsavan.vision.android.ui.theme.ZenVisionTheme
import com.velsavan.vision.client.pairing.CredentialStorage
import com.velsavan.vision.client.pairing.FingerprintStorage

/**
 * Main activity - manages app state and renders either:
 * - Pairing screen (not paired or stale credentials)
 * - Player mode (paired)
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enable edge-to-edge
        enableEdgeToEdge()

        // Both stores are created before setContent, so every recomposition and both flows share
        // the same instances for this activity.
        val credentialStorage = CredentialStorage(this)
        val fingerprintStorage = FingerprintStorage(this)

        setContent {
            ZenVisionTheme {
                // The state is held with remember rather than saved instance state, so a recreated
                // activity starts again at Loading and reruns the startup check.
                var appState by remember { mutableStateOf<AppState>(AppState.Loading) }

                // Coordinator server URL; the "settings" preferences may point it elsewhere
                val coordinatorUrl = getSharedPreferences("settings", MODE_PRIVATE)
                    .getString("coordinator_url", null) ?: "https://coordinator.example"

                // Initialize on first composition
                LaunchedEffect(Unit) {
                    // Because the effect key is Unit, it runs once when this composition starts;
                    // the Loading screen shows until it assigns.
                    appState =
                        if (credentialStorage.isPaired()) {
                            val credentials = credentialStorage.load()
                            // When isPaired is true but load yields null, storage is cleared and
                            // pairing starts instead of Playing.
                            if (credentials != null) {
                                AppState.Playing(credentials)
                            } else {
                                // Invalid credentials - clear and show pairing
                                credentialStorage.clear()
                                AppState.Pairing()
                            }
                        } else {
                            AppState.Pairing()
                        }
                }

                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Binding appState to a local val lets the Playing branch smart-cast and read
                    // state.credentials, which a delegated var does not allow.
                    when (val state = appState) {
                        is AppState.Loading -> {
                            LoadingScreen(message = "Loading...")
                        }

                        is AppState.Pairing -> {
                            // The coordinator URL comes from the "settings" preferences and falls
                            // back to the built-in default when the key is absent.
                            PairingFlow(
                                coordinatorUrl = coordinatorUrl,
                                fingerprintStorage = fingerprintStorage,
                                onComplete = { credentials ->
                                    // Save credentials
                                    credentialStorage.save(credentials)
                                    appState = AppState.Playing(credentials)
                                },
                            )
                        }

                        is AppState.Playing -> {
                            // Unpairing clears the credentials and the fingerprint before
                            // switching state, so the new PairingFlow gets storage with both
                            // removed.
                            PlayerFlow(
                                credentials = state.credentials,
                                fingerprintStorage = fingerprintStorage,
                                onUnpaired = {
                                    credentialStorage.clear()
                                    fingerprintStorage.clearFingerprint()
                                    appState = AppState.Pairing()
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
