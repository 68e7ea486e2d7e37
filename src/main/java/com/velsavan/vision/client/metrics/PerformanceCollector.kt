/*
 * Builds PerformanceMetrics reports from injected memory, garbage-collection and restart readers,
 * plus counters that callers bump between reports. Each collect turns cumulative GC figures into a
 * delta against the prior call and drains the counters, so each report covers only the span since
 * the last one.
 */
package com.velsavan.vision.client.metrics

import com.velsavan.vision.core.model.PerformanceMetrics
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class PerformanceCollector(
    private val heapUsedBytes: () -> Long,
    private val heapMaxBytes: () -> Long,
    private val nonHeapUsedBytes: () -> Long,
    private val processMemoryBytes: () -> Long?,
    private val gcSnapshot: () -> GcSnapshot,
    private val restartCount: () -> Int,
) {
    private val errorCount = AtomicInteger(0)
    private val contentLoadFailures = AtomicInteger(0)
    private val blankScreenAccumulatorMs = AtomicLong(0L)
    /**
     * Starts at ZERO, so the first collect reports every collection since process start; for
     * example, runtime totals of 40 and then 43 give 40 and then 3.
     */
    private var lastGcSnapshot: GcSnapshot = GcSnapshot.ZERO

    fun recordError() { errorCount.incrementAndGet() }
    fun recordContentLoadFailure() { contentLoadFailures.incrementAndGet() }
    fun recordBlankScreenMs(ms: Long) { blankScreenAccumulatorMs.addAndGet(ms) }

    fun collect(): PerformanceMetrics {
        val currentGc = gcSnapshot()
        val delta = currentGc - lastGcSnapshot
        lastGcSnapshot = currentGc

        // getAndSet(0) reads and clears each counter atomically, so an increment racing with
        // collect lands in either this report or the next, never in neither.
        return PerformanceMetrics(
            jvmHeapUsedBytes = heapUsedBytes(),
            jvmHeapMaxBytes = heapMaxBytes(),
            jvmNonHeapUsedBytes = nonHeapUsedBytes(),
            processMemoryBytes = processMemoryBytes(),
            gcCount = delta.count,
            gcTimeMs = delta.durationMs,
            restartCount = restartCount(),
            errorCount = errorCount.getAndSet(0),
            contentLoadFailures = contentLoadFailures.getAndSet(0),
            blankScreenMs = blankScreenAccumulatorMs.getAndSet(0L).toInt(),
        )
    }

    companion object {
        fun from(provider: PlatformMetricsProvider) = PerformanceCollector(
            heapUsedBytes = provider::heapUsedBytes,
            heapMaxBytes = provider::heapMaxBytes,
            nonHeapUsedBytes = provider::nonHeapUsedBytes,
            processMemoryBytes = provider::processMemoryBytes,
            gcSnapshot = provider::gcSnapshot,
            restartCount = provider::restartCount,
        )
    }
}
