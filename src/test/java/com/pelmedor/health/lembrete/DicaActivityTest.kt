/*
 * Robolectric tests for the daily tip reminder. Deep links opened on DicaActivity set DicaPrefs,
 * the app language and the unique daily work, while LembreteDaDica.decideAction is called directly
 * with a fixed date and clock time. The link tests rely on setUp installing the test WorkManager,
 * so workStates can read the work by its unique name. The window test needs no link, since it
 * writes hora and dataFim straight into the prefs.
 */
package com.pelmedor.health.lembrete

import androidx.work.WorkInfo
import bilingual.LocaleManager
import com.pelmedor.health.appContext
import com.pelmedor.health.openLink
import com.pelmedor.health.useTestWorkManager
import com.pelmedor.health.workStates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import preferencias.DicaPrefs
import java.time.LocalDate
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class DicaActivityTest {
    private val ctx = appContext()
    private val prefs = DicaPrefs(ctx)

    @Before
    fun setUp() = useTestWorkManager()

    @Test
    fun horaSchedulesTheDailyTipAndLigadoZeroTurnsItOff() {
        // One link sets the time, the last day and the language together; the daily work must be
        // ENQUEUED right after.
        openLink(DicaActivity::class.java, "pelmedor://dica?hora=08:30&ate=2027-03-01&idioma=en")
        assertTrue(prefs.ativo())
        assertEquals("08:30", prefs.hora())
        assertEquals("2027-03-01", prefs.dataFim())
        assertEquals("en", LocaleManager.language(ctx))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("pelmedor_dica_do_dia"))

        // testar=1 posts a notice at once, and its title is in English because of the idioma=en
        // set above.
        openLink(DicaActivity::class.java, "pelmedor://dica?testar=1")
        assertEquals("Tip of the day", notices().single().extras.getString("android.title"))

        // ligado=0 turns the tip off, cancels the unique work and leaves no notice in the shade.
        openLink(DicaActivity::class.java, "pelmedor://dica?ligado=0")
        assertFalse(prefs.ativo())
        assertEquals(listOf(WorkInfo.State.CANCELLED), workStates("pelmedor_dica_do_dia"))
        assertEquals(0, notices().size)
    }

    @Test
    fun theNoticeIsInTheAppLanguageOnAPhoneInEnglish() {
        openLink(DicaActivity::class.java, "pelmedor://dica?hora=08:30&idioma=pt")
        openLink(DicaActivity::class.java, "pelmedor://dica?testar=1")
        val aviso = notices().single()
        assertEquals("Dica do dia", aviso.extras.getString("android.title"))
        // The public version, shown on a locked screen, must carry the same Portuguese title.
        assertEquals("Dica do dia", aviso.publicVersion.extras.getString("android.title"))
    }

    @Test
    fun theTipWindowOpensTenMinutesEarlyClosesAtTenPmAndEndsAfterTheLastDay() {
        prefs.setHora("09:00")
        prefs.setDataFim("2027-03-01")
        val dia = LocalDate.parse("2027-03-01")
        // Asks for the action at a given clock time, on the last day unless another date is
        // passed.
        fun at(hora: String, hoje: LocalDate = dia) = LembreteDaDica.decideAction(prefs, hoje, LocalTime.parse(hora))

        // With hora 09:00 the window opens ten minutes earlier: 08:49 waits and 08:50 notifies. By
        // 22:00 the window is closed again.
        assertEquals(LembreteDaDica.Acao.ESPERAR, at("08:49"))
        assertEquals(LembreteDaDica.Acao.AVISAR, at("08:50"))
        assertEquals(LembreteDaDica.Acao.AVISAR, at("21:59"))
        assertEquals(LembreteDaDica.Acao.ESPERAR, at("22:00"))
        // On the day after dataFim the tip is over, whatever the time.
        assertEquals(LembreteDaDica.Acao.ACABOU, at("12:00", dia.plusDays(1)))
        // Once a notice is recorded for the day, the rest of that same day only waits.
        prefs.setUltimoAviso(dia.toString())
        assertEquals(LembreteDaDica.Acao.ESPERAR, at("12:00"))
    }
}
