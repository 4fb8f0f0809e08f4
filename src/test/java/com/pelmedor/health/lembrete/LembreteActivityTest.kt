/*
 * Robolectric tests for the interval water reminder. Deep links on LembreteActivity turn it on or
 * off through AguaPrefs and the unique water work, and LembreteDeAgua is run directly. The
 * top-level notices helper is shared with the other reminder tests in this package; it returns
 * every notification the shadow NotificationManager holds.
 */
package com.pelmedor.health.lembrete

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import com.pelmedor.health.appContext
import com.pelmedor.health.newWorker
import com.pelmedor.health.openLink
import com.pelmedor.health.useTestWorkManager
import com.pelmedor.health.workStates
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import preferencias.AguaPrefs

/** The shade's notifications, for the reminder tests. */
fun notices() =
    shadowOf(appContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

@RunWith(RobolectricTestRunner::class)
class LembreteActivityTest {
    private val ctx = appContext()

    @Before
    fun setUp() = useTestWorkManager()

    @Test
    fun ligadoSchedulesTheWaterReminderAndItsWorkerNotifies() {
        // min=30 becomes the interval in minutes, stored as a Long.
        openLink(LembreteActivity::class.java, "pelmedor://lembrete?ligado=1&min=30")
        assertTrue(AguaPrefs(ctx).ativo())
        assertEquals(30L, AguaPrefs(ctx).intervalo())
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("pelmedor_lembrete_agua"))

        runBlocking { newWorker(LembreteDeAgua::class.java).doWork() }
        assertEquals(1, notices().size)

        openLink(LembreteActivity::class.java, "pelmedor://lembrete?ligado=0")
        assertFalse(AguaPrefs(ctx).ativo())
        assertEquals(listOf(WorkInfo.State.CANCELLED), workStates("pelmedor_lembrete_agua"))
    }

    @Test
    fun testarNotifiesAtOnceAndTheIntervalHasAFifteenMinuteFloor() {
        // With testar=1 in the link, the notice comes at once and ligado=1 is not applied, so the
        // reminder stays off.
        openLink(LembreteActivity::class.java, "pelmedor://lembrete?testar=1&ligado=1")
        assertEquals(1, notices().size)
        assertFalse(AguaPrefs(ctx).ativo())

        // 5 minutes is raised to the 15-minute floor, which is also WorkManager's smallest
        // periodic interval.
        openLink(LembreteActivity::class.java, "pelmedor://lembrete?ligado=1&min=5")
        assertEquals(15L, AguaPrefs(ctx).intervalo())
    }

    @Test
    fun aWorkerRunAfterTheReminderWasTurnedOffShowsNothing() {
        // Scheduling and then disabling leaves the worker to find the reminder off; a run that was
        // already due must not notify.
        LembreteDeAgua.schedule(ctx, 30L)
        LembreteDeAgua.disable(ctx)
        runBlocking { newWorker(LembreteDeAgua::class.java).doWork() }
        assertEquals(0, notices().size)
    }
}
