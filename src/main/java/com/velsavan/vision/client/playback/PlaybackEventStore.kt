/*
 * Keeps playback events in a local SQLite table until they are deleted, so they persist across
 * process restarts. insert stamps each row with the current wall-clock time in created_at. getAll
 * reads every row back with its row id. Rows can be removed by id, by age with deleteOlderThan, or
 * by size with enforceMaxCount; both trims pick rows by created_at. The nested open helper creates
 * the table the first time the database file is opened.
 */
package com.velsavan.vision.client.playback

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.velsavan.vision.core.model.PlaybackEvent

/**
 * SQLite-backed durable store for pending [PlaybackEvent] objects.
 */
class PlaybackEventStore(context: Context) : PlaybackEventStoreInterface {

    /**
     * The helper opens the database lazily; each method asks it for a readable or writable handle
     * when called.
     */
    private val dbHelper = PlaybackEventDbHelper(context)

    override fun insert(event: PlaybackEvent) {
        val db = dbHelper.writableDatabase
        val values =
                ContentValues().apply {
                    put("asset_id", event.assetId)
                    put("playlist_item_id", event.playlistItemId)
                    put("content_type", event.contentType)
                    put("url", event.url)
                    put("started_at", event.startedAt)
                    put("ended_at", event.endedAt)
                    put("duration_seconds", event.durationSeconds)
                    // created_at is the insert time, not the playback time; both trimming methods
                    // key on it, while getAll orders by started_at.
                    put("created_at", System.currentTimeMillis())
                }
        db.insert("pending_playback_events", null, values)
    }

    override fun getAll(): List<PendingPlaybackEvent> {
        val results = mutableListOf<PendingPlaybackEvent>()
        val db = dbHelper.readableDatabase
        // Passing no selection returns every row, earliest started_at first; rows with equal
        // started_at have no defined order.
        val cursor =
                db.query(
                        "pending_playback_events",
                        null,
                        null,
                        null,
                        null,
                        null,
                        "started_at ASC"
                )
        cursor.use {
            while (it.moveToNext()) {
                val idIdx = it.getColumnIndexOrThrow("id")
                val assetIdIdx = it.getColumnIndexOrThrow("asset_id")
                val playlistItemIdIdx = it.getColumnIndexOrThrow("playlist_item_id")
                val contentTypeIdx = it.getColumnIndexOrThrow("content_type")
                val urlIdx = it.getColumnIndexOrThrow("url")
                val startedAtIdx = it.getColumnIndexOrThrow("started_at")
                val endedAtIdx = it.getColumnIndexOrThrow("ended_at")
                val durationIdx = it.getColumnIndexOrThrow("duration_seconds")
                val createdAtIdx = it.getColumnIndexOrThrow("created_at")

                // Nullable columns are checked with isNull first, because getInt and getLong
                // return 0 for a SQL NULL.
                val event =
                        PlaybackEvent(
                                assetId = if (it.isNull(assetIdIdx)) null else it.getString(assetIdIdx),
                                playlistItemId =
                                        if (it.isNull(playlistItemIdIdx))
                                                null
                                        else
                                                it.getInt(playlistItemIdIdx),
                                contentType = it.getString(contentTypeIdx),
                                url = it.getString(urlIdx),
                                startedAt = it.getLong(startedAtIdx),
                                endedAt = if (it.isNull(endedAtIdx)) null else it.getLong(endedAtIdx),
                                durationSeconds =
                                        if (it.isNull(durationIdx))
                                                null
                                        else
                                                it.getInt(durationIdx)
                        )

                results.add(
                        PendingPlaybackEvent(
                                id = it.getLong(idIdx),
                                event = event,
                                createdAt = it.getLong(createdAtIdx)
                        )
                )
            }
        }
        return results
    }

    override fun delete(ids: List<Long>) {
        // An empty list returns early, since IN () with no placeholders is not valid SQL.
        if (ids.isEmpty()) return
        val db = dbHelper.writableDatabase
        // There is one ? per id, so three ids give IN (?,?,?), with the ids bound as strings.
        val placeholders = ids.joinToString(",") { "?" }
        db.execSQL(
                "DELETE FROM pending_playback_events WHERE id IN ($placeholders)",
                ids.map { it.toString() }.toTypedArray()
        )
    }

    override fun count(): Int {
        val cursor =
                dbHelper.readableDatabase.rawQuery(
                        "SELECT COUNT(*) FROM pending_playback_events",
                        null
                )
        // COUNT(*) yields a single row even on an empty table; the else branch covers a cursor
        // with no rows.
        return cursor.use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * Only rows whose created_at is strictly before the timestamp are removed; a row stamped
     * exactly at it is kept.
     */
    override fun deleteOlderThan(timestamp: Long) {
        val db = dbHelper.writableDatabase
        db.delete(
                "pending_playback_events",
                "created_at < ?",
                arrayOf(timestamp.toString())
        )
    }

    /**
     * Deletes the rows with the oldest created_at until at most maxCount remain. With 10,005 rows
     * and maxCount 10,000, deleteCount is 5, so the subquery selects the five earliest ids.
     */
    override fun enforceMaxCount(maxCount: Int) {
        val currentCount = count()
        if (currentCount <= maxCount) return

        val deleteCount = currentCount - maxCount
        val db = dbHelper.writableDatabase
        db.execSQL(
                """
            DELETE FROM pending_playback_events
            WHERE id IN (
                SELECT id FROM pending_playback_events
                ORDER BY created_at ASC
                LIMIT ?
            )
            """.trimIndent(),
                arrayOf(deleteCount.toString())
        )
    }

    /** SQLite helper to create the pending_playback_events table on first launch. */
    private class PlaybackEventDbHelper(context: Context) :
            SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            // AUTOINCREMENT stops ids from being reused after deletes; only asset_id,
            // playlist_item_id, ended_at and duration_seconds may hold NULL.
            db.execSQL(
                    """
                CREATE TABLE pending_playback_events (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    asset_id TEXT,
                    playlist_item_id INTEGER,
                    content_type TEXT NOT NULL,
                    url TEXT NOT NULL,
                    started_at INTEGER NOT NULL,
                    ended_at INTEGER,
                    duration_seconds INTEGER,
                    created_at INTEGER NOT NULL
                )
                """.trimIndent()
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only schema version 1 exists; nothing to migrate.
        }

        companion object {
            private const val DATABASE_NAME = "playback_events.db"
            /**
             * SQLiteOpenHelper compares this number with the one stored in the file to decide
             * whether onUpgrade runs.
             */
            private const val DATABASE_VERSION = 1
        }
    }
}
