/*
 * STAND-IN (tests): Health Connect is a service of the device, and under Robolectric
 * HealthConnectClient.getOrCreate finds none. A test installs a FakeHealthConnect; the shadow below
 * then makes getSdkStatus/getOrCreate hand it to the app's own code, which reads from it the records
 * the test supplied and the aggregates (sums, heart-rate average/min/max) computed over them.
 */
package com.pelmedor.health.sync

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.InstantaneousRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy
import java.time.Instant
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import kotlin.reflect.KClass

/**
 * Overridden members answer from records, granted and failingMetrics, and every other
 * HealthConnectClient call goes to unused. Tests fill these collections directly before the app
 * code reads them.
 */
class FakeHealthConnect : HealthConnectClient by unused {
    /** What the device holds, as the apps that wrote it left it. */
    val records = mutableListOf<Record>()
    /**
     * Permission strings the controller reports as granted; clearing the set simulates lost
     * access.
     */
    val granted = mutableSetOf<String>()
    /** Metrics this provider fails to aggregate. */
    val failingMetrics = mutableSetOf<AggregateMetric<*>>()
    /**
     * Small pages force callers to follow page tokens. With 5 matching records, readRecords
     * returns indices 0–1 with token 2, then 2–3 with token 4, then 4 with no token.
     */
    var pageSize = 2

    fun grantAll() = granted.addAll(HealthStepsSync.requiredPermissions)

    /**
     * getGrantedPermissions returns a copy, so later changes to granted leave a set the app
     * already holds unchanged.
     */
    override val permissionController = object : PermissionController {
        override suspend fun getGrantedPermissions(): Set<String> = granted.toSet()
        override suspend fun revokeAllPermissions() = granted.clear()
    }

    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val all = matching(request.recordType, request.timeRangeFilter, request.dataOriginFilter)
        // The page token is the start index as a decimal string, and no token means index 0.
        val from = request.pageToken?.toInt() ?: 0
        // A token is returned only when records remain after this page; 4 records read from index
        // 2 give none.
        val next = (from + pageSize).takeIf { it < all.size }?.toString()
        @Suppress("UNCHECKED_CAST")
        return ReadRecordsResponse(all.subList(from, minOf(all.size, from + pageSize)) as List<T>, next)
    }

    /**
     * AggregateRequest exposes its metrics, range and origin filter only through internal getters,
     * so they are read here by reflection.
     */
    override suspend fun aggregate(request: AggregateRequest): AggregationResult =
        compute(request.internal("Metrics"), request.internal("TimeRangeFilter"), request.internal("DataOriginFilter"))

    /**
     * Splits the local-time range into consecutive slices of the request's Period and aggregates
     * each slice, clipping the last one at the range end. A three-day range with a one-day Period
     * yields three groups. A range given as Instants fails at the !! because it has no local
     * start.
     */
    override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> {
        val range: TimeRangeFilter = request.internal("TimeRangeFilter")
        val slicer: Period = request.internal("TimeRangeSlicer")
        val out = mutableListOf<AggregationResultGroupedByPeriod>()
        var start = range.localStartTime!!
        while (start.isBefore(range.localEndTime)) {
            val end = minOf(start.plus(slicer), range.localEndTime!!)
            val result = compute(request.internal("Metrics"), TimeRangeFilter.between(start, end), request.internal("DataOriginFilter"))
            out += AggregationResultGroupedByPeriod(result, start, end)
            start = end
        }
        return out
    }

    private fun compute(metrics: Set<AggregateMetric<*>>, range: TimeRangeFilter, origins: Set<DataOrigin>): AggregationResult {
        // If any requested metric is listed in failingMetrics, the whole call throws before
        // anything is computed.
        metrics.firstOrNull { it in failingMetrics }?.let { throw IllegalStateException("cannot aggregate ${it.metricKey}") }
        val longs = HashMap<String, Long>()
        val doubles = HashMap<String, Double>()
        val used = HashSet<DataOrigin>()
        // Adds one metric only if it was requested. No matching records or a null value leaves the
        // metric absent, not zero, and only a present value records the contributing origins.
        fun <R : Record> over(type: KClass<R>, metric: AggregateMetric<*>, value: (List<R>) -> Number?) {
            if (metric !in metrics) return
            val found = matching(type, range, origins)
            val v = (if (found.isEmpty()) null else value(found)) ?: return
            used += found.map { it.metadata.dataOrigin }
            // Long results go to the long map and everything else to doubles; step counts are
            // Long, while distance and energy are Double.
            if (v is Long) longs[metric.metricKey] = v else doubles[metric.metricKey] = v.toDouble()
        }
        over(StepsRecord::class, StepsRecord.COUNT_TOTAL) { r -> r.sumOf { it.count } }
        over(DistanceRecord::class, DistanceRecord.DISTANCE_TOTAL) { r -> r.sumOf { it.distance.inMeters } }
        over(ActiveCaloriesBurnedRecord::class, ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL) { r -> r.sumOf { it.energy.inKilocalories } }
        over(TotalCaloriesBurnedRecord::class, TotalCaloriesBurnedRecord.ENERGY_TOTAL) { r -> r.sumOf { it.energy.inKilocalories } }
        val bpm = { r: List<HeartRateRecord> -> r.flatMap { h -> h.samples.map { it.beatsPerMinute } } }
        // The average uses Long integer division: samples 60, 80, 10 and 300 sum to 450, and 450 /
        // 4 gives 112.
        over(HeartRateRecord::class, HeartRateRecord.BPM_AVG) { r -> bpm(r).takeIf { it.isNotEmpty() }?.let { it.sum() / it.size } }
        over(HeartRateRecord::class, HeartRateRecord.BPM_MIN) { r -> bpm(r).minOrNull() }
        over(HeartRateRecord::class, HeartRateRecord.BPM_MAX) { r -> bpm(r).maxOrNull() }
        return AggregationResult(longs, doubles, used)
    }

    /** The records of [type] that start inside [range] and come from [origins] (all when empty). */
    private fun <R : Record> matching(type: KClass<R>, range: TimeRangeFilter, origins: Set<DataOrigin>): List<R> {
        val zone = ZoneId.systemDefault()
        // Instant bounds win. Otherwise local bounds are placed in the default zone, and an open
        // side becomes Instant.MIN or Instant.MAX.
        val from = range.startTime ?: range.localStartTime?.atZone(zone)?.toInstant() ?: Instant.MIN
        val to = range.endTime ?: range.localEndTime?.atZone(zone)?.toInstant() ?: Instant.MAX
        return records.filter { type.isInstance(it) }.map { type.javaObjectType.cast(it) }.filter { r ->
            val at = (r as? IntervalRecord)?.startTime ?: (r as InstantaneousRecord).time
            // The start bound is inclusive and the end bound exclusive.
            !at.isBefore(from) && at.isBefore(to) && (origins.isEmpty() || r.metadata.dataOrigin in origins)
        }
    }

    /**
     * Calls the getter named get plus name plus $connect_client_release and casts the result
     * unchecked, so a wrong V surfaces only where the value is used.
     */
    private fun <V> Any.internal(name: String): V {
        @Suppress("UNCHECKED_CAST")
        return javaClass.getMethod("get$name\$connect_client_release").invoke(this) as V
    }

    companion object {
        /** Metadata of a record with [id] written by the app [origin]. */
        fun meta(id: String, origin: String) =
            Metadata(Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, id, DataOrigin(origin), Instant.now(), null, 0, null)

        /**
         * Registers the new fake for the current application, so HealthConnectClient.getOrCreate
         * hands it to the app.
         */
        fun install(): FakeHealthConnect = FakeHealthConnect().also { ShadowHealthConnect.installed = it }
    }
}

/** The members the app never calls: each throws. */
private val unused = Proxy.newProxyInstance(HealthConnectClient::class.java.classLoader, arrayOf(HealthConnectClient::class.java)) { _, m, _ ->
    throw UnsupportedOperationException("${m.name} is not used by the app")
} as HealthConnectClient

/** Hands the installed [FakeHealthConnect] to HealthConnectClient's callers; none = unavailable. */
@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnect {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int =
        if (installed != null) HealthConnectClient.SDK_AVAILABLE else HealthConnectClient.SDK_UNAVAILABLE

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient =
        installed ?: throw UnsupportedOperationException("SDK version too low or running in a profile")

    companion object {
        // Companion fields are static and survive from one test to the next. owner is the
        // Application that was current when installed was last set.
        private var owner: Any? = null

        /** The fake of this test: one installed for an earlier test's application counts as none. */
        var installed: FakeHealthConnect? = null
            get() = field.takeIf { owner === RuntimeEnvironment.getApplication() }
            set(value) {
                field = value
                // Setting null also records the owner, so clearing the fake applies to this test
                // only.
                owner = RuntimeEnvironment.getApplication()
            }
    }
}

/** Local midnight of [daysAgo] days ago plus [hours], as an Instant. */
fun hoursInto(daysAgo: Long, hours: Long): Instant =
    LocalDateTime.now().toLocalDate().minusDays(daysAgo).atStartOfDay().plusHours(hours).atZone(ZoneId.systemDefault()).toInstant()
