package com.velsavan.vision.android

import androidx.test.core.app.ApplicationProvider
import com.velsavan.vision.client.pairing.CredentialStorage
import com.velsavan.vision.client.pairing.StoredCredentials
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withoutCredentialsAsksForACodeAndShowsTheNetworkError() {
        val screen = Screen.start()
        screen.waitForText("Network error. Retrying...")
        screen.close()
    }

    @Test
    fun storedCredentialsLeavePairingForThePlayer() {
        CredentialStorage(ApplicationProvider.getApplicationContext()).save(
            StoredCredentials("scr-1", "Lobby", "acme", "u", "p", "portal-1", deviceFingerprint = "fp-1", pairedAt = 1L),
        )
        val screen = Screen.start()
        screen.waitForText("Zen Vision")
        screen.waitForText("Disconnected")
        screen.close()
    }
}
