package com.velsavan.vision.client.pairing

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * Keeps the paired screen's [StoredCredentials] as JSON in SharedPreferences.
 */
class CredentialStorage(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Stored JSON with fields this class does not know still loads.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** True when credentials are stored; [load] may still find them unreadable. */
    fun isPaired(): Boolean = preferences.contains(KEY_CREDENTIALS)

    /** The stored credentials, or null when none are stored or they cannot be read. */
    fun load(): StoredCredentials? =
        try {
            preferences.getString(KEY_CREDENTIALS, null)?.let { json.decodeFromString<StoredCredentials>(it) }
        } catch (e: Exception) {
            // Corrupt or incompatible JSON reads as not paired; the entry stays until clear
            // removes it.
            null
        }

    /** Written synchronously, so the credentials are on disk before the caller moves on. */
    fun save(credentials: StoredCredentials) {
        preferences.edit().putString(KEY_CREDENTIALS, json.encodeToString(credentials)).commit()
    }

    fun clear() {
        // Removed synchronously as well, so isPaired is false once this returns.
        preferences.edit().remove(KEY_CREDENTIALS).commit()
    }

    private companion object {
        const val PREFS_NAME = "zen_vision_credentials"
        const val KEY_CREDENTIALS = "credentials"
    }
}
