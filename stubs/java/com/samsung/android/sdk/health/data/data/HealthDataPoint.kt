/* STAND-IN: a data point of the Samsung Health Data SDK (see HealthDataService.kt). */
package com.samsung.android.sdk.health.data.data

import com.samsung.android.sdk.health.data.request.DataType
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

/** One record of [type]: its id, when it started, and a value for each of its fields. */
class HealthDataPoint(
    val type: DataType,
    val uid: String,
    val startTime: Instant,
    val zoneOffset: ZoneOffset,
    private val values: Map<DataType.Field<*>, Any>,
) {
    val localStart: LocalDateTime get() = LocalDateTime.ofInstant(startTime, zoneOffset)

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(field: DataType.Field<T>): T? = values[field] as T?
}
