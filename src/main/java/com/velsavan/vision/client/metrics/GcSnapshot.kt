/*
 * Holds cumulative garbage-collection count and time; subtracting an earlier snapshot yields the
 * collections and milliseconds in between.
 */
package com.velsavan.vision.client.metrics

data class GcSnapshot(
    val count: Int,
    val durationMs: Long,
) {
    operator fun minus(other: GcSnapshot): GcSnapshot = GcSnapshot(
        count = this.count - other.count,
        durationMs = this.durationMs - other.durationMs,
    )

    companion object {
        val ZERO = GcSnapshot(0, 0L)
    }
}
