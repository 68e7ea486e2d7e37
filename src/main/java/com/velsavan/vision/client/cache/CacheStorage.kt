/*
 * Keeps a disk cache under one root directory, resolving every relative path against it and
 * running file work on the IO dispatcher. Downloads and text writes go first to a sibling ".tmp"
 * file and are then renamed to the final path, so a half-written file never sits there. The
 * constructor creates the root and drops a leftover index temp file before any call runs.
 */
package com.velsavan.vision.client.cache

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class CacheStorage(private val cacheDir: String) : CacheStorageOperations {
    private val httpClient = HttpClient(OkHttp)

    init {
        File(cacheDir).mkdirs()
        // Clean up a stale index temp file left by an interrupted atomic write
        File(cacheDir, "cache-index.json.tmp").delete()
    }

    /**
     * Deletes the target first because renameTo can fail on some platforms when it exists, so the
     * target is briefly absent; a failed rename leaves the source in place.
     */
    private fun atomicMove(source: File, dest: File) {
        dest.delete()
        if (!source.renameTo(dest)) {
            throw IOException("Failed to move ${source.name} to ${dest.name}")
        }
    }

    /**
     * Returns the final file's byte count; for example, a 2048-byte body yields 2048.
     */
    override suspend fun download(
        url: String,
        destPath: String,
    ): Long = withContext(Dispatchers.IO) {
        val file = File(cacheDir, destPath)
        file.parentFile?.mkdirs()
        // The temp file sits in the target's directory, so the rename stays within one directory.
        val tempFile = File(cacheDir, destPath + ".tmp")
        try {
            httpClient.prepareGet(url).execute { response ->
                // An error status (404, 500, ...) is a failed download, so its body is never cached.
                if (!response.status.isSuccess()) throw IOException("HTTP ${response.status}")
                FileOutputStream(tempFile).use { out ->
                    response.bodyAsChannel().copyTo(out)
                }
            }
            atomicMove(tempFile, file)
            file.length()
        } catch (e: Exception) {
            // Removes the partial temp file; any failure, including an HTTP or rename error,
            // surfaces as IOException wrapping the cause, while a cancellation stays one.
            tempFile.delete()
            // Cancellation is rethrown unwrapped so coroutine cancellation still propagates.
            if (e is CancellationException) throw e
            throw IOException("Failed to download $url to $destPath", e)
        }
    }

    override suspend fun exists(path: String): Boolean {
        return withContext(Dispatchers.IO) {
            File(cacheDir, path).exists()
        }
    }

    override suspend fun delete(path: String): Boolean {
        return withContext(Dispatchers.IO) {
            File(cacheDir, path).delete()
        }
    }

    /**
     * A failed rename, such as from a missing source, is reported as false rather than thrown.
     */
    override suspend fun move(
        from: String,
        to: String,
    ): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                atomicMove(File(cacheDir, from), File(cacheDir, to))
                true
            } catch (_: IOException) {
                false
            }
        }
    }

    /**
     * A missing file also gives 0, so 0 cannot tell empty from absent.
     */
    override suspend fun fileSize(path: String): Long {
        return withContext(Dispatchers.IO) {
            File(cacheDir, path).length()
        }
    }

    /**
     * Null means the file is absent, which is distinct from an empty file's "".
     */
    override suspend fun readText(path: String): String? =
        withContext(Dispatchers.IO) {
            val f = File(cacheDir, path)
            if (f.exists()) f.readText() else null
        }

    /**
     * When path is "cache-index.json", this temp name is the one init removes.
     */
    override suspend fun writeText(
        path: String,
        content: String,
    ) = withContext(Dispatchers.IO) {
        val file = File(cacheDir, path)
        val tempFile = File(cacheDir, path + ".tmp")
        tempFile.writeText(content)
        atomicMove(tempFile, file)
    }

    /**
     * Bytes usable on the root's partition, read without switching dispatcher.
     */
    override fun getAvailableSpace(): Long {
        return File(cacheDir).usableSpace
    }
}
