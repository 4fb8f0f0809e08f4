/*
 * Tests the voice workers and RetryPolicy.padrao against a local voice server and a test
 * WorkManager, with the token tok stored for every test. ConsultaDaVoz reads whether voice logging
 * is on for that token and copies the answer into PreferenciasDaVoz and the water widget's voice
 * button. EnvioDaVoz sends a queued entry: drinks already undone in WaterNotifier are dropped, a
 * lost connection is retried until the worker gives up, and a refused token locks the widgets.
 * enqueuedInput is shared with VozActivityTest so a worker can run with the exact input
 * WorkManager stored.
 */
package com.pelmedor.health.voz

import android.appwidget.AppWidgetManager
import android.view.View
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.pelmedor.health.R
import com.pelmedor.health.agua.WaterNotifier
import com.pelmedor.health.agua.WidgetDeAgua
import com.pelmedor.health.appContext
import com.pelmedor.health.newWorker
import com.pelmedor.health.useTestWorkManager
import com.pelmedor.health.workStates
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import preferencias.PreferenciasDaVoz
import standin.StandInServer
import standin.VoiceApi

/** The input WorkManager holds for the unique work [name]. */
internal fun enqueuedInput(name: String): Data {
    // single fails unless exactly one work item holds the name; the input is read from the stored
    // work spec because WorkInfo does not carry it.
    val info = WorkManager.getInstance(appContext()).getWorkInfosForUniqueWork(name).get().single()
    return WorkManagerImpl.getInstance(appContext()).workDatabase.workSpecDao().getWorkSpec(info.id.toString())!!.input
}

@RunWith(RobolectricTestRunner::class)
class VozWorkersTest {
    private val ctx = appContext()
    /**
     * A getter, so each read builds a new PreferenciasDaVoz over the same stored values.
     */
    private val prefs get() = PreferenciasDaVoz(ctx)

    @Before
    fun setUp() {
        useTestWorkManager()
        StandInServer.start()
        VoiceApi.reset()
        ctx.getSharedPreferences("pelmedor_sync", 0).edit().putString("device_token", "tok").commit()
    }

    private fun consulta() = runBlocking { newWorker(ConsultaDaVoz::class.java).doWork() }

    @Test
    fun consultaFollowsTheServerFlagAndTheWidgetsShowIt() {
        // Placing a water widget runs its update, which starts the voice query.
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = widgets.createWidget(WidgetDeAgua::class.java, R.layout.widget_agua)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("voz_consulta"))
        VoiceApi.ligar("tok", true)
        consulta()
        assertTrue(prefs.estaLigado())
        // With the server flag on, the local flag turns on and the widget view has the voice
        // button.
        assertNotNull(widgets.getViewFor(id).findViewById<View>(R.id.widget_voz))
        VoiceApi.ligar("tok", false)
        consulta()
        assertFalse(prefs.estaLigado())
        // With the flag off, the button is gone from the widget's view.
        assertNull(widgets.getViewFor(id).findViewById<View>(R.id.widget_voz))
    }

    @Test
    fun consultaFailuresKeepTheFlagAndRefusalTurnsItOff() {
        VoiceApi.ligar("tok", true)
        consulta()
        // Kept so the test can show that a failed check leaves this value unchanged.
        val ultima = prefs.obterUltimaConsulta()
        VoiceApi.fora(true)
        consulta()
        // A connection failure keeps both the flag and that value.
        assertTrue(prefs.estaLigado())
        assertEquals(ultima, prefs.obterUltimaConsulta())
        VoiceApi.fora(false)
        VoiceApi.reset() // the server no longer knows the token: 401
        consulta()
        assertFalse(prefs.estaLigado())
    }

    /**
     * Does what a confirmed entry does: adds the pending drink, builds a body with envio_id,
     * bebidas and alimentos, and enqueues it. It can then undo the entry and runs the worker once
     * with the given run attempt count.
     */
    private fun envio(id: String, ml: Int, attempt: Int = 0, alimentos: JSONArray = JSONArray(), desfeito: Boolean = false): ListenableWorker.Result {
        WaterNotifier(ctx).addPending(id, ml, System.currentTimeMillis())
        val agua = JSONObject().put("beverage", "agua").put("amount_ml", ml)
        val corpo = JSONObject().put("envio_id", id).put("bebidas", JSONArray().put(agua)).put("alimentos", alimentos)
        // Kotlin reads JavaClass.Companion as the nested class; the Java field holds the instance.
        (EnvioDaVoz::class.java.getField("Companion").get(null) as EnvioDaVoz.Companion).enqueue(ctx, corpo, id, ml)
        // The undo comes after the enqueue but before the worker runs.
        if (desfeito) WaterNotifier(ctx).remove(id)
        return runBlocking { newWorker(EnvioDaVoz::class.java, enqueuedInput("voz_envio_$id"), attempt).doWork() }
    }

    @Test
    fun anEntryUndoneOnTheWidgetDropsTheDrinksButStillSendsTheFoods() {
        VoiceApi.ligar("tok", true)
        envio("v-4", 250, desfeito = true)
        // Drinks alone, all undone: nothing is sent.
        assertTrue(VoiceApi.registros().isEmpty())

        envio("v-5", 250, alimentos = JSONArray().put(JSONObject().put("nome", "arroz")), desfeito = true)
        // With a food, a record is still sent, with empty drinks.
        val registro = VoiceApi.registros().single()
        assertEquals(0, registro.getJSONArray("bebidas").length())
        assertEquals(1, registro.getJSONArray("alimentos").length())
        assertEquals(0, WaterNotifier(ctx).pendingMl)
    }

    @Test
    fun envioRetriesWithoutConnectionThenGivesUpAndARefusedTokenLocksTheWidget() {
        VoiceApi.ligar("tok", true)
        VoiceApi.fora(true)
        // At attempt 0 without a connection, the worker asks to retry and the 300 ml stays
        // pending.
        assertEquals(ListenableWorker.Result.retry(), envio("v-1", 300))
        assertEquals(300, WaterNotifier(ctx).pendingMl)
        // At attempt 5 it gives up with success, takes the 200 ml out of pending and records an
        // error mentioning 200.
        assertEquals(ListenableWorker.Result.success(), envio("v-2", 200, attempt = 5))
        assertEquals(300, WaterNotifier(ctx).pendingMl)
        assertTrue(WaterNotifier(ctx).lastError!!.contains("200"))

        VoiceApi.fora(false)
        // After reset the token is unknown, so the send locks the widget and records nothing.
        VoiceApi.reset()
        envio("v-3", 100)
        assertTrue(WaterNotifier(ctx).isLocked())
        assertTrue(VoiceApi.registros().isEmpty())
    }

    @Test
    fun rules() {
        val p = RetryPolicy.padrao
        val hora = 60 * 60 * 1000L
        // The earlier time comes first: false when disabled, true from 0, false at one hour less 1
        // ms, true at exactly one hour, and true when the clock went backwards.
        assertFalse(p.deveAgendar(0, 10 * hora, false))
        assertTrue(p.deveAgendar(0, 10 * hora, true))
        assertFalse(p.deveAgendar(10 * hora, 10 * hora + hora - 1, true))
        assertTrue(p.deveAgendar(10 * hora, 11 * hora, true))
        assertTrue(p.deveAgendar(10 * hora, 9 * hora, true)) // clock set back

        // Blank or null recognized text gives null.
        assertNull(p.textoReconhecido("  "))
        assertNull(p.textoReconhecido(null))
        assertEquals("en-US", p.codigoDeIdioma("en"))
        assertEquals("pt-BR", p.codigoDeIdioma("pt"))

        val bebidas = listOf(RetryPolicy.Bebida("agua", 250), RetryPolicy.Bebida("cafe", 100),
            RetryPolicy.Bebida("agua", 0), RetryPolicy.Bebida("agua", -50))
        // Only agua with a positive amount counts: of 250, 100 of cafe, 0 and -50, the total is
        // 250.
        assertEquals(250, p.totalMl(bebidas))

        // Retries on 0 and 429, and on 503 only through attempt 5; never on 400 or 401.
        assertTrue(p.deveRetentar(0, 1))
        assertTrue(p.deveRetentar(503, 5))
        assertFalse(p.deveRetentar(503, 6))
        assertTrue(p.deveRetentar(429, 1))
        assertFalse(p.deveRetentar(400, 1))
        assertFalse(p.deveRetentar(401, 1))
    }
}
