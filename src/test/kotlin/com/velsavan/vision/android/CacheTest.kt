package com.velsavan.vision.android

import com.velsavan.vision.client.cache.CacheConfig
import com.velsavan.vision.client.cache.CacheEntry
import com.velsavan.vision.client.cache.CacheIndex
import com.velsavan.vision.client.cache.CacheStorage
import com.velsavan.vision.client.cache.ContentCacheImpl
import com.velsavan.vision.core.model.ContentType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.file.Files

/** The content cache's rules on a cache directory whose index lists files used at known times. */
class CacheTest {
    private val dir = Files.createTempDirectory("cache").toFile()

    @Test
    fun overTheLimitTheLeastRecentlyUsedUnlockedEntriesGoAndEntriesWithoutFilesAreNotLoaded() = runBlocking {
        // 1..4 have 100-byte files, used in that order; 5 (the newest) lost its file.
        val entries = (1..5).associate { n -> "https://x/$n.png" to CacheEntry("https://x/$n.png", "$n.png", 100, ContentType.IMAGE, lastUsed = n.toLong()) }
        (1..4).forEach { dir.resolve("$it.png").writeBytes(ByteArray(100)) }
        dir.resolve("cache-index.json").writeText(Json.encodeToString(CacheIndex(entries)))
        // The limit starts at 1000 bytes, above the 400 bytes on disk, so loading drops nothing
        // but entry 5, which has no file.
        val cache = ContentCacheImpl(CacheStorage(dir.path), CacheConfig(maxSizeBytes = 1000, cacheDir = dir.path))
        cache.loadIndex()
        // 1 is the least recently used, so the lock makes eviction skip it and take 2 and 3
        // instead.
        cache.lock("https://x/1.png")

        // 400 bytes over a 300-byte limit shrink to its 80 %: 2 and 3 go, the locked 1 stays.
        cache.updateCacheSettings(maxSizeBytes = 300)
        // 80 % of 300 is 240. Removing 2 alone leaves 300 bytes, so 3 goes too and 200 remain. The
        // inventory lists the most recently used first.
        assertEquals(listOf("https://x/4.png", "https://x/1.png"), cache.getInventory().items.map { it.url })
        // The index file stays in the same directory as the content files.
        assertEquals(listOf("1.png", "4.png", "cache-index.json"), dir.list()!!.sorted())
        // Two, not three: entry 5, dropped at load for lacking its file, does not count as an
        // eviction.
        assertEquals(2L, cache.getStats().evictions)
    }
}
