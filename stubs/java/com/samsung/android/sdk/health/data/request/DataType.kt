/* STAND-IN: data types and read requests of the Samsung Health Data SDK (see HealthDataService.kt). */
package com.samsung.android.sdk.health.data.request

import com.samsung.android.sdk.health.data.data.HealthDataPoint
import java.time.LocalDateTime

/** A kind of data that Samsung Health records, named like the SDK's types. */
abstract class DataType(val name: String) {
    /** A value held by the points of a type. */
    class Field<T>(val name: String)

    /** A type whose points can be read, with the builder of its read requests. */
    interface Readable<T, B> {
        val readDataRequestBuilder: B
    }

    abstract class ReadableType(name: String) : DataType(name),
        Readable<HealthDataPoint, ReadDataRequest.DualTimeBuilder<HealthDataPoint>> {
        override val readDataRequestBuilder: ReadDataRequest.DualTimeBuilder<HealthDataPoint>
            get() = ReadDataRequest.DualTimeBuilder(this)
    }

    override fun toString(): String = name

    class BloodPressureType internal constructor() : ReadableType("BLOOD_PRESSURE") {
        companion object {
            @JvmField val SYSTOLIC = Field<Float>("systolic")
            @JvmField val DIASTOLIC = Field<Float>("diastolic")
        }
    }

    class BodyCompositionType internal constructor() : ReadableType("BODY_COMPOSITION") {
        companion object {
            @JvmField val SKELETAL_MUSCLE_MASS = Field<Float>("skeletal_muscle_mass")
            @JvmField val MUSCLE_MASS = Field<Float>("muscle_mass")
            @JvmField val BODY_FAT_MASS = Field<Float>("body_fat_mass")
            @JvmField val FAT_FREE_MASS = Field<Float>("fat_free_mass")
            @JvmField val TOTAL_BODY_WATER = Field<Float>("total_body_water")
        }
    }

    class SleepApneaType internal constructor() : ReadableType("SLEEP_APNEA") {
        enum class DetectedSign { DETECTED, NOT_DETECTED }

        companion object {
            @JvmField val DETECTED_SIGN = Field<DetectedSign>("detected_sign")
        }
    }

    class IrregularHeartRhythmNotificationType internal constructor() :
        ReadableType("IRREGULAR_HEART_RHYTHM_NOTIFICATION") {
        enum class IrregularHeartRhythmStatus { DETECTED, NOT_DETECTED }

        companion object {
            @JvmField val STATUS = Field<IrregularHeartRhythmStatus>("status")
        }
    }

    class SkinTemperatureType internal constructor() : ReadableType("SKIN_TEMPERATURE") {
        companion object {
            @JvmField val SKIN_TEMPERATURE = Field<Float>("skin_temperature")
            @JvmField val MIN_SKIN_TEMPERATURE = Field<Float>("min_skin_temperature")
            @JvmField val MAX_SKIN_TEMPERATURE = Field<Float>("max_skin_temperature")
        }
    }
}

/** The types that SamsungHealthSync reads. */
object DataTypes {
    @JvmField val BLOOD_PRESSURE = DataType.BloodPressureType()
    @JvmField val BODY_COMPOSITION = DataType.BodyCompositionType()
    @JvmField val SLEEP_APNEA = DataType.SleepApneaType()
    @JvmField val IRREGULAR_HEART_RHYTHM_NOTIFICATION = DataType.IrregularHeartRhythmNotificationType()
    @JvmField val SKIN_TEMPERATURE = DataType.SkinTemperatureType()
}

/** A window in local time, start included, end excluded. */
class LocalTimeFilter private constructor(val start: LocalDateTime, val end: LocalDateTime) {
    companion object {
        @JvmStatic
        fun of(start: LocalDateTime, end: LocalDateTime): LocalTimeFilter {
            require(!end.isBefore(start)) { "end before start" }
            return LocalTimeFilter(start, end)
        }
    }
}

/** A read of the points of [type], in [filter] when set. */
class ReadDataRequest<T> internal constructor(val type: DataType, val filter: LocalTimeFilter?) {
    class DualTimeBuilder<T> internal constructor(private val type: DataType) {
        private var filter: LocalTimeFilter? = null

        fun setLocalTimeFilter(filter: LocalTimeFilter): DualTimeBuilder<T> = apply { this.filter = filter }

        fun build(): ReadDataRequest<T> = ReadDataRequest(type, filter)
    }
}
