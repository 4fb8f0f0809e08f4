/*
 * Exercises the update screen AtualizacaoActivity and AppUpdater's pre-download against a local
 * updates server. Each test publishes a version with UpdatesApi, opens the screen for version 2.0
 * through open, and waits in openAndRead until the status leaves the loading text. It then checks
 * texts, buttons and the next started activity. The install path runs from the install permission,
 * through a download with progress, to an ACTION_VIEW intent that hands over the APK through the
 * app's FileProvider. An APK over plain http or from another host is refused. Dismissing one
 * version stops only that version from being pre-downloaded.
 */
package com.pelmedor.health.update

import android.app.Application
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import bilingual.LocaleManager
import com.pelmedor.health.R
import com.pelmedor.health.appContext
import com.pelmedor.health.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import standin.UpdatesApi
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AtualizacaoActivityTest {
    private val ctx = appContext()
    /**
     * A getter: each read takes the next started activity off the application shadow and consumes
     * it, so two reads in a row see different intents, or null.
     */
    private val started get() = shadowOf(ctx as Application).nextStartedActivity
    /**
     * The https scheme and this host form the accepted case; the refusal test builds its rejected
     * URLs from it.
     */
    private val apkUrl = "https://updates.example/pelmedor/apk/pelmedor-2.apk"

    @Before
    fun setUp() {
        StandInServer.start()
        UpdatesApi.reset()
    }

    private fun open(): AtualizacaoActivity {
        val intent = Intent(ctx, AtualizacaoActivity::class.java)
            .putExtra("version_code", 2L).putExtra("version_name", "2.0").putExtra("auto", false)
        return Robolectric.buildActivity(AtualizacaoActivity::class.java, intent).setup().get()
    }

    private fun AtualizacaoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens the screen and waits until it has read the published version. */
    private fun openAndRead(): AtualizacaoActivity {
        val a = open()
        // update_obtendo is the status while the version is being fetched; any other status means
        // the read has ended, whatever its result.
        waitFor("the published version") { a.text(R.id.update_status).takeIf { it != a.getString(R.string.update_obtendo) } }
        return a
    }

    @Test
    fun showsTheNewerVersionAsksForInstallPermissionDownloadsWithProgressAndOpensTheInstaller() {
        LocaleManager.setLocale(ctx, "pt")
        // With the Portuguese locale set, the screen shows the notes Correções rather than Fixes.
        UpdatesApi.publish(2, "2.0", apkUrl, "Correções", "Fixes")
        val a = openAndRead()
        assertEquals(a.getString(R.string.update_nova_versao, "2.0"), a.text(R.id.update_title))
        assertEquals("Correções", a.text(R.id.update_notes))
        val install = a.findViewById<Button>(R.id.update_btn_install)

        // Without permission to install unknown apps, the first tap only sets the status and opens
        // the settings screen for that permission.
        install.performClick()
        assertEquals(a.getString(R.string.update_permitir_instalacao), a.text(R.id.update_status))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)

        // With the permission granted, the second tap downloads.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        install.performClick()
        val installer = waitFor("the installer") { started }
        // Progress is at 100 by the time the installer opens.
        assertEquals(100, a.findViewById<ProgressBar>(R.id.update_progress).progress)
        assertEquals(a.getString(R.string.update_aguardando_instalar), a.text(R.id.update_status))
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK goes out as a content URI under the app's FileProvider authority, with read
        // permission granted to the installer.
        assertEquals("com.pelmedor.health.fileprovider", installer.data!!.authority)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun refusesAnApkOverPlainHttpOrOnAnotherHost() {
        // The permission is granted first, so a refusal can only come from the URL check.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        // The second host begins with the accepted host's name, so this checks that a shared
        // prefix is still refused.
        for (url in listOf(apkUrl.replace("https:", "http:"), apkUrl.replace("updates.example", "updates.example.net"))) {
            UpdatesApi.publish(2, "2.0", url, "", "")
            val a = openAndRead()
            a.findViewById<Button>(R.id.update_btn_install).performClick()
            // The URL is the assertion message, so a failure names the variant that got through.
            assertEquals(url, a.getString(R.string.update_erro_download), a.text(R.id.update_status))
            assertEquals(View.GONE, a.findViewById<ProgressBar>(R.id.update_progress).visibility)
            // Neither the settings screen nor an installer was started.
            assertNull(started)
        }
    }

    @Test
    fun saysWhenNothingCanBeReadOrTheVersionIsAlreadyInstalled() {
        var a = openAndRead()
        // Nothing is published yet: the status is update_sem_rede and install is disabled.
        assertEquals(a.getString(R.string.update_sem_rede), a.text(R.id.update_status))
        assertFalse(a.findViewById<Button>(R.id.update_btn_install).isEnabled)

        // The published version 1 is reported as the one already in place, and the install button
        // is gone.
        UpdatesApi.publish(1, "1.0", apkUrl, "", "")
        a = openAndRead()
        assertEquals(a.getString(R.string.update_atualizado_titulo), a.text(R.id.update_title))
        assertEquals(a.getString(R.string.update_ja_na_versao, "1.0"), a.text(R.id.update_status))
        assertEquals(View.GONE, a.findViewById<Button>(R.id.update_btn_install).visibility)
    }

    @Test
    fun notNowDismissesThatVersionOnlyAndTheSyncPreDownloadsTheNextOne() {
        UpdatesApi.publish(2, "2.0", apkUrl, "", "")
        val a = openAndRead()
        a.findViewById<Button>(R.id.update_btn_later).performClick()
        // Later closes the screen.
        assertTrue(a.isFinishing)

        // Pre-downloads go to an updates folder in the app's external files, named by version
        // code.
        val updates = File(ctx.getExternalFilesDir(null), "updates")
        AppUpdater.preDownloadIfNeeded(ctx)
        // Version 2 was dismissed, so no file is downloaded for it.
        assertFalse(File(updates, "release-2.apk").exists())

        UpdatesApi.publish(3, "3.0", apkUrl, "", "")
        AppUpdater.preDownloadIfNeeded(ctx)
        // Version 3 is not covered by that dismissal, so it is downloaded.
        assertTrue(File(updates, "release-3.apk").exists())
    }
}
