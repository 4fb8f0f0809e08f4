/*
 * Checks how HealthStepsSync builds the upload payload and picks a step source, and how
 * HealthAggregator falls back to raw heart-rate samples. Both run against a FakeHealthConnect
 * passed in directly rather than installed through the shadow. Records are placed with hoursInto
 * relative to today's local midnight, with UTC offsets, and carry ids and origins from
 * FakeHealthConnect.meta. Each test builds a fresh fake.
 */
package com.pelmedor.health.sync

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.units.Mass
import app.sync.HealthAggregator
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class HealthStepsSyncTest {
    private val hc = FakeHealthConnect()
    private val z: ZoneOffset = ZoneOffset.UTC

    /**
     * One hour of steps, from 10:00 to 11:00 local on the given day, with an empty record id.
     */
    private fun steps(origin: String, count: Long, daysAgo: Long = 1) {
        hc.records += StepsRecord(hoursInto(daysAgo, 10), z, hoursInto(daysAgo, 11), z, count, FakeHealthConnect.meta("", origin))
    }

    /**
     * existing holds the record ids the server already has, and a null result means there is
     * nothing to send.
     */
    private fun payload(existing: Set<String> = emptySet()) =
        runBlocking { HealthStepsSync.collectSyncPayload(hc, 0L, null, existing) }

    /**
     * Reads source_record_id from each object of a payload array, in order.
     */
    private fun ids(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it).getString("source_record_id") }

    @Test
    fun payloadDropsRecordsTheServerKnowsAndListsTheNewIdsExercisesFirst() {
        for (id in listOf("ex1", "ex2")) {
            hc.records += ExerciseSessionRecord(hoursInto(2, 7), z, hoursInto(2, 8), z, FakeHealthConnect.meta(id, "app"),
                ExerciseSessionRecord.EXERCISE_TYPE_BIKING, exerciseRoute = null)
        }
        for (id in listOf("w1", "w2", "w3")) {
            hc.records += WeightRecord(hoursInto(2, 6), z, Mass.kilograms(70.0), FakeHealthConnect.meta(id, "app"))
        }
        hc.records += HeartRateRecord(hoursInto(2, 6), z, hoursInto(2, 7), z,
            listOf(HeartRateRecord.Sample(hoursInto(2, 6), 60)), FakeHealthConnect.meta("hr1", "app"))

        // ex1 and w2 are already known, so only ex2, w1 and w3 remain.
        val result = payload(setOf("ex1", "w2"))!!
        assertEquals(listOf("ex2"), ids(result.payload.getJSONArray("exercises")))
        val metrics = ids(result.payload.getJSONArray("metrics"))
        assertEquals(listOf("w1", "w3"), metrics.filter { it.startsWith("w") })
        // Daily aggregates have no id of their own: they always go and are never remembered.
        assertEquals(3, metrics.count { it.startsWith("agg-fc_") })
        // newRecords lists exercise ids before metric ids and leaves out the aggregates.
        assertEquals(listOf("ex2", "w1", "w3"), result.newRecords)

        // Nothing left once every id is known and there are no steps.
        hc.records.removeAll { it is HeartRateRecord }
        assertNull(payload(setOf("ex1", "ex2", "w1", "w2", "w3")))
    }

    @Test
    fun stepsComeFromSamsungHealthElseTheOnlySourceElseAllSources() {
        // With three origins present, the com.sec.android.app.shealth origin wins, and its 5000
        // steps are sent alone rather than the sum.
        steps("com.sec.android.app.shealth", 5000)
        steps("android", 4800)
        steps("com.other.tracker", 100)
        assertEquals(HealthStepsSync.StepSource.SAMSUNG, runBlocking { HealthStepsSync.checkStepSource(hc) })
        assertEquals(5000, payload()!!.payload.getJSONArray("steps").getJSONObject(0).getLong("steps"))

        hc.records.clear()
        // A single origin of com.android.healthconnect.phone is reported as APARELHO, and its
        // count is used.
        steps("com.android.healthconnect.phone", 3000)
        assertEquals(HealthStepsSync.StepSource.APARELHO, runBlocking { HealthStepsSync.checkStepSource(hc) })
        assertEquals(3000, payload()!!.payload.getJSONArray("steps").getJSONObject(0).getLong("steps"))

        // Once a second origin appears, all origins are summed per day: 3000 + 700 = 3700
        // yesterday and 50 three days ago, listed oldest first.
        steps("com.other.tracker", 700)
        steps("com.other.tracker", 50, daysAgo = 3)
        val days = payload()!!.payload.getJSONArray("steps")
        assertEquals(listOf(50L, 3700L), (0 until days.length()).map { days.getJSONObject(it).getLong("steps") })

        hc.records.clear()
        // No step records give VAZIO, and a single origin other than the device's gives
        // OUTRA_FONTE.
        assertEquals(HealthStepsSync.StepSource.VAZIO, runBlocking { HealthStepsSync.checkStepSource(hc) })
        steps("com.other.tracker", 10)
        assertEquals(HealthStepsSync.StepSource.OUTRA_FONTE, runBlocking { HealthStepsSync.checkStepSource(hc) })
    }

    @Test
    fun heartRateFallsBackToRawSamplesInsideTwentyTo250Bpm() {
        hc.records += HeartRateRecord(hoursInto(1, 9), z, hoursInto(1, 10), z,
            listOf(60L, 80L, 10L, 300L).map { HeartRateRecord.Sample(hoursInto(1, 9), it) }, FakeHealthConnect.meta("hr", "app"))
        val start = LocalDateTime.now().toLocalDate().minusDays(1).atStartOfDay()
        val end = start.plusDays(1)
        // Builds the daily records for yesterday only, from local midnight to the next midnight.
        fun daily() = runBlocking { HealthAggregator.buildDailyRecords(hc, start, start, end, ZoneId.systemDefault()) }
        fun values(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
            .filter { it.getString("metric_type").startsWith("fc_") }.associate { it.getString("metric_type") to it.getDouble("value") }

        // The aggregate counts every sample.
        assertEquals(mapOf("fc_media" to 112.0, "fc_minima" to 10.0, "fc_maxima" to 300.0), values(daily()))
        assertEquals(emptyList<String>(), HealthAggregator.lastResults)

        // When the average fails, all three values come from raw samples kept only between 20 and
        // 250 bpm. 60 and 80 give a mean of 70, a minimum of 60 and a maximum of 80.
        hc.failingMetrics += HeartRateRecord.BPM_AVG
        assertEquals(mapOf("fc_media" to 70.0, "fc_minima" to 60.0, "fc_maxima" to 80.0), values(daily()))
        // lastResults records the fallback as fc(cru:1).
        assertEquals(listOf("fc(cru:1)"), HealthAggregator.lastResults)
    }
}
