/*
 * End-to-end tests of the quick water widget against WaterApi. A tap stores a pending entry and
 * enqueues a unique send job. The send worker is then run directly. Status text, undo button and
 * lock are read back from the hosted view. setUp installs the in-memory WorkManager, starts
 * StandInServer and resets WaterApi. signIn writes the device token and registers it with a goal.
 */
package com.pelmedor.health.agua

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.workDataOf
import bilingual.LocaleManager
import com.pelmedor.health.R
import com.pelmedor.health.appContext
import com.pelmedor.health.newWorker
import com.pelmedor.health.useTestWorkManager
import com.pelmedor.health.workStates
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import standin.StandInServer
import standin.WaterApi

@RunWith(RobolectricTestRunner::class)
class WaterWidgetTest {
    private val ctx = appContext()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(ctx))

    @Before
    fun setUp() {
        useTestWorkManager()
        StandInServer.start()
        WaterApi.reset()
    }

    private fun signIn(token: String = "tok-agua", goal: Int? = 2000) {
        // Writes device_token into pelmedor_sync with commit, so it is on disk before the next
        // tap.
        ctx.getSharedPreferences("pelmedor_sync", 0).edit().putString("device_token", token).commit()
        WaterApi.signIn(token, goal)
    }

    /**
     * Creating the widget through the shadow manager runs its provider and returns the view it
     * rendered.
     */
    private fun placeQuick(): View = widgets.getViewFor(widgets.createWidget(WidgetDeAguaRapida::class.java, R.layout.widget_agua_rapida))

    private fun tap(view: View, id: Int) {
        view.findViewById<View>(id)!!.performClick()
        // Clicks post their work to the main looper; idling it runs that work before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    /** Runs the send of [entry] as WorkManager would once its cool-down is over. */
    private fun send(entry: WaterNotifier.PendingEntry, attempt: Int = 0) = runBlocking {
        // tocou_em is set one full cool-down before the entry's creation time, so the worker sees
        // the cool-down as already over.
        newWorker(EnvioDeAgua::class.java, workDataOf("ml" to entry.ml, "envio" to entry.id,
            "tocou_em" to entry.createdAt - RouteAvailabilityTimer.COOLDOWN_MS), attempt).doWork()
    }

    @Test
    fun adding250StoresItShowsUndoSendsOnceAndShowsTheServerTotal() {
        signIn()
        val view = placeQuick()
        // Placing the widget is enough to schedule the periodic agua_periodico job.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("agua_periodico"))
        tap(view, R.id.water_add_250)
        val entry = WaterNotifier(ctx).lastEntry!!
        assertEquals(250, entry.ml)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.water_undo)!!.visibility)
        assertEquals(LocaleManager.format(ctx, R.string.water_registered, 250), text(view, R.id.water_status))
        // Each entry gets its own unique send job, named from its id.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates(EnvioDeAgua.workName(entry.id)))

        // Running the same send twice succeeds both times but adds 250 only once. The server total
        // is 250, nothing is pending, undo is hidden, and 2000 − 250 = 1750 remains.
        assertEquals(ListenableWorker.Result.success(), send(entry))
        assertEquals(ListenableWorker.Result.success(), send(entry))
        assertEquals(250, WaterApi.total("tok-agua"))
        assertEquals(0, WaterNotifier(ctx).pendingMl)
        assertEquals(View.GONE, view.findViewById<View>(R.id.water_undo)!!.visibility)
        assertEquals(LocaleManager.format(ctx, R.string.water_remaining, 1750), text(view, R.id.water_status))
    }

    @Test
    fun undoBeforeTheSendCancelsIt() {
        signIn()
        val view = placeQuick()
        tap(view, R.id.water_add_500)
        val entry = WaterNotifier(ctx).lastEntry!!
        // Undo within the cool-down clears the pending amount and cancels the job, and a later run
        // of the worker sends nothing.
        tap(view, R.id.water_undo)
        assertEquals(0, WaterNotifier(ctx).pendingMl)
        assertEquals(listOf(WorkInfo.State.CANCELLED), workStates(EnvioDeAgua.workName(entry.id)))
        send(entry)
        assertEquals(0, WaterApi.total("tok-agua"))
    }

    @Test
    fun signedOutTheButtonsOpenTheApp() {
        // Without a token, a tap stores nothing and opens the app at its hidratacao page.
        val view = placeQuick()
        tap(view, R.id.water_add_250)
        val started = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals("hidratacao", started.data!!.getQueryParameter("ir"))
        assertEquals(0, WaterNotifier(ctx).pendingMl)
        assertEquals(LocaleManager.text(ctx, R.string.water_signed_out), text(view, R.id.water_status))
    }

    @Test
    fun aRefusedAmountShowsTheServersDetailAndARefusedTokenLocksTheWidget() {
        signIn()
        val view = placeQuick()
        // The server refuses 6000 ml. Its detail, in the active language, appears in the status
        // and the entry is dropped.
        WaterNotifier(ctx).addPending("w-big", 6000, System.currentTimeMillis())
        send(WaterNotifier(ctx).lastEntry!!)
        val detail = if (LocaleManager.isEnglish(ctx)) "Invalid amount." else "Quantidade inválida."
        assertEquals(LocaleManager.format(ctx, R.string.water_http_error, detail), text(view, R.id.water_status))
        assertEquals(0, WaterNotifier(ctx).pendingMl)

        // After the reset the old token is unknown, so the next send is refused and locks the
        // widget until a new token is signed in.
        WaterApi.reset()
        tap(view, R.id.water_add_250)
        send(WaterNotifier(ctx).lastEntry!!)
        assertTrue(WaterNotifier(ctx).isLocked())
        assertEquals(LocaleManager.text(ctx, R.string.water_signed_out), text(view, R.id.water_status))
        signIn("tok-novo")
        assertEquals(false, WaterNotifier(ctx).isLocked())
    }

    @Test
    fun aServerErrorRetriesThenGivesUpWithANotice() {
        signIn()
        val view = placeQuick()
        tap(view, R.id.water_add_250)
        val entry = WaterNotifier(ctx).lastEntry!!
        WaterApi.down(true)
        // While the server is down, the send asks for a retry and keeps the 250 pending; at
        // attempt 5 it gives up with success, drops the entry and shows the failure notice.
        assertEquals(ListenableWorker.Result.retry(), send(entry))
        assertEquals(250, WaterNotifier(ctx).pendingMl)
        assertEquals(ListenableWorker.Result.success(), send(entry, attempt = 5))
        assertEquals(0, WaterNotifier(ctx).pendingMl)
        assertEquals(LocaleManager.format(ctx, R.string.water_send_failed, 250), text(view, R.id.water_status))
    }

    @Test
    fun thePeriodicReadShowsTheDaysTotalAndGoal() {
        signIn(goal = 1000)
        WaterApi.add("tok-agua", "voz-1", 1200)
        val id = widgets.createWidget(WidgetDeAgua::class.java, R.layout.widget_agua)
        // With no input data the worker only reads the day. 1200 ml shows as 1.2 in the locale's
        // format, and because it passes the 1000 goal, the status reads goal reached.
        runBlocking { newWorker(EnvioDeAgua::class.java).doWork() }
        val view = widgets.getViewFor(id)
        assertEquals(String.format(LocaleManager.locale(ctx), "%.1f", 1.2), text(view, R.id.water_total))
        assertEquals(LocaleManager.text(ctx, R.string.water_goal_reached), text(view, R.id.water_status))
    }
}
