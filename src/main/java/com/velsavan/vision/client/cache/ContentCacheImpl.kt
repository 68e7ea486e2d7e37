package com.velsavan.vision.client.cache

import com.velsavan.vision.client.metrics.PerformanceCollector
import com.velsavan.vision.core.model.CacheInventory
import com.velsavan.vision.core.model.CacheInventoryItem
import com.velsavan.vision.core.model.ContentType
import com.velsavan.vision.core.model.PlaylistItem
import com.velsavan.vision.core.model.PurgeResult
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Clock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * A file-level logger, visible only within this file.
 */
private val logger = KotlinLogging.logger {}

/**
 * Implementation of ContentCache that uses platform-specific storage.
 *
 * @property storage The platform-specific storage implementation.
 * @property config Cache configuration (size limits, eviction threshold, etc.).
 * @property clock Clock instance for timestamps.
 * @property coroutineScope CoroutineScope for background operations (defaults to a new supervisor scope).
 * @property performanceCollector Optional performance metrics collector for recording cache failures.
 */
class ContentCacheImpl(
    private val storage: CacheStorageOperations,
    private var config: CacheConfig,
    private val clock: Clock = Clock.System,
    private val coroutineScope: CoroutineScope? = null,
    private val performanceCollector: PerformanceCollector? = null
) : ContentCache {
    /** In-memory index of cached files. */
    private var index = CacheIndex()

    /** Mutex for thread-safe index access. */
    private val indexMutex = Mutex()

    /** URLs that are locked and should not be evicted. */
    private val lockedUrls = ConcurrentHashMap.newKeySet<String>()

    /** In-flight downloads keyed by URL. */
    private val activeDownloads = mutableMapOf<String, Deferred<CacheEntry?>>()
    private val activeDownloadsMutex = Mutex()

    /** Semaphore for concurrent download limit. */
    internal val downloadSemaphore = Semaphore(config.maxConcurrentDownloads)

    // Atomic counters for stats
    private val statsHits = AtomicLong(0L)
    private val statsMisses = AtomicLong(0L)
    private val statsDownloads = AtomicLong(0L)
    private val statsDownloadFailures = AtomicLong(0L)
    private val statsEvictions = AtomicLong(0L)
    private val statsCacheableDisplays = AtomicLong(0L)
    private val statsNonCacheableDisplays = AtomicLong(0L)

    /** CoroutineScope for background operations (injected or default). */
    private val scope: CoroutineScope = coroutineScope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Get the cache directory path (configurable from CacheConfig). */
    private val cacheDir: String
        get() = config.cacheDir

    /** JSON serializer for index persistence. */
    private val json =
        Json {
            ignoreUnknownKeys = true
            prettyPrint = true
        }

    /** Debounce delay for index saves (5 seconds). */
    private val saveDebounceMs = 5000L

    /** Current pending save job (for debouncing). */
    private var saveJob: Job? = null

    override suspend fun resolveUrl(
        url: String,
        contentType: ContentType
    ): String {
        // Fast-path bypass for non-cacheable types
        if (!ContentCache.isCacheable(contentType)) {
            statsNonCacheableDisplays.incrementAndGet()
            logger.debug { "Playback: Not cacheable ($contentType), streaming from remote: $url" }
            return url
        }

        statsCacheableDisplays.incrementAndGet()

        // Check if URL is in cache index
        val entry = indexMutex.withLock { index.get(url) }

        if (entry == null) {
            statsMisses.incrementAndGet()
            logger.info { "Playback: CACHE MISS - not in index, streaming from remote: $url" }
            return url
        }

        // Check if file still exists on disk
        if (!storage.exists(entry.localPath)) {
            // Remove stale entry
            indexMutex.withLock {
                // The file was deleted outside the cache, so the entry is dropped to keep the
                // index and disk in agreement; the next preload can fetch it again.
                index = index.copy(entries = index.entries - url)
            }
            statsMisses.incrementAndGet()
            logger.info { "Playback: CACHE MISS - file missing from disk, streaming from remote: $url" }
            return url
        }

        // Update lastUsed timestamp
        indexMutex.withLock {
            // The timestamp set here decides eviction order; entries read recently are evicted
            // last.
            val updatedEntry = entry.copy(lastUsed = clock.now().toEpochMilliseconds())
            index = index.copy(entries = index.entries + (url to updatedEntry))
        }

        statsHits.incrementAndGet()
        // Index entries store only the filename; the full path is built from cacheDir each time,
        // so a cacheDir change applies to existing entries.
        val localPath = "$cacheDir/${entry.localPath}"
        logger.info { "Playback: CACHE HIT - playing from local cache: $localPath (original: $url)" }
        return localPath
    }

    override fun preload(items: List<PlaylistItem>) {
        // Filter out non-cacheable content and already cached items
        val toDownload =
            items
                .filter { ContentCache.isCacheable(it.contentType) }
                .filter { index.get(it.url) == null }

        // Start downloads asynchronously
        toDownload.forEach { item ->
            scope.async {
                // The check and the map insert happen under one lock, so two preload calls for the
                // same URL start at most one download.
                activeDownloadsMutex.withLock {
                    // Check if download already in progress
                    if (activeDownloads.containsKey(item.url)) {
                        return@async
                    }

                    // Start async download
                    val deferred =
                        scope.async {
                            downloadWithPermit(item)
                        }
                    activeDownloads[item.url] = deferred
                }
            }
        }
    }

    /**
     * Downloads an item and adds it to the cache.
     *
     * @param url The URL to download.
     * @param contentType The content type of the URL.
     * @return The cache entry, or null on failure.
     */
    internal suspend fun downloadItem(
        url: String,
        contentType: ContentType
    ): CacheEntry? {
        return try {
            val localPath = ContentCache.urlToFilename(url)
            val size = storage.download(url, localPath)
            val now = clock.now().toEpochMilliseconds()

            val entry =
                CacheEntry(
                    url = url,
                    localPath = localPath,
                    size = size,
                    cachedAt = now,
                    contentType = contentType,
                    lastUsed = now
                )

            // Add to index
            indexMutex.withLock {
                // The entry goes into the index before it leaves activeDownloads, so a caller
                // checking the index and then activeDownloads does not miss it in between.
                index = index.copy(entries = index.entries + (url to entry))
            }

            // Remove from active downloads
            activeDownloadsMutex.withLock {
                activeDownloads.remove(url)
            }

            statsDownloads.incrementAndGet()

            // Debounced index save
            scheduleSave()

            // Check if we need to evict
            if (index.totalSize > config.maxSizeBytes) {
                evict()
            }

            entry
        } catch (e: Exception) {
            // Remove from active downloads
            activeDownloadsMutex.withLock {
                activeDownloads.remove(url)
            }
            // A cancelled download is no failure: the cancellation goes on to the caller.
            if (e is CancellationException) throw e

            statsDownloadFailures.incrementAndGet()
            performanceCollector?.recordContentLoadFailure()
            null
        }
    }

    /**
     * Evicts items until cache size is at or below the eviction target.
     * Skips locked items.
     */
    private suspend fun evict() {
        // The lock set is copied before taking indexMutex, so lock or unlock calls made during the
        // walk do not change this eviction pass.
        val locked = lockedUrls.toSet() // Copy to avoid concurrent modification
        indexMutex.withLock {
            val targetSize = config.evictionTargetBytes
            var currentSize = index.totalSize
            val toRemove = mutableListOf<String>()

            // Walk entries by last use and find items to evict
            // Skip items that are locked
            for (entry in index.entriesByLastUsed) {
                // Eviction stops at evictionTargetBytes rather than maxSizeBytes, leaving
                // headroom. Example: 100 MB used with an 80 MB target removes least recently used
                // unlocked entries until 80 MB or less remains, or the unlocked entries run out.
                if (currentSize <= targetSize) break
                // Locked entries are skipped but kept in currentSize, so if too much is locked the
                // cache can stay above the target after this pass.
                if (!locked.contains(entry.url)) {
                    toRemove.add(entry.url)
                    currentSize -= entry.size
                }
            }

            // Remove entries from disk and index
            for (url in toRemove) {
                val entry = index.get(url) ?: continue
                // A throwing delete escapes with the index partly updated: entries removed earlier
                // in this loop are gone, the rest remain.
                storage.delete(entry.localPath)
                index = index.copy(entries = index.entries - url)
                statsEvictions.incrementAndGet()
            }
        }
    }

    override fun lock(url: String) {
        lockedUrls.add(url)
    }

    override fun unlock(url: String) {
        lockedUrls.remove(url)
    }

    override suspend fun updateConfig(config: CacheConfig) {
        // Only the config reference is swapped; downloadSemaphore was sized from the first config
        // and keeps its permit count.
        this.config = config

        // Check if we need to evict due to new size limit
        if (index.totalSize > config.maxSizeBytes) {
            evict()
        }
    }

    override suspend fun updateCacheSettings(
        enabled: Boolean?,
        maxSizeBytes: Long?,
        maxConcurrent: Int?
    ) {
        val newConfig =
            CacheConfig(
                maxSizeBytes = maxSizeBytes ?: config.maxSizeBytes,
                cacheDir = config.cacheDir,
                evictionTargetPercent = config.evictionTargetPercent,
                maxConcurrentDownloads = maxConcurrent ?: config.maxConcurrentDownloads,
                enabled = enabled ?: config.enabled
            )
        updateConfig(newConfig)
    }

    override fun getStats(): CacheStats =
        CacheStats(
            totalSizeBytes = index.totalSize,
            maxSizeBytes = config.maxSizeBytes,
            entryCount = index.entries.size,
            lockedCount = lockedUrls.size,
            hits = statsHits.get(),
            misses = statsMisses.get(),
            downloads = statsDownloads.get(),
            downloadFailures = statsDownloadFailures.get(),
            evictions = statsEvictions.get(),
            cacheableDisplays = statsCacheableDisplays.get(),
            nonCacheableDisplays = statsNonCacheableDisplays.get()
        )

    override suspend fun purgeAll(): PurgeResult {
        val locked = lockedUrls.toSet()
        var itemsRemoved = 0
        var bytesFreed = 0L

        indexMutex.withLock {
            // Remove all entries except locked ones
            val entriesToRemove = index.entries.filter { !locked.contains(it.key) }
            entriesToRemove.values.forEach { entry ->
                try {
                    storage.delete(entry.localPath)
                    // Bytes and count are added only after a successful delete, so the result
                    // reports what was actually freed.
                    bytesFreed += entry.size
                    itemsRemoved++
                } catch (e: Exception) {
                    logger.warn { "Failed to delete cache file: ${entry.localPath}" }
                }
            }

            // Update index to only contain locked items
            index = index.copy(entries = index.entries.filter { locked.contains(it.key) })
        }

        // Schedule save
        scheduleSave()

        logger.info { "Cache purged: removed $itemsRemoved items, freed ${bytesFreed / 1024}KB" }

        return PurgeResult(
            action = "purge_all",
            itemsRemoved = itemsRemoved,
            bytesFreed = bytesFreed
        )
    }

    override suspend fun purge(url: String): PurgeResult {
        // Check if URL is locked
        if (lockedUrls.contains(url)) {
            logger.warn { "Cannot purge locked URL: $url" }
            return PurgeResult(
                action = "purge_url",
                itemsRemoved = 0,
                bytesFreed = 0L,
                url = url
            )
        }

        var bytesFreed = 0L

        indexMutex.withLock {
            val entry = index.get(url)
            if (entry != null) {
                try {
                    storage.delete(entry.localPath)
                    bytesFreed = entry.size
                    // The entry is removed only if the delete succeeded, so a failed delete leaves
                    // it cached and counted.
                    index = index.copy(entries = index.entries - url)
                } catch (e: Exception) {
                    logger.warn { "Failed to delete cache file: ${entry.localPath}" }
                }
            }
        }

        // Schedule save
        scheduleSave()

        logger.info {
            "Cache purge URL: removed ${if (bytesFreed > 0) 1 else 0} item, freed ${bytesFreed / 1024}KB"
        }

        return PurgeResult(
            action = "purge_url",
            itemsRemoved = if (bytesFreed > 0) 1 else 0,
            bytesFreed = bytesFreed,
            url = url
        )
    }

    override suspend fun getInventory(maxItems: Int): CacheInventory =
        indexMutex.withLock {
            val allEntries = index.entries.values.toList()
            // Most recently used first, so truncation drops the entries eviction would remove
            // first.
            val sortedEntries = allEntries.sortedByDescending { it.lastUsed }
            // truncated is true only when there are more entries than limit. Example: 30 entries
            // with limit 20 gives 20 items, totalItems 30, truncated true.
            val truncated = allEntries.size > maxItems
            val limitedEntries = sortedEntries.take(maxItems)
            val items =
                limitedEntries.map { entry ->
                    CacheInventoryItem(
                        url = entry.url,
                        sizeBytes = entry.size,
                        contentType = entry.contentType.name,
                        cachedAt = entry.cachedAt,
                        lastUsed = entry.lastUsed
                    )
                }
            CacheInventory(
                items = items,
                totalCount = allEntries.size,
                truncated = truncated,
                totalSizeBytes = index.totalSize
            )
        }

    /**
     * Adds an item to the cache index.
     * This bypasses the download mechanism and directly adds to the index.
     *
     * @param url The URL of the content.
     * @param localPath The local filename in cache directory.
     * @param size Size in bytes.
     * @param contentType Content type.
     */
    internal suspend fun addToIndex(
        url: String,
        localPath: String,
        size: Long,
        contentType: ContentType
    ) {
        indexMutex.withLock {
            val entry =
                CacheEntry(
                    url = url,
                    localPath = localPath,
                    size = size,
                    lastUsed = clock.now().toEpochMilliseconds(),
                    contentType = contentType
                )
            // Unlike downloadItem, this neither schedules a save nor checks the size limit.
            index = index.copy(entries = index.entries + (url to entry))
        }
    }

    /**
     * Gets the cache entry for a URL.
     *
     * @param url The URL to look up.
     * @return The cache entry or null if not found.
     */
    internal fun getEntry(url: String): CacheEntry? {
        // Reads current state directly, without taking the index lock
        return index.get(url)
    }

    /**
     * Triggers eviction.
     */
    internal suspend fun triggerEviction() {
        evict()
    }

    /**
     * Loads the cache index from disk.
     */
    suspend fun loadIndex() {
        try {
            // A missing index file leaves the current index as it is rather than resetting it.
            val content = storage.readText(INDEX_FILE) ?: return
            val loadedIndex = json.decodeFromString<CacheIndex>(content)

            // Validate entries - remove any where file is missing
            val validEntries =
                loadedIndex.entries.filter { (_, entry) ->
                    storage.exists(entry.localPath)
                }

            indexMutex.withLock {
                index = loadedIndex.copy(entries = validEntries)
            }
        } catch (e: Exception) {
            // If index is corrupted or missing, start fresh
            logger.warn { "Failed to load cache index, starting fresh: ${e.message}" }
            indexMutex.withLock {
                // A file that cannot be parsed resets the cache to empty; files already on disk
                // are no longer listed.
                index = CacheIndex()
            }
        }
    }

    /**
     * Saves the cache index to disk.
     */
    suspend fun saveIndex() {
        indexMutex.withLock {
            try {
                // Encoding under indexMutex stores a snapshot that matches the index at one point
                // in time.
                val content = json.encodeToString(index)
                storage.writeText(INDEX_FILE, content)
            } catch (e: Exception) {
                logger.error { "Failed to save cache index: ${e.message}" }
            }
        }
    }

    /**
     * Schedules a debounced save of the index.
     */
    private fun scheduleSave() {
        // Each call restarts the 5-second timer, so a burst of downloads or purges leads to one
        // write 5 seconds after the last of them.
        saveJob?.cancel()
        saveJob =
            scope.launch {
                delay(saveDebounceMs)
                saveIndex()
            }
    }

    companion object {
        private const val INDEX_FILE = "cache-index.json"
    }
}
