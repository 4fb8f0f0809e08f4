/*
 * Handles a sync-now request: when credentials exist and Health Connect is available and readable,
 * it enqueues an immediate HealthSyncWorker run; otherwise it opens PairingActivity. Every path
 * finishes the activity, so it never stays on screen.
 */
package com.pelmedor.health.sync

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.sync.SyncPreferences
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Enqueues a one-shot sync right away when Health Connect is available
 * and readable; otherwise opens the pairing screen.
 */
class SyncNowActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before launching any coroutine, so an unpaired device goes straight to pairing.
        if (!SyncPreferences(this).hasCredentials()) {
            startActivity(
                Intent(this, PairingActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            finish()
            return
        }

        lifecycleScope.launch {
            val hcReady = try {
                // The && skips opening the client and checking permissions when Health Connect is
                // unavailable.
                HealthStepsSync.isHealthConnectAvailable(this@SyncNowActivity) &&
                    HealthStepsSync.hasCorePermissions(
                        HealthStepsSync.healthConnectClient(this@SyncNowActivity),
                    )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops with the lifecycle instead of
                // being read as not ready; any other error counts as not ready.
                throw e
            } catch (e: Exception) {
                false
            }
            if (hcReady) {
                HealthSyncWorker.enqueueNow(this@SyncNowActivity)
                finish()
            } else {
                startActivity(
                    Intent(this@SyncNowActivity, PairingActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                finish()
            }
        }
    }
}
