/*
 * Robolectric tests for the single dose reminder set by deep links on DoseActivity. The link
 * writes DosePrefs and enqueues or cancels the unique dose work. LembreteDeDose is run directly to
 * check that it notifies on its day and records that day. The second test checks that a past
 * moment stores the day but queues nothing, and that an unparsable day leaves the stored one
 * alone.
 */
package com.pelmedor.health.lembrete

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
import preferencias.DosePrefs
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class DoseActivityTest {
    private val ctx = appContext()
    private val prefs = DosePrefs(ctx)

    @Before
    fun setUp() = useTestWorkManager()

    @Test
    fun diaSchedulesTheDoseNoticeWhichFiresOnItsDay() {
        // Tomorrow keeps the moment in the future, so the work gets queued.
        val amanha = LocalDate.now().plusDays(1).toString()
        openLink(DoseActivity::class.java, "pelmedor://dose?dia=$amanha&hora=09:00")
        assertTrue(prefs.ativo())
        assertEquals(amanha, prefs.dia())
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("pelmedor_lembrete_dose"))

        // Moving the day to today before running the worker makes this the notice day, without
        // waiting for the scheduled delay.
        prefs.setDia(LocalDate.now().toString())
        runBlocking { newWorker(LembreteDeDose::class.java).doWork() }
        assertEquals(1, notices().size)
        assertEquals(LocalDate.now().toString(), prefs.diaAvisado())

        openLink(DoseActivity::class.java, "pelmedor://dose?ligado=0")
        assertFalse(prefs.ativo())
        assertEquals(listOf(WorkInfo.State.CANCELLED), workStates("pelmedor_lembrete_dose"))
    }

    @Test
    fun aPastMomentQueuesNothingAndAnInvalidDateChangesNothing() {
        openLink(DoseActivity::class.java, "pelmedor://dose?dia=2020-01-01&hora=09:00")
        assertEquals("2020-01-01", prefs.dia())
        assertEquals(emptyList<WorkInfo.State>(), workStates("pelmedor_lembrete_dose"))

        // amanha is not an ISO date, so the stored 2020-01-01 must survive.
        openLink(DoseActivity::class.java, "pelmedor://dose?dia=amanha")
        assertEquals("2020-01-01", prefs.dia())

        // testar=1 still notifies, even though the stored moment is past and no work is queued.
        openLink(DoseActivity::class.java, "pelmedor://dose?testar=1")
        assertEquals(1, notices().size)
    }
}
