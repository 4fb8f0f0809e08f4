package com.pelmedor.health.sync

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.units.Mass
import app.sync.SyncPreferences
import com.pelmedor.health.R
import com.pelmedor.health.appContext
import com.pelmedor.health.openLink
import com.pelmedor.health.useTestWorkManager
import com.pelmedor.health.waitFor
import com.pelmedor.health.workStates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import standin.SyncApi
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class PairingActivityTest {
    /**
     * The test reads this after each action, so it shows whatever the activity wrote to the shared
     * preferences.
     */
    private val prefs = SyncPreferences(appContext())
    private lateinit var hc: FakeHealthConnect

    @Before
    fun setUp() {
        StandInServer.start()
        SyncApi.reset()
        useTestWorkManager()
        // The fake returned here is the one the activity reads, so records and grants set through
        // hc are what the sync and the checklist see.
        hc = FakeHealthConnect.install()
        // One hour of 1200 steps from the package com.sec.android.app.shealth; the first test
        // waits for that count on the checklist's source line.
        hc.records += StepsRecord(hoursInto(0, 0), ZoneOffset.UTC, hoursInto(0, 1), ZoneOffset.UTC, 1200,
            FakeHealthConnect.meta("s", "com.sec.android.app.shealth"))
    }

    private fun PairingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The block yields the message only once the view shows exactly that text and null otherwise,
     * the same not-yet convention as the other waitFor calls here.
     */
    private fun PairingActivity.waitMessage(message: String) = waitFor(message) { message.takeIf { text(R.id.textMessage) == it } }
    /**
     * Clicks a button on the newest AlertDialog, the positive one by default, then idles the main
     * looper so the click's handler and any UI work it posts finish before the test checks state.
     */
    private fun confirm(button: Int = AlertDialog.BUTTON_POSITIVE) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun linkWithACodePairsAsksForPermissionsAndShowsTheChecklist() {
        // The code is issued for user u7 just before the link opens, so confirming should bind
        // this device to u7.
        val a = openLink(PairingActivity::class.java, "pelmedor://parear?code=${SyncApi.newCode("u7")}")
        // The link only raises a confirmation dialog; the third test shows nothing is paired
        // without this click.
        confirm()
        // Pairing completes in the background, so the test polls until a user id is stored.
        waitFor("pairing") { prefs.userId }
        assertEquals("u7", prefs.userId)
        assertTrue(SyncApi.isLive(prefs.deviceToken))
        assertEquals(View.GONE, a.findViewById<View>(R.id.groupPairing).visibility)

        // After pairing, the activity requests read permissions by itself; the last requested
        // permission on the activity shadow captures that request.
        val asked = waitFor("permission request") { shadowOf(a).lastRequestedPermission }
        // Compared as sets because the order of the requested permissions does not matter.
        assertEquals(HealthStepsSync.requiredPermissions, asked.requestedPermissions.toSet())
        // The fake must report the grants before the callback arrives; the callback then gets an
        // all-granted array of the same length as the request.
        hc.grantAll()
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        a.waitMessage("Reading allowed.")
        // The checklist fills in after the read, so the test waits for the line with the 1200
        // steps added in setUp.
        val status = waitFor("checklist") { a.text(R.id.textStatusLines).takeIf { "Samsung Health: 1200" in it } }
        // Each heading is followed by a line with a five-space indent and a check mark; pairing
        // and read permissions come first.
        assertTrue(status.startsWith("Device paired\n     ✓  ok\n\nRead permissions\n     ✓  ok"))
        // Granting read access leaves exactly one work item under this unique name, in the
        // ENQUEUED state.
        assertEquals(listOf(androidx.work.WorkInfo.State.ENQUEUED), workStates("pelmedor_health_sync"))
    }

    @Test
    fun linkWithATokenReplacesThePairingAndRevokesTheOldToken() {
        // Starts paired as u7 so that there is an old token to replace.
        HealthSyncWorkerTest.pair(appContext(), "u7")
        val old = prefs.deviceToken!!
        // A second pairing named web yields a fresh token that the server already treats as live.
        val fresh = (PelmedorSyncClient.pairDevice(SyncApi.newCode("u7"), "web") as PelmedorSyncClient.SyncResult.Success).value
        openLink(PairingActivity::class.java, "pelmedor://parear?token=${fresh.deviceToken}&user=u7")
        confirm()
        // The token swap happens on confirm and needs no wait.
        assertEquals(fresh.deviceToken, prefs.deviceToken)
        // The old token stays in tokenToUnpair until the server revokes it, so the test waits for
        // that slot to empty.
        waitFor("old token revoked") { true.takeIf { prefs.tokenToUnpair == null } }
        assertFalse(SyncApi.isLive(old))
        assertTrue(SyncApi.isLive(fresh.deviceToken))
    }

    @Test
    fun aLinkPairsNothingUntilTheUserConfirms() {
        HealthSyncWorkerTest.pair(appContext(), "u7")
        val mine = prefs.deviceToken
        val other = (PelmedorSyncClient.pairDevice(SyncApi.newCode("u9"), "web") as PelmedorSyncClient.SyncResult.Success).value
        openLink(PairingActivity::class.java, "pelmedor://parear?token=${other.deviceToken}&user=u9")
        // Declining a token link keeps the current token and leaves no token queued for
        // revocation.
        confirm(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(mine, prefs.deviceToken)
        assertEquals(null, prefs.tokenToUnpair)

        // With credentials cleared, the second half covers a code link on an unpaired device.
        prefs.clear()
        val code = SyncApi.newCode("u9")
        val a = openLink(PairingActivity::class.java, "pelmedor://parear?code=$code")
        confirm(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(prefs.hasCredentials())
        // After a decline the code entry stays visible and prefilled with the link's code, so the
        // user can still pair without retyping it.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.groupPairing).visibility)
        assertEquals(code, a.text(R.id.inputCode))
    }

    @Test
    fun aLinkWithARefusedCodeShowsTheCodeInputToTryAgain() {
        // A code that the server answers as invalid, as the message checked below shows.
        val a = openLink(PairingActivity::class.java, "pelmedor://parear?code=000000")
        confirm()
        a.waitMessage("Invalid or already used code.")
        // A refused code returns the screen to the code entry with the state Not connected.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.groupPairing).visibility)
        assertEquals("Not connected", a.text(R.id.textState))
    }

    @Test
    fun samsungBloodPressureCardAsksSamsungHealthOnce() {
        HealthSyncWorkerTest.pair(appContext(), "u6")
        // The package com.sec.android.app.shealth is installed before the screen opens, and the
        // test then waits for the blood-pressure card to appear.
        shadowOf(appContext().packageManager).installPackage(
            PackageInfo().apply { packageName = "com.sec.android.app.shealth" })
        val a = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        waitFor("card") { true.takeIf { a.findViewById<View>(R.id.groupPressao).visibility == View.VISIBLE } }
        a.findViewById<View>(R.id.buttonPressao).performClick()
        a.waitMessage("Blood pressure allowed.")
        // Once the grant succeeds, the card is hidden so it is not offered again.
        assertEquals(View.GONE, a.findViewById<View>(R.id.groupPressao).visibility)
    }

    @Test
    fun anEmptyARefusedOrAnUnansweredCodeIsSaid() {
        val a = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        a.findViewById<View>(R.id.buttonPair).performClick()
        // An empty code is rejected on the spot with no server call, so no wait is needed.
        assertEquals("Enter the pairing code.", a.text(R.id.textMessage))

        a.findViewById<TextView>(R.id.inputCode).text = "000000"
        a.findViewById<View>(R.id.buttonPair).performClick()
        a.waitMessage("Invalid or already used code.")

        // With the server answering 503, the screen reports no answer rather than a refused code.
        SyncApi.setOutage(503)
        a.findViewById<View>(R.id.buttonPair).performClick()
        a.waitMessage("The server did not answer. Try again.")
        // None of the three attempts leaves credentials stored.
        assertFalse(prefs.hasCredentials())
    }

    @Test
    fun syncNowRereadThirtyDaysAndDisconnect() {
        HealthSyncWorkerTest.pair(appContext(), "u8")
        val token = prefs.deviceToken
        hc.grantAll()
        // The weight record w20 shows which button's payload reaches older data.
        hc.records += WeightRecord(hoursInto(20, 8), ZoneOffset.UTC, Mass.kilograms(80.0), FakeHealthConnect.meta("w20", "app"))
        val a = Robolectric.buildActivity(PairingActivity::class.java).setup().get()

        a.findViewById<View>(R.id.buttonSyncNow).performClick()
        a.waitMessage("Synced.")
        // A plain sync sends no metrics, so the w20 weight is not in it.
        assertEquals(0, SyncApi.lastPayload("u8")!!.getJSONArray("metrics").length())

        // Reread asks for confirmation first; after it, the first metric sent is w20.
        a.findViewById<View>(R.id.buttonReler).performClick()
        confirm()
        a.waitMessage("Synced.")
        assertEquals("w20", SyncApi.lastPayload("u8")!!.getJSONArray("metrics").getJSONObject(0).getString("source_record_id"))

        a.findViewById<View>(R.id.buttonDisconnect).performClick()
        confirm()
        a.waitMessage("Disconnected.")
        // Disconnect revokes the token on the server, clears local credentials and leaves the fake
        // with no granted permissions.
        assertFalse(SyncApi.isLive(token))
        assertFalse(prefs.hasCredentials())
        assertTrue(hc.granted.isEmpty())
    }
}
