/*
 * Robolectric test for the daily pause reminder. A single flow opens PausaActivity links to set
 * the language and time, runs LembreteDaPausa directly, then cancels, and finally sends a test
 * notice. The title is checked in Portuguese because the first link set idioma=pt.
 */
package com.pelmedor.health.lembrete

import androidx.work.WorkInfo
import bilingual.LocaleManager
import com.pelmedor.health.appContext
import com.pelmedor.health.newWorker
import com.pelmedor.health.openLink
import com.pelmedor.health.useTestWorkManager
import com.pelmedor.health.workStates
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PausaActivityTest {
    @Before
    fun setUp() = useTestWorkManager()

    @Test
    fun horaSchedulesTheDailyPauseWhoseWorkerNotifiesAndLigadoZeroCancels() {
        openLink(PausaActivity::class.java, "pelmedor://pausa?hora=15:00&idioma=pt")
        assertEquals("pt", LocaleManager.language(appContext()))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("pelmedor_lembrete_pausa"))

        runBlocking { newWorker(LembreteDaPausa::class.java).doWork() }
        assertEquals("Hora da pausa", notices().single().extras.getString("android.title"))

        // Cancelling also clears the notice the worker posted, so the shade is empty before
        // testar=1 adds one.
        openLink(PausaActivity::class.java, "pelmedor://pausa?ligado=0")
        assertEquals(listOf(WorkInfo.State.CANCELLED), workStates("pelmedor_lembrete_pausa"))
        assertEquals(0, notices().size)

        openLink(PausaActivity::class.java, "pelmedor://pausa?testar=1")
        assertEquals(1, notices().size)
    }
}
