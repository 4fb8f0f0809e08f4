/*
 * Tests the walks home-screen widget and the helpers behind it under Robolectric. The widget reads
 * the last sport, per-sport use counts and last-use time from the pelmedor_widget_walks
 * preferences, which the tests write before building views. The card stack factory also filters by
 * the programa entry of pelmedor_run_prefs. The first test follows a start from the widget through
 * the picker activity and the run link into a GravadorDoRun instance. It checks that the widget
 * redraws for each state the service reaches. The other tests pin the card-size table,
 * calendar-day counting, distance text and the last-use label.
 */
package com.pelmedor.health.run

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import bilingual.LocaleManager
import com.pelmedor.health.R
import com.pelmedor.health.appContext
import com.pelmedor.health.openLink
import com.pelmedor.health.useTestWorkManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import java.time.ZoneId
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class WalksWidgetTest {
    private val ctx = appContext()
    private val app get() = shadowOf(ctx as Application)
    /**
     * Fetched again on each use, so views always come from the current AppWidgetManager shadow.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(ctx))
    private val prefs get() = ctx.getSharedPreferences("pelmedor_widget_walks", 0)

    @Before
    fun setUp() = useTestWorkManager()

    /**
     * Fails with a null-pointer error when the view has no TextView with that id.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()
    private fun name(id: Int) = LocaleManager.text(ctx, id)

    private fun click(view: View, vararg ids: Int) {
        // Clicks the first of the ids present in the view, so one call covers layouts that carry
        // either start button. firstNotNullOf throws if none exists. The looper then idles so the
        // click's pending work runs.
        ids.asList().firstNotNullOf { view.findViewById<View>(it) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theWidgetPicksASportThenShowsTheRecordingWhoseButtonsReachTheService() {
        // With ciclismo saved as the last sport, a fresh widget shows that sport on its start
        // face.
        prefs.edit().putString("ultimo_esporte", "ciclismo").commit()
        val id = widgets.createWidget(WidgetDoWalks::class.java, R.layout.walks_largo)
        assertEquals(name(R.string.walks_ciclismo), text(widgets.getViewFor(id), R.id.walks_sport_name))

        click(widgets.getViewFor(id), R.id.walks_start_button, R.id.walks_start_button_small)
        val pick = app.nextStartedActivity
        assertEquals(IniciarPeloWidgetActivity::class.java.name, pick.component!!.className)
        // Creating the picker with the widget's intent makes it open the app with an ir parameter
        // that names the walks-iniciar route and the sport.
        Robolectric.buildActivity(IniciarPeloWidgetActivity::class.java, pick).setup()
        assertEquals("walks-iniciar?tipo=ciclismo", app.nextStartedActivity.data!!.getQueryParameter("ir"))

        // The app answers with the run link; the recording replaces the picker.
        app.grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)
        openLink(RunActivity::class.java, "pelmedor://run?acao=iniciar&envio=run-0009" +
            "&chave=chave-de-teste-0123456789&usuario=ana&tipo=ciclismo")
        // Widget buttons only queue service intents, and the test delivers each one to this
        // instance with rising start ids.
        val service = Robolectric.buildService(GravadorDoRun::class.java).create().get()
        service.onStartCommand(app.nextStartedService, 0, 1)
        var view = widgets.getViewFor(id)
        assertEquals(name(R.string.walks_gravando), text(view, R.id.run_status).substringBefore(" · "))
        // A new recording shows 0 m and counts one use of the sport.
        assertEquals("0 m", text(view, R.id.run_distance))
        assertEquals(1, prefs.getInt("usos_ciclismo", 0))

        click(view, R.id.run_pause_button)
        val pause = app.nextStartedService
        // The widget's pause button targets the service with the PAUSAR action.
        assertEquals("com.pelmedor.health.run.PAUSAR", pause.action)
        service.onStartCommand(pause, 0, 2)
        view = widgets.getViewFor(id)
        assertEquals(name(R.string.walks_pausado), text(view, R.id.run_status).substringBefore(" · "))

        click(view, R.id.run_finish_button)
        service.onStartCommand(app.nextStartedService, 0, 3)
        // After finishing, the widget returns to its start face for the same sport.
        assertEquals(name(R.string.walks_ciclismo), text(widgets.getViewFor(id), R.id.walks_sport_name))
    }

    @Test
    fun theCardStackPutsTheLastSportFirstThenTheMostUsedAndKeepsToTheSavedProgram() {
        // remo was used last, trilha has 5 uses, and corrida and ciclismo have 2 each.
        prefs.edit().putString("ultimo_esporte", "remo").putInt("usos_trilha", 5)
            .putInt("usos_corrida", 2).putInt("usos_ciclismo", 2).commit()
        // cartao_dica set to false hides the hint view, as the first card shows below.
        val cards = Intent(ctx, ServicoDaPilhaDoWalks::class.java).putExtra("cartao_dica", false)
        val factory = Robolectric.buildService(ServicoDaPilhaDoWalks::class.java).create().get()
            .onGetViewFactory(cards)
        factory.onCreate()
        // Each RemoteViews is inflated into a throwaway FrameLayout parent so its sport name can
        // be read.
        val names = { (0 until factory.count).map { text(factory.getViewAt(it).apply(ctx, FrameLayout(ctx)), R.id.walks_sport_name) } }
        assertEquals(13, factory.count)
        assertEquals(listOf(R.string.walks_remo, R.string.walks_trilha, R.string.walks_corrida,
            R.string.walks_ciclismo, R.string.walks_caminhada).map(::name), names().take(5))
        val card = factory.getViewAt(0).apply(ctx, FrameLayout(ctx))
        assertEquals(View.GONE, card.findViewById<View>(R.id.walks_card_hint)!!.visibility)

        ctx.getSharedPreferences("pelmedor_run_prefs", 0).edit().putString("programa", "corrida, remo").commit()
        // A program naming corrida and remo shrinks the list to those two, with the last sport
        // remo still first.
        factory.onDataSetChanged()
        assertEquals(listOf(R.string.walks_remo, R.string.walks_corrida).map(::name), names())
        // A program with no known sport leaves the whole list.
        ctx.getSharedPreferences("pelmedor_run_prefs", 0).edit().putString("programa", "xadrez").commit()
        factory.onDataSetChanged()
        assertEquals(13, factory.count)
    }

    @Test
    fun cardLayoutBySize() {
        // Kotlin reads CardLayout.Companion as the nested class; the Java callers use the field.
        val layout = CardLayout::class.java.getField("Companion").get(null) as CardLayout.Companion
        // Each width and height maps to fixed heights and flags, and these expected Specs pin the
        // table at two sizes.
        val min = layout.forSize(100f, 130f)
        assertEquals(CardLayout.Spec(84, 82, 68, 66, false, true, true), min)
        assertEquals(CardLayout.Spec(234, 242, 218, 226, true, true, true), layout.forSize(250f, 290f))
        val flat = layout.forSize(60f, 40f)
        // At 60 by 40 both heights are 0 and the hint, icon and name are all off.
        assertEquals(listOf(0, 0, false, false, false), listOf(flat.listHeight(), flat.cardHeight(), flat.hint(), flat.icon(), flat.name()))
    }

    @Test
    fun dayDifferenceCountsCalendarDaysInTheZone() {
        val zone = ZoneId.of("America/Sao_Paulo")
        // now is half past midnight local time.
        val now = ZonedDateTime.of(2026, 3, 10, 0, 30, 0, 0, zone)
        fun days(from: ZonedDateTime?) = DayDiff.INSTANCE.daysBetween(from?.toInstant()?.toEpochMilli(), now.toInstant().toEpochMilli(), zone)
        // withHour(0) keeps the 30 minutes, so this is now itself, which gives 0 days.
        assertEquals(0, days(now.withHour(0)))
        // One hour earlier is 23:30 on the previous calendar day, so the result is 1 day, not 0.
        assertEquals(1, days(now.minusHours(1)))
        assertEquals(9, days(now.minusDays(9)))
        assertEquals(null, days(null))
        // A future time, a missing time and epoch 0 all give null instead of a count.
        assertEquals(null, days(now.plusDays(1)))
        assertEquals(null, DayDiff.INSTANCE.daysBetween(0L, now.toInstant().toEpochMilli(), zone))
    }

    @Test
    fun distanceIsMetresUnderAKilometreThenKilometresInTheAppLanguage() {
        val pt = Locale.forLanguageTag("pt-BR")
        val f = DistanceFormat.INSTANCE
        // 999.4 rounds to 999 m, while 999.6 rounds to 1000 and so switches to kilometres. A
        // negative distance shows as 0 m, and pt-BR uses a decimal comma.
        assertEquals(listOf("0 m", "999 m", "1,00 km", "1,25 km", "0 m"),
            listOf(0.0, 999.4, 999.6, 1250.0, -3.0).map { f.format(it, pt) })
        // English gives two decimal places with a decimal point.
        assertEquals("12.50 km", f.format(12_500.0, Locale.ENGLISH))
    }

    @Test
    fun lastUseLabelSaysTodayYesterdayOrDaysAgo() {
        val h = WidgetDoWalks.helper
        // With no ultimo_em saved, there is no label.
        assertEquals(null, h.getLastUseLabel(ctx))
        prefs.edit().putLong("ultimo_em", System.currentTimeMillis()).commit()
        assertEquals(name(R.string.walks_hoje), h.getLastUseLabel(ctx))
        // Three days of 86,400,000 ms before now formats walks_dias with 3.
        prefs.edit().putLong("ultimo_em", System.currentTimeMillis() - 3 * 86_400_000L).commit()
        assertEquals(LocaleManager.format(ctx, R.string.walks_dias, 3), h.getLastUseLabel(ctx))
    }
}
