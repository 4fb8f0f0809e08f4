/*
 * Robolectric tests for the plate photo flow. A widget tap opens CameraDoPratoActivity, and the
 * captured JPEG is reduced and handed to the EnvioDoPrato worker. The worker uploads it to the
 * PlateApi test server, then schedules delayed queries whose answer becomes one notice and the
 * widget's status line. setUp starts the server, allows the token tok and stores it as the device
 * token. It also sets Portuguese, so texts can be compared with LocaleManager strings. Native
 * graphics mode lets the bitmaps really be encoded and decoded.
 */
package com.pelmedor.health.prato

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import bilingual.LocaleManager
import com.pelmedor.health.R
import com.pelmedor.health.appContext
import com.pelmedor.health.newWorker
import com.pelmedor.health.useTestWorkManager
import com.pelmedor.health.workStates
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import standin.PlateApi
import standin.StandInServer
import java.io.File
import java.time.ZoneId
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PratoTest {
    private val ctx = appContext()
    /**
     * The folder where photos wait for upload; the tests create files here and check what the flow
     * leaves behind.
     */
    private val fotos = File(ctx.filesDir, "fotos_do_prato")
    private val notices
        get() = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun setUp() {
        useTestWorkManager()
        StandInServer.start()
        PlateApi.reset()
        PlateApi.allow("tok")
        ctx.getSharedPreferences("pelmedor_sync", 0).edit().putString("device_token", "tok").commit()
        LocaleManager.setLocale(ctx, "pt")
        fotos.mkdirs()
    }

    /** A JPEG of a white plate with a red and a green portion ([comida] false: the plate alone). */
    private fun foto(arquivo: File, w: Int, h: Int, comida: Boolean = true): File {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        // Without the coloured shapes the plate is all white, which is how the no-food case is
        // built.
        if (comida) {
            canvas.drawRect(0f, 0f, w / 3f, h / 2f, Paint().apply { color = Color.RED })
            canvas.drawRect(w / 2f, h / 2f, w.toFloat(), h.toFloat(), Paint().apply { color = Color.GREEN })
        }
        // Saved at JPEG quality 90; the file is returned so callers can pass it straight on.
        arquivo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return arquivo
    }

    /**
     * Decodes only the header, so the size comes back as width to height without loading the
     * pixels.
     */
    private fun medidas(arquivo: File) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(arquivo.path, it) }.let { it.outWidth to it.outHeight }

    /**
     * Takes the last WorkInfo under the unique name and loads its stored WorkSpec from
     * WorkManager's database, to read its initialDelay and input.
     */
    private fun spec(name: String): WorkSpec {
        val info = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get().last()
        return WorkManagerImpl.getInstance(ctx).workDatabase.workSpecDao().getWorkSpec(info.id.toString())!!
    }

    /**
     * Builds the worker with the given input and attempt count and runs doWork on the test thread.
     */
    private fun run(input: Data, attempt: Int = 0) = runBlocking { newWorker(EnvioDoPrato::class.java, input, attempt).doWork() }

    /**
     * Input for an upload run: the envio id and the path of the photo file.
     */
    private fun upload(envio: String, arquivo: File) =
        run(Data.Builder().putString("envio", envio).putString("arquivo", arquivo.path).build())

    private fun noticeText(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun placeWidget(): View {
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        return widgets.getViewFor(widgets.createWidget(WidgetDoPrato::class.java, R.layout.widget_prato))
    }

    private fun tap(widget: View): Intent {
        widget.findViewById<View>(R.id.prato_raiz)!!.performClick()
        // The tap's intent starts an activity, which the application shadow records as the next
        // started one.
        return shadowOf(ctx as android.app.Application).nextStartedActivity
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    /** The network WorkManager waits for comes up (Robolectric's has no validated internet). */
    private fun networkUp() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Each registered network callback is told of the new capabilities too, so listeners see
        // the change without polling.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /**
     * Polls for up to 30 seconds. Each round idles the main looper and sleeps 20 ms, until every
     * WorkInfo under the name is finished. A last idle then runs whatever the finished work posted
     * to the main thread.
     */
    private fun awaitFinished(name: String) {
        val until = System.currentTimeMillis() + 30_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (workStates(name).any { !it.isFinished } && System.currentTimeMillis() < until)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tapTakesThePhotoWhichIsReducedUploadedQueriedAndEndsInOneNotice() {
        // Granted so that notices can be posted on Android versions that require this permission.
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val widget = placeWidget()
        // A fresh widget shows no status line until a photo is sent.
        assertEquals(View.GONE, widget.findViewById<View>(R.id.prato_linha)!!.visibility)

        val tap = tap(widget)
        assertEquals(CameraDoPratoActivity::class.java.name, tap.component!!.className)
        val camera = Robolectric.buildActivity(CameraDoPratoActivity::class.java, tap).setup().get()
        val pedido = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.intent.action)
        val saida = pedido.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(ctx.getString(R.string.authority_prato), saida.authority)
        // The camera is simulated by writing a 4000x3000 JPEG under the file name of the output
        // URI, before the result is delivered.
        val original = foto(File(fotos, saida.lastPathSegment!!), 4000, 3000)
        shadowOf(camera).receiveResult(pedido.intent, Activity.RESULT_OK, Intent())
        assertTrue(camera.isFinishing)
        assertEquals(LocaleManager.text(ctx, R.string.foto_prato_ok), ShadowToast.getTextOfLatestToast())

        // The reduced copy replaces the original and waits for the network; the widget says so.
        assertFalse(original.exists())
        val reduzida = fotos.listFiles()!!.single()
        val envio = reduzida.name.removeSuffix(".jpg")
        // 4000x3000 becomes 1600x1200: the 4:3 ratio is kept and the long side is 1600.
        assertEquals(1600 to 1200, medidas(reduzida))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("prato_$envio"))
        assertEquals(LocaleManager.text(ctx, R.string.prato_enviando), text(widget, R.id.prato_linha))

        // Until the network is up the upload stays ENQUEUED; afterwards it must run once and
        // succeed.
        networkUp()
        awaitFinished("prato_$envio")
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), workStates("prato_$envio"))
        assertEquals(1, PlateApi.uploads())
        assertFalse(reduzida.exists())
        // After the upload the reduced file is gone, and the line shows the sent time as agora
        // plus the analysing state.
        assertEquals("agora \u00b7 " + LocaleManager.text(ctx, R.string.prato_estado_analisando), text(widget, R.id.prato_linha))

        // The query waits 45 s; the analysis is done by then.
        val consulta = spec("prato_consulta_$envio")
        // The first query waits 45 seconds; the test runs it at once, with the server's analysis
        // time set to 0.
        assertEquals(45_000L, consulta.initialDelay)
        PlateApi.analysisMillis(0)
        assertEquals(Result.success(), run(consulta.input))
        val aviso = notices.single()
        assertEquals(LocaleManager.text(ctx, R.string.prato_aviso_pronto), aviso.extras.getString(Notification.EXTRA_TITLE))
        // The text must name two portions and then an approximate kcal total; the widget line then
        // shows that kcal.
        assertTrue(noticeText(aviso), noticeText(aviso).matches(Regex("porcao \\w+, porcao \\w+ · cerca de \\d+ kcal")))
        assertTrue(text(widget, R.id.prato_linha).matches(Regex("agora · \\d+ kcal")))
        // The notice opens the app on the plate screen, the same target as the signed-out tap.
        val abre = shadowOf(aviso.contentIntent).savedIntent
        assertEquals("https://painel.example/app/?ir=prato", abre.dataString)
    }

    @Test
    fun withoutSignInTheTapOpensTheAppOnThePlateScreen() {
        // Clearing the sync prefs removes the device token, which is what signed out means here.
        ctx.getSharedPreferences("pelmedor_sync", 0).edit().clear().commit()
        val camera = Robolectric.buildActivity(CameraDoPratoActivity::class.java, tap(placeWidget())).setup().get()
        assertTrue(camera.isFinishing)
        val app = shadowOf(camera).nextStartedActivity
        assertEquals("https://painel.example/app/?ir=prato", app.dataString)
        assertEquals("the camera never opens", null, shadowOf(camera).nextStartedActivity)
        assertEquals(LocaleManager.text(ctx, R.string.tempo_nao_configurado), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRefusedPhotoEndsWithTheServersDetailAndABadTokenWithTheAccessMessage() {
        // Not an image: the server refuses it, the file is deleted and the notice shows the
        // server's detail text.
        val naoFoto = File(fotos, "a.jpg").apply { writeText("not a picture") }
        assertEquals(Result.failure(), upload("a", naoFoto))
        assertFalse(naoFoto.exists())
        assertEquals("A foto nao e uma imagem legivel.", noticeText(notices.single()))

        // After reset, tok is no longer allowed, so the token is refused before any upload is
        // counted.
        PlateApi.reset()
        assertEquals(Result.failure(), upload("b", foto(File(fotos, "b.jpg"), 40, 30)))
        assertEquals(LocaleManager.text(ctx, R.string.prato_sem_acesso), noticeText(notices.last()))
        assertEquals(0, PlateApi.uploads())
    }

    @Test
    fun aPhotoAnalysedAtOnceEndsInItsNoticeAndAPlateWithoutFoodInAnother() {
        // With analysis time 0, the upload run itself ends in the result notice, without a
        // separate query run.
        PlateApi.analysisMillis(0)
        assertEquals(Result.success(), upload("c", foto(File(fotos, "c.jpg"), 64, 48)))
        assertTrue(noticeText(notices.single()).contains("porcao vermelho"))
        // A plate with no food drawn gets its own notice title, which is a second notice.
        assertEquals(Result.success(), upload("d", foto(File(fotos, "d.jpg"), 64, 48, comida = false)))
        assertEquals(LocaleManager.text(ctx, R.string.prato_aviso_sem_comida),
            notices.last().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("two envios, two notices", 2, notices.size)
    }

    @Test
    fun queriesWaitLongerEachTimeAndGiveUpAfterTheDeadline() {
        val agora = System.currentTimeMillis()
        // Each pair is an attempt number and how long ago the envio began, and the ids are unique
        // per pair. Attempts 0 to 2 wait 45, 90 and 180 s. Attempt 3 waits 300 s when the envio is
        // 59 minutes old, but 1800 s at 61 minutes.
        val esperas = listOf(0 to 0L, 1 to 0L, 2 to 0L, 3 to 59 * 60_000L, 3 to 61 * 60_000L).map { (vez, ha) ->
            assertTrue(EnvioDoPrato.UploadScheduler.enfileirarConsulta(ctx, "e$vez$ha", agora - ha, vez))
            spec("prato_consulta_e$vez$ha").initialDelay / 1000
        }
        assertEquals(listOf(45L, 90L, 180L, 300L, 1800L), esperas)
        // An envio just past 87_300_000 ms old gets no query, and the call returns false.
        assertFalse(EnvioDoPrato.UploadScheduler.enfileirarConsulta(ctx, "f", agora - 87_300_001L, 5))

        // Still queued at the server past the deadline: one notice that it gave up.
        assertEquals(Result.success(), upload("g", foto(File(fotos, "g.jpg"), 64, 48)))
        // A query input built by hand, begun 87_400_000 ms ago and at attempt 40, so it is past
        // the deadline; the run gives up with one notice instead of waiting.
        val consulta = Data.Builder().putString("envio", "g").putBoolean("consulta", true)
            .putLong("desde", agora - 87_400_000L).putInt("vez", 40).build()
        assertEquals(Result.success(), run(consulta))
        assertEquals(LocaleManager.text(ctx, R.string.prato_aviso_desistencia),
            notices.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun theReductionNeverEnlargesAndTurnsARotatedPhoto() {
        // An 800x600 photo is copied under the new name at its own size, because the reduction
        // never enlarges.
        EnvioDoPrato.UploadScheduler.enfileirarUpload(ctx, foto(File(fotos, "p0.jpg"), 800, 600), "p")
        assertEquals(800 to 600, medidas(File(fotos, "p.jpg")))
        val girada = foto(File(fotos, "q0.jpg"), 3200, 2400)
        // The EXIF tag says rotate 90 degrees. The result is 1200x1600, so 3200x2400 was reduced
        // to 1600x1200 and then turned.
        ExifInterface(girada.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        EnvioDoPrato.UploadScheduler.enfileirarUpload(ctx, girada, "q")
        assertEquals(1200 to 1600, medidas(File(fotos, "q.jpg")))
    }

    @Test
    fun sentTimeLabelSaysNowThenMinutesThenTheTimeThenTheDate() {
        val zone = ZoneId.of("America/Sao_Paulo")
        val t = 1_765_000_000_000L // 2025-12-06 02:46 in Sao Paulo
        val pt = Locale.forLanguageTag("pt-BR")
        // Label for a moment ago milliseconds after t, in the Sao Paulo zone.
        fun label(ago: Long, locale: Locale = pt) = SentTimeLabel.label(t, t + ago, zone, locale)
        // Under 60 s reads as now, and a small negative gap also counts as now. 1 to 59 minutes
        // are relative, and from one hour the clock time is shown. t plus 22 hours falls on the
        // next calendar day in that zone, so the date is added.
        assertEquals("agora", (label(59_999) as SentTimeLabel.Label.Plain).text)
        assertEquals("just now", (label(-5_000, Locale.ENGLISH) as SentTimeLabel.Label.Plain).text)
        assertEquals("1 min", (label(60_000) as SentTimeLabel.Label.Relative).value)
        assertEquals("59 min", (label(3_599_999) as SentTimeLabel.Label.Relative).value)
        assertEquals("02:46", (label(3_600_000) as SentTimeLabel.Label.Absolute).text)
        assertEquals("06/12/2025 02:46", (label(22 * 3_600_000L) as SentTimeLabel.Label.Absolute).text)
    }
}
