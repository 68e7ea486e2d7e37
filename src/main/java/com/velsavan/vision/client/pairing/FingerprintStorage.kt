package com.velsavan.vision.client.pairing

import android.content.Context
import java.util.UUID

interface IFingerprintStorage {
    /** The device's fingerprint, created and stored on first use. */
    fun getOrCreateFingerprint(): String
}

/**
 * Keeps a random device fingerprint in SharedPreferences, so it stays the same across restarts
 * until [clearFingerprint] removes it.
 */
class FingerprintStorage(context: Context) : IFingerprintStorage {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Synchronized so two first calls on this instance cannot each create and store a different
     * UUID.
     */
    @Synchronized
    override fun getOrCreateFingerprint(): String =
        preferences.getString(KEY_FINGERPRINT, null)
            ?: UUID.randomUUID().toString().also {
                // Stored before returning, so a restart yields the same fingerprint.
                preferences.edit().putString(KEY_FINGERPRINT, it).commit()
            }

    /**
     * After clearing, the next getOrCreateFingerprint makes a new random one.
     */
    @Synchronized
    fun clearFingerprint() {
        preferences.edit().remove(KEY_FINGERPRINT).commit()
    }

    private companion object {
        const val PREFS_NAME = "zen_vision_fingerprint"
        const val KEY_FINGERPRINT = "device_fingerprint"
    }
}
