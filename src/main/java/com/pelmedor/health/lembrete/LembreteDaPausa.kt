/*
 * Shows a daily break reminder through WorkManager. schedule parses the time, may store the
 * language, and enqueues one uniquely named 24-hour periodic job whose first run waits until that
 * time. Each run of doWork calls showReminder, which builds the notice in the stored language and
 * posts it under one fixed id, so a new day's notice replaces the old one. cancelReminder removes
 * the job and that notice by the same name and id.
 */
package com.pelmedor.health.lembrete

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import bilingual.LocaleManager
import app.launcher.LauncherIconSwitcher
import recursos.DrawableIds
import recursos.StringIds
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/**
 * Lembrete diario de fazer uma pausa, na hora dada por `pelmedor://pausa?hora=`.
 * Roda como job periodico de 24h que comeca na proxima [hora]; cada disparo mostra o aviso.
 */
class LembreteDaPausa(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Always reports success: showReminder catches its own failures, so a failed notice just waits
     * for the next period.
     */
    override suspend fun doWork(): Result {
        showReminder(applicationContext)
        return Result.success()
    }

    companion object {
        private const val TAG = "AppPausa"
        private const val WORK_NAME = "pelmedor_lembrete_pausa"
        private const val CHANNEL_ID = "pelmedor_pausa"
        private const val NOTIFICATION_ID = 4750

        /** Agenda o aviso diario as [hora] ("HH:mm"; invalida -> 15:00) e guarda o [idioma]. */
        fun schedule(context: Context, hora: String, idioma: String?) {
            // LocalTime.parse takes ISO times, so "09:30" or "09:30:15" parse, while "9:30" or an
            // empty string fall back to 15:00.
            val horaParsed = runCatching { LocalTime.parse(hora) }.getOrNull() ?: LocalTime.of(15, 0)
            // A null language keeps the current choice; setLocale also ignores anything other than
            // pt or en.
            idioma?.let { LocaleManager.setLocale(context, it) }
            val delay = LembreteDaDica.delayUntil(horaParsed, LocalDateTime.now())
            // The initial delay only places the first run; later runs follow the 24-hour period
            // from there.
            val work = PeriodicWorkRequest.Builder(LembreteDaPausa::class.java, 24L, TimeUnit.HOURS)
                .setInitialDelay(delay.toMillis(), TimeUnit.MILLISECONDS)
                .build()
            // REPLACE drops the previous schedule, so calling this again with a new time leaves
            // one job, not two.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, work)
            Log.i(TAG, "Lembrete de pausa ligado as $horaParsed.")
        }

        /** Desliga: cancela o job e remove o aviso. */
        fun cancelReminder(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
            Log.i(TAG, "Lembrete de pausa desligado.")
        }

        fun showReminder(context: Context) {
            try {
                // With notifications off it returns before creating the channel; nothing is posted
                // and the run still counts as a success.
                if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The channel is created only once, so its name keeps the language current at that
                // moment.
                if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                    nm.createNotificationChannel(
                        NotificationChannel(
                            CHANNEL_ID,
                            LocaleManager.text(context, StringIds.canalPausa),
                            NotificationManager.IMPORTANCE_DEFAULT,
                        ),
                    )
                }
                val viewIntent = Intent()
                    .setComponent(LauncherIconSwitcher.launcherComponent(context))
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://painel.example/app/?ir=pausa"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The fixed request code 50 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                // every reminder.
                val pending = PendingIntent.getActivity(
                    context, 50, viewIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                val texto = LocaleManager.text(context, StringIds.textoPausa)
                val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(DrawableIds.icone)
                    .setColor(LauncherIconSwitcher.savedColorValue(context))
                    .setContentTitle(LocaleManager.text(context, StringIds.tituloPausa))
                    .setContentText(texto)
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build()
                // The fixed NOTIFICATION_ID makes each reminder replace the previous one and lets
                // cancelReminder remove it.
                NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao mostrar o lembrete de pausa", e)
            }
        }
    }
}
