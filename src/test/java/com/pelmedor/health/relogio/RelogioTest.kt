/*
 * Robolectric tests for the watch link. RelogioActivity deep links store or clear the watch key
 * and user in RelogioPrefs, and a PairedWatch exchanges messages and data items with the phone.
 * EnvioDoRelogio saves each activity as a JSON file under relogio and posts it to the WatchApi
 * test server. setUp starts the server, grants notice permission and connects the watch; tearDown
 * disconnects it. Helpers ask whether the watch may send, read status messages back, push an
 * activity and run the posting worker.
 */
package com.pelmedor.health.relogio

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.workDataOf
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.PairedWatch
import com.pelmedor.health.appContext
import com.pelmedor.health.newWorker
import com.pelmedor.health.openLink
import com.pelmedor.health.useTestWorkManager
import com.pelmedor.health.workStates
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import preferencias.RelogioPrefs
import standin.StandInServer
import standin.WatchApi
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RelogioTest {
    private val ctx = appContext()
    /**
     * Long enough to pass the link's key check, unlike curta below.
     */
    private val chave = "chave-do-relogio-0123456789"
    private lateinit var watch: PairedWatch

    @Before
    fun setUp() {
        useTestWorkManager()
        StandInServer.start()
        WatchApi.reset()
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        watch = PairedWatch.connect(ctx, "relogio-1")
    }

    @After
    fun tearDown() = watch.disconnect()

    private val notices get() =
        shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun ligar(link: String = "acao=ligar&chave=$chave&usuario=u1") =
        openLink(RelogioActivity::class.java, "pelmedor://relogio?$link")

    /**
     * Where a saved activity waits until it is posted.
     */
    private fun pending(envio: String) = File(ctx.filesDir, "relogio/$envio.json")

    private fun ask(): JSONObject {
        // Sends the may-I-send message with an empty body, then parses the phone's latest
        // situation reply as JSON.
        watch.sendMessage("/pelmedor/walks/pode", ByteArray(0))
        return JSONObject(String(watch.received().last { it.path == "/pelmedor/walks/situacao" }.data))
    }

    /** The status messages sent to the watch: etapa and texto. */
    private fun statuses() = watch.received().filter { it.path == "/pelmedor/walks/resultado" }
        .map { JSONObject(String(it.data)).let { s -> s.getString("etapa") to s.optString("texto") } }

    private fun fromWatch(envio: String, path: String = "/pelmedor/walks/atividade/$envio") {
        val map = DataMap()
        map.putString("envio_id", envio)
        // The activity travels as an Asset of JSON bytes with 900 steps, next to its envio id.
        map.putAsset("atividade", Asset.createFromBytes(JSONObject().put("envio_id", envio).put("passos", 900).toString().toByteArray()))
        watch.putDataItem(path, map)
    }

    /**
     * Runs EnvioDoRelogio for one envio with the given attempt count.
     */
    private fun post(envio: String, attempt: Int = 0) =
        runBlocking { newWorker(EnvioDoRelogio::class.java, workDataOf("envio" to envio), attempt).doWork() }

    @Test
    fun linkConnectsTheWatchSendsWhatWaitsAndDisconnects() {
        // An activity saved before the link is queued as soon as the watch gets connected.
        EnvioDoRelogio.save(ctx, "e1", JSONObject().put("envio_id", "e1"))
        ligar()
        assertEquals(chave, RelogioPrefs(ctx).token())
        assertEquals("u1", RelogioPrefs(ctx).userId())
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("relogio-e1"))

        ligar("acao=desligar")
        assertNull(RelogioPrefs(ctx).token())
    }

    @Test
    fun linkIgnoresAShortKeyOrABlankUser() {
        // Neither link stores a key: curta is too short, and %20 decodes to a blank user.
        ligar("acao=ligar&chave=curta&usuario=u1")
        ligar("acao=ligar&chave=$chave&usuario=%20")
        assertNull(RelogioPrefs(ctx).token())
    }

    @Test
    fun watchAsksMayISendAndGetsTheServerAnswer() {
        WatchApi.account("u1", chave, true)
        ligar()
        val resposta = ask()
        assertTrue(resposta.getBoolean("pode"))
        assertEquals("liberado", resposta.getString("codigo"))
    }

    @Test
    fun offlineTheCachedAnswerDecidesWithTheReason() {
        WatchApi.account("u1", chave, true)
        ligar()
        // The first ask caches the server's answer, which the offline asks below then use.
        ask()
        WatchApi.setDown(true)
        val liberada = ask()
        assertTrue(liberada.getBoolean("pode"))
        assertEquals("sem_internet", liberada.getString("codigo"))
        // Offline, the answer comes from the cache but carries sem_internet as its code and an
        // explaining text.
        assertTrue(liberada.getString("texto").startsWith("The phone has no internet right now."))

        // A cached refusal stays a refusal.
        WatchApi.setDown(false)
        WatchApi.account("u1", chave, false)
        assertFalse(ask().getBoolean("pode"))
        WatchApi.setDown(true)
        val recusada = ask()
        assertFalse(recusada.getBoolean("pode"))
        assertEquals("sem_internet", recusada.getString("codigo"))
    }

    @Test
    fun aBadKeyIsClearedAndTheWatchIsAskedToConnect() {
        // The server holds another key, so the stored one is refused. It is cleared, the watch
        // gets relogio_sem_chave and one notice is shown.
        WatchApi.account("u1", "outra-chave-0123456789", true)
        ligar()
        assertEquals("relogio_sem_chave", ask().getString("codigo"))
        assertNull(RelogioPrefs(ctx).token())
        assertEquals(1, notices.size)
    }

    @Test
    fun activityFromTheWatchIsSavedQueuedPostedOnceAndReportedSaved() {
        WatchApi.account("u1", chave, true)
        ligar()
        fromWatch("e1")
        assertTrue(pending("e1").exists())
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("relogio-e1"))
        // The data item is removed from the watch once the activity is saved on the phone.
        assertFalse(watch.hasDataItem("/pelmedor/walks/atividade/e1"))

        assertEquals(Result.success(), post("e1"))
        // A second post of the same envio must not add a second activity on the server.
        assertEquals(Result.success(), post("e1"))
        assertEquals(listOf(900), WatchApi.activities("u1").map { it.getInt("passos") })
        assertFalse(pending("e1").exists())
        // The watch hears recebida when the item arrives and salva after the post.
        assertEquals(listOf("recebida", "salva"), statuses().map { it.first })
    }

    @Test
    fun refusedActivityIsReportedAndItsNoticeDeletesOrResendsIt() {
        WatchApi.account("u1", chave, false)
        ligar()
        EnvioDoRelogio.save(ctx, "e1", JSONObject().put("envio_id", "e1"))
        EnvioDoRelogio.save(ctx, "e2", JSONObject().put("envio_id", "e2"))
        // With a refused account both posts are refused; e1's file is removed, and each envio gets
        // its own notice.
        post("e1")
        post("e2")
        assertEquals("recusada" to "This account can't send from the watch.", statuses().last())
        assertFalse(pending("e1").exists())

        // Finds the notice whose button intent carries the envio, fires that button and idles the
        // main looper so the receiver runs.
        fun press(envio: String, button: Int) {
            notices.first { shadowOf(it.actions[button].actionIntent).savedIntent.getStringExtra("envio") == envio }
                .actions[button].actionIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Button 0 deletes e1: it can no longer be resent, and only e2's notice is left.
        press("e1", 0)
        assertFalse(EnvioDoRelogio.pilha(ctx).podeReenviar("e1"))
        assertEquals(1, notices.size)

        // Button 1 resends e2 once the account may send: its notice goes and its work is queued
        // again.
        WatchApi.account("u1", chave, true)
        press("e2", 1)
        assertEquals(0, notices.size)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("relogio-e2"))
        post("e2")
        assertEquals(listOf("e2"), WatchApi.activities("u1").map { it.getString("envio_id") })
    }

    @Test
    fun workerWaitsOnABadKeyAndRetriesOfflineTellingTheWatchOnce() {
        WatchApi.account("u1", "outra-chave-0123456789", true)
        ligar()
        EnvioDoRelogio.save(ctx, "e1", JSONObject().put("envio_id", "e1"))
        // A bad key ends the run with success rather than retry, clearing the key and showing one
        // notice.
        assertEquals(Result.success(), post("e1"))
        assertNull(RelogioPrefs(ctx).token())
        assertEquals(1, notices.size)

        WatchApi.account("u1", chave, true)
        ligar()
        WatchApi.setDown(true)
        // While offline each run asks for a retry, keeps the file and sends one esperando status.
        assertEquals(Result.retry(), post("e1", 0))
        assertEquals(Result.retry(), post("e1", 1))
        assertTrue(pending("e1").exists())
        assertEquals(listOf("esperando", "esperando"), statuses().map { it.first })
    }

    @Test
    fun theGateKeepsIdsThatAreNoFileNameOut() {
        WatchApi.account("u1", chave, true)
        ligar()
        // An id holding path separators is refused: the data item stays on the watch and no status
        // is sent.
        fromWatch("../relogio_recusadas/x", "/pelmedor/walks/atividade/x")
        assertTrue(watch.hasDataItem("/pelmedor/walks/atividade/x"))
        assertTrue(statuses().isEmpty())

        EnvioDoRelogio.save(ctx, "e1", JSONObject().put("envio_id", "e1"))
        // A delete broadcast naming a path outside the refused folder leaves e1's file alone.
        ctx.sendBroadcast(Intent(ctx, AcaoDaAtividadeRecusada::class.java)
            .setAction("com.pelmedor.health.relogio.APAGAR_RECUSADA").putExtra("envio", "../relogio/e1"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(pending("e1").exists())
        // Posting under that id succeeds without sending anything to the server.
        assertEquals(Result.success(), post("../relogio/e1"))
        assertTrue(WatchApi.activities("u1").isEmpty())
    }
}
