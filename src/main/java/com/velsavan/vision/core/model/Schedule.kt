/*
 * Models a schedule for kotlinx.serialization as either "always" or "scheduled", where the latter
 * holds optional date, time and day-list fields.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Schedule {
    @Serializable
    @SerialName("always")
    data object Always : Schedule()

    /**
     * Every field defaults to null, so a bare "scheduled" entry decodes with all fields null.
     */
    @Serializable
    @SerialName("scheduled")
    data class Scheduled(
        val dateStart: String? = null,
        val dateEnd: String? = null,
        val timeStart: String? = null,
        val timeEnd: String? = null,
        val days: List<Int>? = null
    ) : Schedule()
}
