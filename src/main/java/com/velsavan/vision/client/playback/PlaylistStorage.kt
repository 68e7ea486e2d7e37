/*
 * Persists one playlist and one playback position as JSON strings in a private SharedPreferences
 * file, each under its own key. Saving wraps the playlist in SavedPlaylist with the current time,
 * and loading decodes it and returns only the playlist. Every operation catches exceptions and
 * logs them, so callers get null or false instead of a throw. A stored value that fails to decode
 * is removed, so the next load returns null. Writes use apply, so they are queued rather than
 * finished when a method returns.
 */
package com.velsavan.vision.client.playback

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.velsavan.vision.core.model.PlaybackPosition
import com.velsavan.vision.core.model.Playlist
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PlaylistStorage(private val context: Context) {

    /**
     * Unknown keys in stored JSON are skipped, so data written with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Fetched through the getter on every access instead of being held in a field.
     */
    private val preferences: SharedPreferences
        get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(playlist: Playlist) {
        try {
            val saved = SavedPlaylist(
                savedAt = System.currentTimeMillis(),
                playlist = playlist
            )
            preferences.edit()
                .putString(KEY_SAVED_PLAYLIST, json.encodeToString(saved))
                .apply()
            Log.d(TAG, "Playlist saved: ${playlist.id} with ${playlist.blocks.size} blocks")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save playlist", e)
        }
    }

    fun load(): Playlist? {
        return try {
            // A missing key returns null before reaching the catch block, so nothing is cleared.
            val jsonStr = preferences.getString(KEY_SAVED_PLAYLIST, null) ?: return null
            val saved = json.decodeFromString<SavedPlaylist>(jsonStr)
            Log.d(TAG, "Playlist loaded: ${saved.playlist.id} with ${saved.playlist.blocks.size} blocks")
            saved.playlist
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load playlist - may be corrupted", e)
            // Removing the entry that failed to decode means later loads and hasSavedPlaylist see
            // no playlist.
            clear()
            null
        }
    }

    fun clear() {
        try {
            preferences.edit().remove(KEY_SAVED_PLAYLIST).apply()
            Log.d(TAG, "Playlist cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear playlist", e)
        }
    }

    fun hasSavedPlaylist(): Boolean {
        return try {
            // Checks only that the key exists, so load may still fail to decode the stored JSON.
            preferences.contains(KEY_SAVED_PLAYLIST)
        } catch (e: Exception) {
            false
        }
    }

    fun savePosition(position: PlaybackPosition) {
        try {
            preferences.edit()
                .putString(KEY_POSITION, json.encodeToString(position))
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save playback position", e)
        }
    }

    fun loadPosition(): PlaybackPosition? {
        return try {
            val jsonStr = preferences.getString(KEY_POSITION, null) ?: return null
            json.decodeFromString<PlaybackPosition>(jsonStr)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load playback position", e)
            // Handles a position that fails to decode the same way load handles a playlist.
            clearPosition()
            null
        }
    }

    fun clearPosition() {
        try {
            preferences.edit().remove(KEY_POSITION).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear playback position", e)
        }
    }

    companion object {
        private const val TAG = "PlaylistStorage"
        private const val PREFS_NAME = "zen_vision_playlist"
        private const val KEY_SAVED_PLAYLIST = "saved_playlist"
        private const val KEY_POSITION = "playback_position"
    }
}
