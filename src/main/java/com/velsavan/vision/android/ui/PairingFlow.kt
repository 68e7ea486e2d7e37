/*
 * Shows the pairing screen and drives one PairingManager through it. The manager is built from a
 * PairingApiClient on a default HTTP client, the fingerprint storage and a CredentialDecryptor. A
 * DisposableEffect starts the manager on entry and, when the screen leaves or a new manager
 * replaces it, cancels it and closes that client. The screen redraws from the manager's state
 * flow, showing either the code with its local expiry time or a single status line.
 */
package com.velsavan.vision.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsavan.vision.client.pairing.CredentialDecryptor
import com.velsavan.vision.client.pairing.IFingerprintStorage
import com.velsavan.vision.client.pairing.PairingApiClient
import com.velsavan.vision.client.pairing.PairingManager
import com.velsavan.vision.client.pairing.PairingState
import com.velsavan.vision.client.pairing.StoredCredentials
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Pairing screen: asks the coordinator for a code, shows it until the portal registers the
 * screen, then hands the decrypted credentials to [onComplete]. Pairing runs in this
 * composition's scope and is cancelled when the screen leaves the composition.
 */
@Composable
fun PairingFlow(
    coordinatorUrl: String,
    fingerprintStorage: IFingerprintStorage,
    onComplete: (StoredCredentials) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The manager is remembered, so its callback would otherwise keep the onComplete of the first
    // composition; reading through this state calls the latest one instead.
    val currentOnComplete by rememberUpdatedState(onComplete)
    val scope = rememberCoroutineScope()
    // Keyed on coordinatorUrl: a new URL makes a new client, which changes the manager's key, so a
    // manager for the new URL is built and the effect below disposes the old pair.
    val httpClient = remember(coordinatorUrl) { PairingApiClient.createDefaultHttpClient() }
    val manager = remember(httpClient, fingerprintStorage) {
        PairingManager(
            apiClient = PairingApiClient(coordinatorUrl, httpClient),
            fingerprintStorage = fingerprintStorage,
            credentialDecryptor = CredentialDecryptor(),
            onCredentialsReceived = { currentOnComplete(it) },
        )
    }
    // Keyed on manager, so pairing starts once per manager; onDispose cancels it before closing
    // the HTTP client that manager was built on.
    DisposableEffect(manager) {
        manager.startPairing(scope)
        onDispose {
            manager.cancelPairing()
            httpClient.close()
        }
    }
    val state by manager.state.collectAsState()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A2E)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = "Zen Vision", color = Color.White, fontSize = 48.sp, fontWeight = FontWeight.Bold)
            // Copying into s lets the when smart-cast the state, which Kotlin cannot do on a
            // delegated property.
            when (val s = state) {
                is PairingState.DisplayingCode -> {
                    Text(
                        text = "Enter this code in the portal to pair this screen",
                        color = Color(0xFF8888AA),
                        fontSize = 18.sp,
                        modifier = Modifier.padding(top = 24.dp),
                    )
                    Text(
                        text = s.code,
                        color = Color.White,
                        fontSize = 96.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 12.sp,
                        modifier = Modifier.padding(vertical = 16.dp),
                    )
                    // Shown in the device's time zone: an expiry of 14:05 UTC on a device set to
                    // UTC+2 reads Expires at 16:05, and %02d pads 9:05 to 09:05.
                    val expiry = s.expiresAt.toLocalDateTime(TimeZone.currentSystemDefault())
                    Text(
                        text = "Expires at %02d:%02d".format(expiry.hour, expiry.minute),
                        color = Color(0xFF8888AA),
                        fontSize = 18.sp,
                    )
                }
                is PairingState.Error -> StatusText(s.message, Color(0xFFFF6B6B))
                is PairingState.PairingComplete -> StatusText("Paired as ${s.screenName}", Color.White)
                PairingState.WaitingForPairing -> StatusText("Waiting for pairing...", Color(0xFF8888AA))
                // Both states come before the first code arrives and show the same line.
                PairingState.Idle, PairingState.RequestingCode ->
                    StatusText("Requesting pairing code...", Color(0xFF8888AA))
            }
        }
    }
}

/**
 * Status line for every state without a code, styled like the hint above the code: 18 sp with 24
 * dp of top padding.
 */
@Composable
private fun StatusText(text: String, color: Color) {
    Text(text = text, color = color, fontSize = 18.sp, modifier = Modifier.padding(top = 24.dp))
}
