/*
 * Runs a WorkManager job that sends new Health Connect data to the server and stores a readable
 * outcome in SyncPreferences on every exit path. doWork checks credentials, Health Connect
 * availability, the client and read permission in that order, and each failed check ends in
 * success so nothing is retried. Only the server reply chooses between success, retry and failure.
 * On success it stores the sync time, the sent record ids and a summary from buildSummary. The
 * companion enqueues the hourly job and one-time jobs under two unique names, and schedule and
 * enqueueNow share the one-time name.
 */
package com.pelmedor.health.sync

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.pelmedor.health.update.AppUpdater
import app.sync.SyncNotifier
import app.sync.SyncPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import bilingual.LocaleManager
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Background sync worker.
 *
 * Reads the Health Connect data collected since the last sync and sends
 * it to the server, then records the outcome in the preferences.
 *
 *  - not paired / nothing new → success, server untouched
 *  - retryable failure        → retry (WorkManager backoff)
 *  - other failure            → terminal failure
 */
class HealthSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Runs on the IO dispatcher; every early exit uses return@withContext, so that value becomes
     * the worker's Result.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = SyncPreferences(applicationContext)
        val token = prefs.deviceToken
        val userId = prefs.userId
        // Both a device token and a user id are required; if either is null or blank the run ends
        // before touching Health Connect or the server.
        if (token.isNullOrBlank() || userId.isNullOrBlank()) {
            Log.i("HealthSync", "Aparelho nao pareado — nada a fazer.")
            return@withContext Result.success()
        }

        // Any exception from clearInvalidToken is swallowed, so the sync goes on whatever that
        // call does.
        try {
            PelmedorSyncClient.clearInvalidToken(prefs)
        } catch (e: Exception) {
        }

        if (!HealthStepsSync.isHealthConnectAvailable(applicationContext)) {
            Log.i("HealthSync", "Health Connect indisponivel neste aparelho.")
            prefs.saveLastResult(LocaleManager.text(applicationContext, "Health Connect indisponível neste aparelho", "Health Connect unavailable on this device"))
            return@withContext Result.success()
        }

        // Opening the client can throw; that case saves a message and returns success rather than
        // retry.
        val client = try {
            HealthStepsSync.healthConnectClient(applicationContext)
        } catch (e: Exception) {
            Log.w("HealthSync", "Nao foi possivel abrir o Health Connect", e)
            prefs.saveLastResult(LocaleManager.text(applicationContext, "não foi possível abrir o Health Connect", "couldn't open Health Connect"))
            return@withContext Result.success()
        }

        // The pre-download runs only when AppUpdater is enabled, and its exceptions are ignored,
        // so it never changes the sync result.
        if (AppUpdater.isEnabled()) {
            try {
                AppUpdater.preDownloadIfNeeded(applicationContext)
            } catch (e: Exception) {
            }
        }

        // Missing read permission notifies the user but still returns success, so WorkManager does
        // not keep retrying a run that cannot read data.
        if (!HealthStepsSync.hasCorePermissions(client)) {
            Log.i("HealthSync", "Sem permissao de leitura — sincronizacao ignorada.")
            SyncNotifier.notifyPermissionLost(applicationContext)
            prefs.saveLastResult(LocaleManager.text(applicationContext, "falta autorizar a leitura dos dados de saúde", "health data reading still needs permission"))
            return@withContext Result.success()
        }

        // Passes the last sync time and the ids already sent; null means nothing new, so no
        // request is made and the stored sync time is left as it was.
        val envelope = HealthStepsSync.collectSyncPayload(client, prefs.lastSyncMillis, applicationContext, prefs.sentIds)
        if (envelope == null) {
            Log.i("HealthSync", "Nada novo para enviar.")
            prefs.saveLastResult(LocaleManager.text(applicationContext, "nada novo para enviar", "nothing new to send"))
            return@withContext Result.success()
        }

        when (val result = PelmedorSyncClient.syncActivity(userId, token, envelope.payload)) {
            is PelmedorSyncClient.SyncResult.Success -> {
                // The sync time is stored only after the server confirms; schedule measures its
                // 10-minute gap from this value.
                prefs.lastSyncMillis = System.currentTimeMillis()
                // Record the sent ids only after a confirmed send.
                prefs.addSentIds(envelope.newRecords)
                val summary = buildSummary(result.value)
                prefs.lastSyncSummary = summary
                prefs.saveLastResult("${LocaleManager.text(applicationContext, "enviado", "sent")} — $summary")
                Log.i("HealthSync", "Sincronizado: ${result.value}")
                Result.success()
            }
            is PelmedorSyncClient.SyncResult.Failure -> {
                // Retry hands the run back to WorkManager's backoff; the sync time and sent ids
                // are not updated on this path.
                if (result.retryable) {
                    Log.w("HealthSync", "Falha temporaria: ${result.message}")
                    prefs.saveLastResult("${LocaleManager.text(applicationContext, "falha de rede", "network failure")} — ${result.message}")
                    Result.retry()
                } else {
                    // A non-retryable reply notifies that the device was refused and ends this run
                    // as failure.
                    Log.w("HealthSync", "Falha definitiva: ${result.message}")
                    SyncNotifier.notifyDeviceRefused(applicationContext)
                    prefs.saveLastResult("${LocaleManager.text(applicationContext, "recusado pelo servidor", "rejected by the server")} — ${result.message}")
                    Result.failure()
                }
            }
        }
    }

    /**
     * Builds the text from counts that org.json's optInt reads as 0 when missing, e.g.
     * steps_upserted 3, metrics_created 2, metrics_duplicated 1 gives "3 day(s) of steps · 3
     * measurement(s)" in the English variant.
     */
    private fun buildSummary(json: String): String {
        return try {
            val response = JSONObject(json)
            val parts = mutableListOf<String>()
            val steps = response.optInt("steps_upserted")
            if (steps > 0) parts.add(LocaleManager.text(applicationContext, "$steps dia(s) de passos", "$steps day(s) of steps"))
            val exercises = response.optInt("exercises_created")
            if (exercises > 0) parts.add(LocaleManager.text(applicationContext, "$exercises exercício(s)", "$exercises exercise(s)"))
            val metrics = response.optInt("metrics_created") + response.optInt("metrics_duplicated")
            if (metrics > 0) parts.add(LocaleManager.text(applicationContext, "$metrics medida(s)", "$metrics measurement(s)"))
            val byType = response.optJSONObject("metrics_by_type")
            if (byType != null && byType.length() > 0) {
                // Keys are sorted so the order is stable, e.g. {"weight":1,"bp":2} adds "bp 2,
                // weight 1".
                parts.add(byType.keys().asSequence().sorted().map { "$it ${byType.optInt(it)}" }.joinToString(", "))
            }
            if (parts.isEmpty()) LocaleManager.text(applicationContext, "nada novo desde a última vez", "nothing new since last time") else parts.joinToString(" · ")
        } catch (e: Exception) {
            // A body that is not valid JSON falls back to the generic done text, so a parse error
            // never fails a sync the server already accepted.
            LocaleManager.text(applicationContext, "concluída", "done")
        }
    }

    companion object {
        /**
         * Separate names keep the periodic and one-time jobs apart, so cancelHourlySync never
         * cancels a pending one-time sync.
         */
        private const val PERIODIC_WORK_NAME = "pelmedor_health_sync"
        private const val NOW_WORK_NAME = "pelmedor_health_sync_now"

        /** Schedules the hourly periodic sync (network required); an
         *  existing schedule is kept. */
        fun schedulePeriodic(context: Context) {
            // With KEEP, calling this again leaves an existing schedule and its timing untouched.
            val request = PeriodicWorkRequestBuilder<HealthSyncWorker>(1, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /** Makes sure the hourly periodic job exists and, if the last
         *  successful sync is older than 10 minutes, runs one immediate
         *  sync. KEEP-unique so an already queued sync isn't stacked. */
        fun schedule(context: Context) {
            val prefs = SyncPreferences(context)
            // Without credentials neither the periodic job nor an immediate sync is enqueued.
            if (!prefs.hasCredentials()) return
            schedulePeriodic(context)
            val sinceLast = System.currentTimeMillis() - prefs.lastSyncMillis
            // 10 * 60 * 1000 is 600000 ms; a last sync 9 minutes ago gives 540000, so only the
            // periodic job is ensured and no immediate run is added.
            if (sinceLast >= 10 * 60 * 1000L) {
                val once = OneTimeWorkRequestBuilder<HealthSyncWorker>()
                    .setConstraints(
                        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                    )
                    .build()
                // KEEP on the shared NOW_WORK_NAME means a pending manual sync from enqueueNow is never
                // displaced here.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    NOW_WORK_NAME,
                    ExistingWorkPolicy.KEEP,
                    once,
                )
            }
        }

        /** Stops the hourly periodic sync. */
        fun cancelHourlySync(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
        }

        /** One-shot sync now. REPLACE-unique: a pending immediate sync is
         *  replaced by this one. */
        fun enqueueNow(context: Context) {
            // Returns without enqueueing when there are no credentials, same as schedule.
            if (!SyncPreferences(context).hasCredentials()) return
            val once = OneTimeWorkRequestBuilder<HealthSyncWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            // REPLACE cancels any pending NOW_WORK_NAME request, including one queued by
            // schedule.
            WorkManager.getInstance(context).enqueueUniqueWork(
                NOW_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                once,
            )
        }
    }
}
