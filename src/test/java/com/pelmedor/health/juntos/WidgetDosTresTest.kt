/*
 * Robolectric tests for the combined widget WidgetDosTres. Each test places the widget through the
 * shadow AppWidgetManager, counts the child views in its three row containers and reads
 * WorkManager state for the unique water sync work. setUp installs the test WorkManager before any
 * widget is placed, because placing one enqueues work.
 */
package com.pelmedor.health.juntos

import android.appwidget.AppWidgetManager
import android.view.ViewGroup
import androidx.work.WorkInfo
import com.pelmedor.health.R
import com.pelmedor.health.appContext
import com.pelmedor.health.useTestWorkManager
import com.pelmedor.health.workStates
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetDosTresTest {
    private val ctx = appContext()
    /**
     * A getter, so each use asks for the shadow of the current AppWidgetManager instance.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(ctx))

    @Before
    fun setUp() = useTestWorkManager()

    /**
     * Child counts for the plate, walks and water rows, in that order; a count of 0 means that row
     * drew nothing.
     */
    private fun rows(id: Int) = listOf(R.id.dos_tres_prato, R.id.dos_tres_walks, R.id.dos_tres_agua)
        .map { widgets.getViewFor(id).findViewById<ViewGroup>(it)!!.childCount }

    @Test
    fun placingItDrawsTheThreeRowsAndStartsTheWaterSync() {
        val id = widgets.createWidget(WidgetDosTres::class.java, R.layout.widget_dos_tres)
        assertEquals(listOf(1, 1, 1), rows(id))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("agua_periodico"))
    }

    @Test
    fun aRowThatFailsLeavesTheOtherTwoDrawn() {
        val id = widgets.createWidget(WidgetDosTres::class.java, R.layout.widget_dos_tres)
        // A damaged water store makes the water row throw.
        ctx.getSharedPreferences("pelmedor_agua_widget", 0).edit().putString("pendentes", "{").commit()
        // Calling onUpdate directly redraws the widget with the damaged store in place; the
        // expected [1, 1, 0] shows the failure stays inside the water row.
        WidgetDosTres().onUpdate(ctx, AppWidgetManager.getInstance(ctx), intArrayOf(id))
        assertEquals(listOf(1, 1, 0), rows(id))
    }
}
