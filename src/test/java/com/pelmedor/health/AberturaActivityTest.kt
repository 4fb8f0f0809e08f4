/*
 * Robolectric tests for the entry activity. Opening a launcher alias or a view link must start a
 * VIEW intent. That intent's URL query tells the web app the native features, the scheme, the
 * languages and the icon colour. The launch must also rearm the scheduled work and offer a newer
 * published version. Before each test, setUp installs the in-memory WorkManager, starts
 * StandInServer and resets UpdatesApi.
 */
package com.pelmedor.health

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.launcher.LauncherIconSwitcher
import app.sync.SyncPreferences
import bilingual.LocaleManager
import com.pelmedor.health.agua.WidgetDeAgua
import com.pelmedor.health.update.AtualizacaoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import preferencias.AguaPrefs
import preferencias.DicaPrefs
import standin.StandInServer
import standin.UpdatesApi

@RunWith(RobolectricTestRunner::class)
class AberturaActivityTest {
    private val ctx = appContext()
    /**
     * Every intent drained from the shadow application is kept here, so a later lookup still finds
     * an intent that an earlier lookup consumed.
     */
    private val seen = mutableListOf<Intent>()

    /** The first activity started so far that [match] accepts. */
    private fun started(match: (Intent) -> Boolean): Intent? {
        // nextStartedActivity removes each intent it returns; the sequence appends them to seen
        // until it returns null.
        generateSequence { shadowOf(ctx as Application).nextStartedActivity }.toCollection(seen)
        return seen.firstOrNull(match)
    }

    @Before
    fun setUp() {
        useTestWorkManager()
        StandInServer.start()
        UpdatesApi.reset()
    }

    /** Opens a launcher icon as the home screen does: its component, resolved to the activity it targets. */
    private fun openIcon(alias: String): Uri {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(ctx, "com.pelmedor.health.$alias"))
        // A launcher icon is an activity-alias component; its targetActivity names the real class
        // to build, which is cast to AberturaActivity.
        val target = ctx.packageManager.getActivityInfo(intent.component!!, 0).targetActivity
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(target) as Class<AberturaActivity>, intent).setup()
        // The activity hands off by starting an ACTION_VIEW intent, and its data is the URL the
        // assertions inspect.
        return started { it.action == Intent.ACTION_VIEW }!!.data!!
    }

    @Test
    fun launcherOpensTheWebAppRearmsRemindersAndOffersANewerVersion() {
        // Turns on the water and tip reminders and pairs the device, so the sync and both
        // reminders have a reason to be scheduled on launch.
        AguaPrefs(ctx).apply { setAtivo(true); setIntervalo(60) }
        DicaPrefs(ctx).apply { setAtivo(true); setHora("08:00") }
        SyncPreferences(ctx).apply { deviceToken = "token"; userId = "42" }
        // Publishes version code 2, above the apk=1 that the launch URL reports, so an update
        // should be offered.
        UpdatesApi.publish(2, "2.0", "https://updates.example/pelmedor/apk/pelmedor-2.apk", "Notas", "Notes")

        val url = openIcon("LauncherActivity")
        assertEquals("https://painel.example/app/", url.buildUpon().clearQuery().build().toString())
        assertEquals("1", url.getQueryParameter("apk"))
        // Each native feature flag must be present with the value 1; the flag name serves as the
        // assertion message.
        for (flag in listOf("dose", "dica", "run", "precisao", "parear", "relogio")) {
            assertEquals(flag, "1", url.getQueryParameter(flag))
        }
        assertEquals("pelmedor", url.getQueryParameter("esquema"))
        assertEquals(LocaleManager.systemLanguage(), url.getQueryParameter("idioma_sistema"))

        // Each rearmed job is unique work and must have exactly one entry, in the enqueued state.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("pelmedor_health_sync"))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("pelmedor_lembrete_agua"))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("pelmedor_dica_do_dia"))

        // The update check finishes off the main thread, so waitFor keeps idling the main looper
        // until the update screen's intent appears with the published code and name.
        val offer = waitFor("the update screen") { started { it.component?.className == AtualizacaoActivity::class.java.name } }
        assertEquals(2L, offer.getLongExtra("version_code", 0))
        assertEquals("2.0", offer.getStringExtra("version_name"))
    }

    @Test
    fun launcherRearmsThePlacedWaterWidgetsSync() {
        shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(WidgetDeAgua::class.java, R.layout.widget_agua)
        // The periodic job is cancelled first, so an enqueued state afterwards shows that the
        // launch rescheduled it for the placed widget; a membership check is used because the
        // cancelled entry may still be listed.
        WorkManager.getInstance(ctx).cancelUniqueWork("agua_periodico")

        openIcon("LauncherActivity")
        assertTrue(WorkInfo.State.ENQUEUED in workStates("agua_periodico"))
    }

    @Test
    fun aNoticeOpensTheWebAppAtItsPage() {
        // A link to another host, limited to this package, must resolve to AberturaActivity. The
        // URL it opens keeps that host and query and gains esquema.
        val watchNotice = Intent(Intent.ACTION_VIEW, Uri.parse("https://servidor.example/app/?walks_relogio=1"))
            .setPackage(ctx.packageName)
        val target = ctx.packageManager.resolveActivity(watchNotice, 0)!!.activityInfo.name
        assertEquals(AberturaActivity::class.java.name, target)

        Robolectric.buildActivity(AberturaActivity::class.java, watchNotice).setup()
        val url = started { it.action == Intent.ACTION_VIEW }!!.data!!
        assertEquals("servidor.example", url.host)
        assertEquals("1", url.getQueryParameter("walks_relogio"))
        assertEquals("pelmedor", url.getQueryParameter("esquema"))
    }

    @Test
    fun launchUrlTellsTheIconShownApartFromTheSavedColourAndTheChosenLanguage() {
        // Saves azul and switches the language to en before opening the blue alias.
        assertTrue(LauncherIconSwitcher.INSTANCE.switchColor(ctx, "azul"))
        LocaleManager.setLocale(ctx, "en")

        val url = openIcon("LauncherAzul")
        assertEquals("azul", url.getQueryParameter("icone"))
        // icone follows the alias that was opened, while cor_nativa reads magenta and
        // idioma_nativo carries the language set just before.
        assertEquals("magenta", url.getQueryParameter("cor_nativa"))
        assertEquals("en", url.getQueryParameter("idioma_nativo"))
        assertEquals("painel.example", url.host)
    }

    @Test
    fun delegationServiceAnswersTheWebAppsLocationRequests() {
        val service = Robolectric.buildService(DelegationService::class.java).create().get()
        // Without the fine location permission, the extra command answers granted false; once
        // Robolectric grants the permission, it answers true.
        assertFalse(service.onExtraCommand("checkLocationPermission", null)!!.getBoolean("granted"))
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(service.onExtraCommand("checkLocationPermission", null)!!.getBoolean("granted"))
    }
}
