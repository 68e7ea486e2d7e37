/*
 * Reads process-level figures from the Android runtime for the collector: heap and native-heap
 * usage, ART garbage-collection stats, proportional set size, and a launch count persisted in a
 * file. Readers that can fail fall back to 0 or null instead of throwing.
 */
package com.velsavan.vision.client.metrics

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import java.io.File

class PlatformMetricsProvider(context: Context) {

    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    private val restartCountFile = File(context.filesDir, "restart-count")
    /**
     * Computed once at construction, so each new instance bumps the stored count by one and
     * restartCount always returns that same value.
     */
    private val cachedRestartCount: Int = incrementAndReadRestartCount()

    fun heapUsedBytes(): Long {
        val runtime = Runtime.getRuntime()
        return runtime.totalMemory() - runtime.freeMemory()
    }

    fun heapMaxBytes(): Long = Runtime.getRuntime().maxMemory()

    fun nonHeapUsedBytes(): Long = Debug.getNativeHeapAllocatedSize()

    fun gcSnapshot(): GcSnapshot {
        val gcCount = try {
            Debug.getRuntimeStat("art.gc.gc-count")?.toIntOrNull() ?: 0
        } catch (_: Exception) { 0 }

        val gcTimeMs = try {
            Debug.getRuntimeStat("art.gc.gc-time")?.toLongOrNull() ?: 0L
        } catch (_: Exception) { 0L }

        return GcSnapshot(count = gcCount, durationMs = gcTimeMs)
    }

    fun processMemoryBytes(): Long? {
        return try {
            @Suppress("DEPRECATION")
            val memInfo = activityManager.getProcessMemoryInfo(intArrayOf(android.os.Process.myPid()))
            // totalPss is in kilobytes, so multiplying by 1024 gives bytes; an empty result array
            // gives null.
            memInfo.firstOrNull()?.totalPss?.times(1024L)
        } catch (_: Exception) {
            null
        }
    }

    fun restartCount(): Int = cachedRestartCount

    private fun incrementAndReadRestartCount(): Int {
        return try {
            // A missing or unparsable file counts as 0, so the first launch stores 1; any
            // exception makes the count 0.
            val current = if (restartCountFile.exists()) {
                restartCountFile.readText().trim().toIntOrNull() ?: 0
            } else 0
            val next = current + 1
            restartCountFile.parentFile?.mkdirs()
            restartCountFile.writeText(next.toString())
            next
        } catch (_: Exception) {
            0
        }
    }
}
