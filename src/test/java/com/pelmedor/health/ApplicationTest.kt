/*
 * Checks what Application.onCreate does at start. It sets the language and posts the sync invite
 * as notification 4711. The invite appears only when Health Connect is installed and the device is
 * unpaired, and not again on a later start that remembers it.
 */
package com.pelmedor.health

import android.app.NotificationManager
import app.sync.SyncPreferences
import bilingual.LocaleManager
import com.pelmedor.health.sync.FakeHealthConnect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {
    private val app = appContext() as Application
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val notifications = shadowOf(manager)
    private fun invite() = notifications.getNotification(4711)

    private fun firstStart() {
        // Clearing pelmedor_sync_invite forgets that the invite was shown; commit writes
        // synchronously, so onCreate sees the empty file.
        app.getSharedPreferences("pelmedor_sync_invite", 0).edit().clear().commit()
        app.onCreate()
    }

    @Test
    fun startSetsTheLanguageAndInvitesOnceWhenHealthConnectIsThereAndTheDeviceUnpaired() {
        // Robolectric started the app with no Health Connect: no invite.
        assertNull(invite())
        assertEquals("en", LocaleManager.language(app))

        FakeHealthConnect.install()
        firstStart()
        assertEquals("Sync your steps", shadowOf(invite()).contentTitle)
        manager.cancelAll()
        // A second start with that record intact posts nothing, even though the first notice was
        // cancelled.
        app.onCreate()
        assertNull(invite())
    }

    @Test
    fun aPairedDeviceIsNotInvited() {
        FakeHealthConnect.install()
        SyncPreferences(app).apply { deviceToken = "t"; userId = "u" }
        firstStart()
        assertNull(invite())
        // Unpairing and forgetting the invite brings it back on the next first start.
        SyncPreferences(app).clear()
        firstStart()
        assertNotNull(invite())
    }
}
