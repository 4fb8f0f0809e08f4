/*
 * Checks two small entry screens of the sync package under Robolectric. When no device is paired,
 * SyncNowActivity forwards to PairingActivity and finishes. Once the device is paired and Health
 * Connect access is granted, it enqueues unique work named pelmedor_health_sync_now and finishes.
 * PermissionsRationaleActivity must be the target of the Health Connect rationale intent and must
 * show its heading in the app's own language.
 */
package com.pelmedor.health.sync

import android.content.Intent
import android.widget.TextView
import androidx.work.WorkInfo
import bilingual.LocaleManager
import com.pelmedor.health.appContext
import com.pelmedor.health.useTestWorkManager
import com.pelmedor.health.waitFor
import com.pelmedor.health.workStates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import standin.SyncApi

@RunWith(RobolectricTestRunner::class)
class SyncNowActivityTest {
    @Before
    fun setUp() {
        StandInServer.start()
        SyncApi.reset()
        useTestWorkManager()
    }

    @Test
    fun pairedWithPermissionQueuesASyncElseOpensPairing() {
        val unpaired = Robolectric.buildActivity(SyncNowActivity::class.java).setup().get()
        // With nothing paired, the screen starts pairing and is already finishing after setup, so
        // no polling is needed.
        assertEquals(PairingActivity::class.java.name, shadowOf(unpaired).nextStartedActivity.component!!.className)
        assertTrue(unpaired.isFinishing)

        HealthSyncWorkerTest.pair(appContext(), "u9")
        // A fresh fake with every permission granted, installed before the second screen opens.
        FakeHealthConnect.install().grantAll()
        val ready = Robolectric.buildActivity(SyncNowActivity::class.java).setup().get()
        // The ready path finishes later than the unpaired one, so its finish is polled.
        waitFor("finish") { ready.isFinishing.takeIf { it } }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates("pelmedor_health_sync_now"))
    }

    @Test
    fun healthConnectRationaleIntentOpensTheExplanation() {
        val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(appContext().packageName)
        // Resolving against the app's own package confirms that the manifest routes this action to
        // the rationale screen.
        val target = appContext().packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(PermissionsRationaleActivity::class.java.name, target)
        val a = Robolectric.buildActivity(PermissionsRationaleActivity::class.java, intent).setup().get()
        // The heading is the first child of the layout's root view.
        val root = a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        assertEquals("Why we read your health data", (root.getChildAt(0) as TextView).text.toString())

        // The app in Portuguese on a phone in English: the bar says what the heading says.
        LocaleManager.setLocale(appContext(), "pt")
        val pt = Robolectric.buildActivity(PermissionsRationaleActivity::class.java, intent).setup().get()
        // The action bar title must follow the app locale set just above, not the device's.
        assertEquals("Por que lemos seus dados de saúde", pt.supportActionBar!!.title)
    }
}
