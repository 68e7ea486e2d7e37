/*
 * Declares suspending cache file operations on relative paths, plus a non-suspending free-space
 * query, so callers depend on this contract rather than on one storage class.
 */
package com.velsavan.vision.client.cache

public interface CacheStorageOperations {
    public suspend fun download(
        url: String,
        destPath: String,
    ): Long

    public suspend fun exists(path: String): Boolean

    public suspend fun delete(path: String): Boolean

    public suspend fun move(
        from: String,
        to: String,
    ): Boolean

    public suspend fun fileSize(path: String): Long

    public suspend fun readText(path: String): String?

    public suspend fun writeText(
        path: String,
        content: String,
    )

    public fun getAvailableSpace(): Long
}
