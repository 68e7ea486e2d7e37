package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/** Device performance snapshot carried in a heartbeat; counters cover the time since the last one. */
@Serializable
data class PerformanceMetrics(
    val jvmHeapUsedBytes: Long,
    val jvmHeapMaxBytes: Long,
    val jvmNonHeapUsedBytes: Long,
    val processMemoryBytes: Long?,
    val gcCount: Int,
    val gcTimeMs: Long,
    val restartCount: Int,
    val errorCount: Int,
    val contentLoadFailures: Int,
    val blankScreenMs: Int,
)
