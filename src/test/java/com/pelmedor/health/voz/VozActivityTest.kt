/*
 * Tests the voice logging screen VozActivity end to end under Robolectric with the app in
 * Portuguese. Tests that need a signed-in user store a device token in the pelmedor_sync
 * preferences and set how the voice server treats it. Each test then starts the activity and
 * answers the recognizer it launched through speak. The answer helper waits for the dialog that
 * follows the background send. The cases cover confirming a drink, which counts it at once in
 * WaterNotifier and hands the send to EnvioDaVoz work; a meal spoken from the water widget;
 * unclear text and a lost connection; a missing token; and server refusals.
 */
package com.pelmedor.health.voz

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import bilingual.LocaleManager
import com.pelmedor.health.R
import com.pelmedor.health.agua.WaterNotifier
import com.pelmedor.health.agua.WidgetDeAgua
import com.pelmedor.health.appContext
import com.pelmedor.health.newWorker
import com.pelmedor.health.useTestWorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import preferencias.PreferenciasDaVoz
import standin.StandInServer
import standin.VoiceApi
import standin.WaterApi

@RunWith(RobolectricTestRunner::class)
class VozActivityTest {
    private val ctx = appContext()

    @Before
    fun setUp() {
        useTestWorkManager()
        StandInServer.start()
        VoiceApi.reset()
        WaterApi.reset()
        LocaleManager.setLocale(ctx, "pt")
    }

    private fun signIn(token: String) =
        ctx.getSharedPreferences("pelmedor_sync", 0).edit().putString("device_token", token).commit()

    private fun start(): VozActivity = Robolectric.buildActivity(VozActivity::class.java).setup().get()

    /** Answers the recognizer the activity opened with [texto], as the speech app would. */
    private fun speak(activity: VozActivity, texto: String) {
        // Takes the recognizer request the activity launched; a failure here means no recognizer
        // was started.
        val pedido = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, pedido.intent.action)
        // The language extra follows the Portuguese locale set in setUp.
        assertEquals("pt-BR", pedido.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        val resultado = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(texto))
        // Returns a single recognized phrase, as a speech app would.
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, resultado)
    }

    /** The dialog shown once the background send answers. */
    private fun answer(): AlertDialog {
        // The title shown while sending; any other showing dialog is the answer.
        val enviando = LocaleManager.text(ctx, R.string.voz_titulo_enviando)
        // Up to 400 rounds of 10 ms each, about four seconds, idling the main looper every round
        // so the send's result reaches the UI.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            val d = ShadowAlertDialog.getLatestAlertDialog()
            if (d != null && d.isShowing && shadowOf(d).title != enviando) return d
            Thread.sleep(10)
        }
        throw AssertionError("no answer from the send")
    }

    private fun AlertDialog.click(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun spokenDrinkIsConfirmedCountedAtOnceAndSentOnce() {
        signIn("tok")
        // The voice server accepts this token with voice logging turned on.
        VoiceApi.ligar("tok", true)
        val activity = start()
        // The spaces around the phrase are part of the spoken text; the summary shows it trimmed.
        speak(activity, "  250 ml de água ")
        val resumo = answer()
        assertTrue(shadowOf(resumo).message.toString().contains("Registrar: 250 ml de água"))

        // Confirming closes the screen and counts 250 ml as pending at once, before any send has
        // run.
        resumo.click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        val notifier = WaterNotifier(ctx)
        assertEquals(250, notifier.pendingMl)
        val id = notifier.lastEntry!!.id
        // The send is unique work named after the entry id.
        val input = enqueuedInput("voz_envio_$id")
        // The worker runs twice, yet the server records the envio_id only once.
        repeat(2) { runBlocking { newWorker(EnvioDaVoz::class.java, input).doWork() } }
        assertEquals(listOf(id), VoiceApi.registros().map { it.getString("envio_id") })
        assertEquals(250, VoiceApi.registros()[0].getJSONArray("bebidas").getJSONObject(0).getInt("amount_ml"))
        // After the send, pending falls to 0 and the token's water total is 250.
        assertEquals(0, notifier.pendingMl)
        assertEquals(250, WaterApi.total("tok"))
    }

    @Test
    fun aMealSpokenFromTheWidgetIsConfirmedAndSentToTheDiary() {
        signIn("tok")
        VoiceApi.ligar("tok", true)
        // The widget shows its voice button only while this local flag is on.
        PreferenciasDaVoz(ctx).definirLigado(true)
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val widget = widgets.getViewFor(widgets.createWidget(WidgetDeAgua::class.java, R.layout.widget_agua))
        // The voice button's intent is what opens the activity here.
        widget.findViewById<View>(R.id.widget_voz)!!.performClick()
        val abrir = shadowOf(ctx as Application).nextStartedActivity
        val activity = Robolectric.buildActivity(VozActivity::class.java, abrir).setup().get()
        speak(activity, "200 ml de suco e um prato de arroz com feijão")
        val resumo = answer()
        val mensagem = shadowOf(resumo).message.toString()
        // Drinks and foods share one summary line, and the foods notice ends the message.
        assertTrue(mensagem.contains("Registrar: 200 ml de suco, arroz, feijão"))
        assertTrue(mensagem.endsWith(LocaleManager.text(ctx, R.string.voz_aviso_de_alimentos)))

        resumo.click(DialogInterface.BUTTON_POSITIVE)
        // Confirming a meal shows a toast saying the foods were sent.
        assertEquals(LocaleManager.text(ctx, R.string.voz_alimentos_enviados), ShadowToast.getTextOfLatestToast())
        // This send is found by its tag rather than a unique name, and its input is read from the
        // WorkManager database.
        val envio = WorkManager.getInstance(ctx).getWorkInfosByTag(EnvioDaVoz::class.java.name).get().single()
        val input = WorkManagerImpl.getInstance(ctx).workDatabase.workSpecDao().getWorkSpec(envio.id.toString())!!.input
        runBlocking { newWorker(EnvioDaVoz::class.java, input).doWork() }
        val alimentos = VoiceApi.registros().single().getJSONArray("alimentos")
        // Foods reach the server in spoken order.
        assertEquals(listOf("arroz", "feijão"), (0 until alimentos.length()).map { alimentos.getJSONObject(it).getString("food") })
    }

    @Test
    fun unclearTextAsksAgainAndNoConnectionOffersToResend() {
        signIn("tok")
        VoiceApi.ligar("tok", true)
        val activity = start()
        speak(activity, "bebi bastante")
        val pergunta = answer()
        assertEquals("Quanto você bebeu, e o quê?", shadowOf(pergunta).message.toString())
        // Confirming the question reopens the recognizer, which the next speak relies on.
        pergunta.click(DialogInterface.BUTTON_POSITIVE)

        // The voice server is now unreachable.
        VoiceApi.fora(true)
        speak(activity, "1 litro de chá")
        val semConexao = answer()
        assertEquals(LocaleManager.text(ctx, R.string.voz_erro_de_conexao), shadowOf(semConexao).message.toString())
        VoiceApi.fora(false)
        // With the server back, confirming resends the same text, and 1 litro comes back as 1000
        // ml.
        semConexao.click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(shadowOf(answer()).message.toString().contains("1000 ml de chá"))
        // The screen stays open through the retry.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun signedOutOpensTheApp() {
        val activity = start()
        assertTrue(activity.isFinishing)
        // With no token stored, the screen finishes at once, shows a toast and opens the app with
        // ir=hidratacao.
        assertEquals(LocaleManager.text(ctx, R.string.voz_acesso_indisponivel), ShadowToast.getTextOfLatestToast())
        assertEquals("hidratacao", shadowOf(activity).nextStartedActivity.data!!.getQueryParameter("ir"))
    }

    @Test
    fun serverRefusals() {
        // Voice logging turned off on the server: the local flag goes off and the server's reason shows.
        signIn("tok")
        VoiceApi.ligar("tok", false)
        PreferenciasDaVoz(ctx).definirLigado(true)
        val activity = start()
        speak(activity, "250 ml de água")
        assertEquals("O registro por voz está desligado.", shadowOf(answer()).message.toString())
        // The server's refusal also turns the local flag off.
        assertFalse(PreferenciasDaVoz(ctx).estaLigado())

        // A token the server refuses locks the water widgets and opens the app.
        signIn("outro")
        val second = start()
        speak(second, "250 ml de água")
        // Polls for up to about four seconds until the screen finishes.
        repeat(400) { if (!second.isFinishing) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertTrue(second.isFinishing)
        // The refused token locks the water widgets.
        assertTrue(WaterNotifier(ctx).isLocked())
        assertEquals("hidratacao", shadowOf(second).nextStartedActivity.data!!.getQueryParameter("ir"))
    }
}
