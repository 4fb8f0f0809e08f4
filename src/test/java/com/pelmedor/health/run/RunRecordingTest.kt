/*
 * Drives a GPS run recording end to end under Robolectric. Links opened on RunActivity produce
 * service intents, which the test hands to one GravadorDoRun instance. Simulated GPS fixes move
 * the recorder, and RunListener reads back the status and distance it keeps. Finishing queues
 * unique upload work named after the envio id, which the test runs by hand with EnvioDoRun against
 * the RunApi server started in setUp. Tests that expect a recording grant permissions first,
 * because a start link is held back until they are granted.
 */
package com.pelmedor.health.run

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import bilingual.LocaleManager
import com.pelmedor.health.R
import com.pelmedor.health.appContext
import com.pelmedor.health.newWorker
import com.pelmedor.health.openLink
import com.pelmedor.health.useTestWorkManager
import com.pelmedor.health.workStates
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import standin.RunApi
import standin.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RunRecordingTest {
    private val ctx = appContext()
    private val app get() = shadowOf(ctx as Application)
    private val key = "chave-de-teste-0123456789"
    private val start = "acao=iniciar&envio=run-0001&chave=$key&usuario=ana&tipo=corrida"
    /**
     * Built lazily once per test and reused by every link call, so pausar, retomar and terminar
     * all reach the same recorder, as repeated onStartCommand calls would on a device.
     */
    private val service by lazy { Robolectric.buildService(GravadorDoRun::class.java).create().get() }
    /**
     * A new RunListener on every read, so each assertion sees the recorder's current stored state
     * rather than an earlier snapshot.
     */
    private val state get() = RunListener(ctx)

    @Before
    fun setUp() {
        useTestWorkManager()
        StandInServer.start()
        RunApi.reset()
    }

    /**
     * The run tests need fine location, coarse location and notifications before a start link
     * reaches the service.
     */
    private fun grant() = app.grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)

    /** Opens the link and hands what it started to the one service instance, as Android does. */
    private fun link(query: String): Intent? {
        openLink(RunActivity::class.java, "pelmedor://run?$query")
        // nextStartedService takes the queued intent, so each call sees only what this link
        // started. Null means the link started nothing, which badLinksAreIgnored relies on.
        return app.nextStartedService?.also { service.onStartCommand(it, 0, 1) }
    }

    /** A GPS reading at [north] metres north of the start, after [seconds] more seconds. */
    private fun at(north: Double, seconds: Long = 5, accuracy: Float = 5f) {
        // The clock moves first, so each fix carries a later elapsed-realtime stamp. The default
        // is five seconds between readings, and 61 seconds is used to trigger the standing-still
        // pause.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            // 111,195 metres per degree of latitude converts the offset. at(100.0) adds about
            // 0.000899 degrees, so fixes at 0 and 100 lie 100 metres apart, well within the 2 m
            // tolerance of the assertions.
            latitude = -23.5 + north / 111_195.0
            longitude = -46.6
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(l)
        // Idling the main looper delivers the simulated fix to the listeners before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun km() = state.distance() / 1000.0

    @Test
    fun aLinkedRunRecordsPausesResumesAndFinishesToTheServer() {
        grant()
        RunApi.chave("ana", key)
        val started = link(start)!!
        assertEquals("com.pelmedor.health.run.INICIAR", started.action)
        assertEquals("gravando", state.status())
        assertEquals("corrida", state.sportType())
        val notice = shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE)
        assertEquals(LocaleManager.text(ctx, R.string.walks_corrida), notice.toString().substringAfter(" · "))
        at(0.0)
        at(100.0)
        assertEquals(0.100, km(), 0.002)

        link("acao=pausar")
        assertEquals("pausado", state.status())
        // While paused, the fix at 300 m adds nothing, so the distance stays at 0.100 km.
        at(300.0)
        assertEquals(0.100, km(), 0.002)

        link("acao=retomar&envio=run-0001&usuario=ana")
        assertEquals("gravando", state.status())
        // After resuming, the first fix at 300 m only sets a new starting point, so the 200 m
        // moved while paused is not counted. The move to 450 m adds 150 m, giving 0.250 km.
        at(300.0)
        at(450.0)
        assertEquals(0.250, km(), 0.002)

        link("acao=terminar")
        assertNull(state.status())
        // Finishing queues unique work named run- plus the envio id, and it stays ENQUEUED until
        // upload runs it.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("run-run-0001"))
        assertEquals(ListenableWorker.Result.success(), upload("run-run-0001"))
        val sent = RunApi.atividades("ana").single()
        assertEquals("run-0001", sent.getString("envio_id"))
        assertEquals("corrida", sent.getString("tipo"))
        // The uploaded distance matches the 250 m recorded, to within 3 m.
        assertEquals(250.0, sent.getDouble("distancia_m"), 3.0)
    }

    @Test
    fun discardingDropsTheRunAndAWrongKeyIsRefusedForGood() {
        grant()
        link(start)
        at(0.0)
        at(50.0)
        // Discarding ends the run without queuing any upload work under its name.
        link("acao=descartar")
        assertNull(state.status())
        assertEquals(emptyList<WorkInfo.State>(), workStates("run-run-0001"))

        // The server never gave this key to ana: the finished run is refused, not retried.
        RunApi.chave("ana", "outra-chave-0123456789")
        link(start.replace("run-0001", "run-0002"))
        link("acao=terminar")
        // The upload returns Result.failure instead of retry, and the server keeps no activity for
        // the user.
        assertEquals(ListenableWorker.Result.failure(), upload("run-run-0002"))
        assertEquals(0, RunApi.atividades("ana").size)
    }

    @Test
    fun badLinksAreIgnored() {
        grant()
        // Each link breaks one rule: an envio id with a slash, a too-short chave, a blank usuario
        // or an unknown acao. None may start the service or leave a status behind.
        for (bad in listOf("acao=iniciar&envio=a/b&chave=$key&usuario=ana",
                "acao=iniciar&envio=run-0001&chave=curta&usuario=ana",
                "acao=iniciar&envio=run-0001&chave=$key&usuario=%20",
                "acao=correr")) {
            assertNull(bad, link(bad))
        }
        assertNull(state.status())
    }

    @Test
    fun precisionAsksOnlyForLocationAndStartWaitsForIt() {
        val precisao = openLink(RunActivity::class.java, "pelmedor://run?acao=precisao")
        // The precisao link requests only the two location permissions, never notifications, and
        // starts no service.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
            shadowOf(precisao).lastRequestedPermission.requestedPermissions.toList())
        assertNull(app.nextStartedService)

        val iniciar = openLink(RunActivity::class.java, "pelmedor://run?$start")
        assertNull(app.nextStartedService)
        grant()
        val request = shadowOf(iniciar).lastRequestedPermission
        // An all-zero result array means every permission was granted, since PERMISSION_GRANTED is
        // 0. Only then does the held start link reach the service.
        iniciar.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size))
        assertEquals("com.pelmedor.health.run.INICIAR", app.nextStartedService?.action)
    }

    @Test
    fun inaccurateOrJitteringReadingsAddNothingAndStandingStillPausesUntilMovingAgain() {
        grant()
        link(start)
        at(0.0)
        // A fix with 80 m accuracy is dropped, so the 400 m jump adds nothing. The 3 m and 1 m
        // fixes count as jitter, so the total stays at 0.0 km.
        at(400.0, accuracy = 80f)
        at(3.0)
        at(1.0)
        assertEquals(0.0, km(), 0.0)

        // After 61 seconds with the position still within a few metres, the recording pauses
        // itself.
        at(2.0, seconds = 61)
        assertEquals("pausado", state.status())
        assertEquals(true, state.isAutoPaused())

        // Moving to 40 m resumes the recording, and the move counts, giving about 0.040 km.
        at(40.0)
        assertEquals("gravando", state.status())
        assertEquals(0.040, km(), 0.002)
    }

    /** Runs the queued upload [name] as WorkManager would, with the input it was queued with. */
    private fun upload(name: String): ListenableWorker.Result {
        // single() fails the test unless exactly one work item was queued under the name.
        val id = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get().single().id
        // The worker is built with the input Data stored in WorkManager's database, so the upload
        // sees exactly what the recorder queued.
        val input = WorkManagerImpl.getInstance(ctx).workDatabase.workSpecDao().getWorkSpec(id.toString())!!.input
        return runBlocking { newWorker(EnvioDoRun::class.java, input).doWork() }
    }
}
