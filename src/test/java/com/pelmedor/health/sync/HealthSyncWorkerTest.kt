/*
 * Runs HealthSyncWorker end to end against a FakeHealthConnect installed through
 * ShadowHealthConnect and the SyncApi server, with the device paired to user u1 in setUp. Each
 * test seeds records and runs a fresh worker. It then checks the WorkManager result, the payload
 * the server last received, and what SyncPreferences stored: summary, last result, sent ids and
 * last sync time. Notifications 4712 and 4713 are checked through the NotificationManager shadow.
 */
package com.pelmedor.health.sync

import android.app.NotificationManager
import android.content.Context
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.units.Mass
import androidx.work.ListenableWorker.Result
import app.sync.SyncPreferences
import com.pelmedor.health.appContext
import com.pelmedor.health.newWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import standin.SyncApi
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class HealthSyncWorkerTest {
    private val ctx = appContext()
    private val prefs = SyncPreferences(ctx)
    private lateinit var hc: FakeHealthConnect
    private val z: ZoneOffset = ZoneOffset.UTC

    @Before
    fun setUp() {
        StandInServer.start()
        SyncApi.reset()
        // Installing ties the fake to this test's Application. All permissions are granted, so
        // only the permission test sees a refusal.
        hc = FakeHealthConnect.install().apply { grantAll() }
        // Pairing stores the device token and user id the worker needs before it sends anything.
        pair(ctx, "u1")
    }

    /**
     * Each call builds a new worker, and runBlocking waits for doWork to finish.
     */
    private fun run(): Result = runBlocking { newWorker(HealthSyncWorker::class.java).doWork() }

    private fun posted(id: Int) = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(id) != null

    @Test
    fun sendsNewRecordsOnceAndRecordsTheSummary() {
        hc.records += StepsRecord(hoursInto(1, 8), z, hoursInto(1, 9), z, 4000, FakeHealthConnect.meta("s1", "com.sec.android.app.shealth"))
        // Steps from two origins cover the same hour, and only the com.sec.android.app.shealth
        // record's 4000 is sent, not 7900.
        hc.records += StepsRecord(hoursInto(1, 8), z, hoursInto(1, 9), z, 3900, FakeHealthConnect.meta("s2", "android"))
        hc.records += ExerciseSessionRecord(hoursInto(1, 7), z, hoursInto(1, 8), z,
            FakeHealthConnect.meta("ex1", "com.sec.android.app.shealth"), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, "Manhã", exerciseRoute = null)
        hc.records += WeightRecord(hoursInto(1, 6), z, Mass.kilograms(70.5), FakeHealthConnect.meta("w1", "com.sec.android.app.shealth"))

        assertEquals(Result.success(), run())
        val sent = SyncApi.lastPayload("u1")!!
        assertEquals(4000, sent.getJSONArray("steps").getJSONObject(0).getInt("steps"))
        // EXERCISE_TYPE_RUNNING is sent as corrida.
        assertEquals("corrida", sent.getJSONArray("exercises").getJSONObject(0).getString("exercise_type"))
        assertEquals(70.5, sent.getJSONArray("metrics").getJSONObject(0).getDouble("value"), 0.0)
        assertEquals("1 day(s) of steps · 1 exercise(s) · 1 measurement(s) · peso 1", prefs.lastSyncSummary)
        // Only exercise and measurement ids are remembered; step record ids are not.
        assertEquals(setOf("ex1", "w1"), prefs.sentIds)
        assertTrue(prefs.lastResult!!.startsWith("sent — "))

        // The second run sends the steps again, but neither the exercise nor the weight.
        assertEquals(Result.success(), run())
        val again = SyncApi.lastPayload("u1")!!
        // One day of steps is sent again, while the exercises and metrics arrays are empty.
        assertEquals(1, again.getJSONArray("steps").length())
        assertEquals(0, again.getJSONArray("exercises").length())
        assertEquals(0, again.getJSONArray("metrics").length())
    }

    @Test
    fun serverDownRetriesAndRefusalFailsWithANotice() {
        hc.records += StepsRecord(hoursInto(0, 1), z, hoursInto(0, 2), z, 100, FakeHealthConnect.meta("s1", "android"))
        // A 503 gives retry, records a network failure and leaves lastSyncMillis at 0.
        SyncApi.setOutage(503)
        assertEquals(Result.retry(), run())
        assertTrue(prefs.lastResult!!.startsWith("network failure — "))
        assertEquals(0L, prefs.lastSyncMillis)

        SyncApi.setOutage(0)
        SyncApi.reset() // the server forgot the token: 401
        // With the token unknown, the worker fails outright instead of retrying and posts
        // notification 4713.
        assertEquals(Result.failure(), run())
        assertTrue(prefs.lastResult!!.startsWith("rejected by the server — "))
        assertTrue(posted(4713))
    }

    @Test
    fun lostPermissionNotifiesOncePerDayAndSendsNothing() {
        // With no permissions the run still succeeds, so WorkManager does not retry it, and
        // notification 4712 is posted.
        hc.granted.clear()
        assertEquals(Result.success(), run())
        assertTrue(posted(4712))
        assertEquals("health data reading still needs permission", prefs.lastResult)

        // After the notifications are cleared, a second run on the same day does not post 4712
        // again and sends nothing.
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        assertEquals(Result.success(), run())
        assertTrue(!posted(4712))
        assertEquals(null, SyncApi.lastPayload("u1"))
    }

    @Test
    fun unpairedOrWithoutHealthConnectTheServerIsLeftAlone() {
        hc.records += StepsRecord(hoursInto(0, 1), z, hoursInto(0, 2), z, 100, FakeHealthConnect.meta("s1", "android"))
        // With no fake installed, Health Connect reads as unavailable, and the run succeeds
        // without sending.
        ShadowHealthConnect.installed = null
        assertEquals(Result.success(), run())
        assertEquals("Health Connect unavailable on this device", prefs.lastResult)

        // prefs.clear removes the pairing, so even with Health Connect back the worker sends
        // nothing.
        prefs.clear()
        ShadowHealthConnect.installed = hc
        assertEquals(Result.success(), run())
        assertEquals(null, SyncApi.lastPayload("u1"))
    }

    companion object {
        /** Pairs this device with [user] the way the pairing screen does, through the stand-in server. */
        fun pair(ctx: Context, user: String) {
            // The cast throws unless pairing succeeded, and the device is registered under the
            // name Robolectric.
            val paired = PelmedorSyncClient.pairDevice(SyncApi.newCode(user), "Robolectric") as PelmedorSyncClient.SyncResult.Success
            SyncPreferences(ctx).apply {
                deviceToken = paired.value.deviceToken
                userId = paired.value.userId
            }
        }
    }
}
