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
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import bilingual.LocaleManager
import app.launcher.LauncherIconSwitcher
import preferencias.DosePrefs
import recursos.DrawableIds
import recursos.StringIds
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/**
 * Aviso **opt-in** da dose do tratamento, num dia e hora concretos vindos do app.
 *
 * Usa um unico job one-time do WorkManager, agendado para o dia e a hora da
 * dose. O disparo so avisa se ainda for o dia salvo.
 */
class LembreteDeDose(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Every path returns success. As one-time work, a run outside the saved day just ends, and
     * nothing fires again until schedule is called.
     */
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val prefs = DosePrefs(ctx)

        // So avisa se estiver ativo e ainda for o dia da dose.
        if (prefs.ativo() && prefs.dia() == LocalDate.now().toString()) {
            // The check compares LocalDate.toString values ("YYYY-MM-DD"), the same format
            // schedule stores. A run delayed past midnight therefore shows nothing.
            DoseHelper.showNotification(ctx)
            // Marca o dia ja avisado.
            prefs.setDiaAvisado(prefs.dia())
            return Result.success()
        }

        return Result.success()
    }

    companion object DoseHelper {

        private const val TAG = "AppDose"
        private const val WORK_NAME = "pelmedor_lembrete_dose"
        private const val CHANNEL_ID = "pelmedor_dose"
        private const val NOTIFICATION_ID = 4730

        /**
         * Agenda (ou reagenda) o aviso para o dia [dia] ("YYYY-MM-DD"), na hora
         * [hora] ("HH:mm"; null ou invalida -> 09:00). Data invalida nao agenda
         * nada. Grava as preferencias antes de enfileirar o job, e usa REPLACE
         * para que salvar de novo troque o dia/hora. Se o momento ja passou,
         * cancela o job e nao agenda.
         */
        fun schedule(context: Context, dia: String, hora: String?) {
            // An invalid date returns before prefs are touched, so the earlier flag, day and
            // queued job remain.
            val diaParsed = runCatching { LocalDate.parse(dia) }.getOrNull() ?: return
            val horaParsed = runCatching { LocalTime.parse(hora ?: "09:00") }.getOrNull()
                ?: LocalTime.parse("09:00")

            // The prefs are written before the past-time check, so a past moment still leaves
            // ativo true with that day and hour stored.
            val prefs = DosePrefs(context)
            prefs.setAtivo(true)
            prefs.setDia(diaParsed.toString())
            prefs.setHora(horaParsed.toString())

            // Delay ate a hora concreta do dia da dose.
            val delayMs = LocalDateTime.of(diaParsed, horaParsed).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() -
                System.currentTimeMillis()

            // Example: a dose time one minute ago gives about -60000 ms. The moment is taken in
            // the device's default zone at scheduling time.
            if (delayMs <= 0L) {
                // Cancelling drops any earlier pending dose job, so it cannot fire for an older
                // day.
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
                Log.i(TAG, "Dia da dose ja passou ($diaParsed $horaParsed) — nada agendado.")
                return
            }

            val work = OneTimeWorkRequest.Builder(LembreteDeDose::class.java)
                .setConstraints(Constraints.Builder().build())
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build()
            // REPLACE makes a new save drop the queued job and use only the new day and hour.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                work,
            )

            Log.i(TAG, "Aviso de dose agendado para $diaParsed $horaParsed.")
        }

        fun showNotification(context: Context) {
            try {
                if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                    Log.i(TAG, "Notificacoes desligadas para o app — nada a mostrar.")
                    return
                }
                ensureChannel(context)

                val viewIntent = Intent()
                    .setComponent(LauncherIconSwitcher.launcherComponent(context))
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://painel.example/app/?ir=tratamento"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                val pending = PendingIntent.getActivity(context, 30, viewIntent, piFlags)

                val texto = LocaleManager.text(context, StringIds.textoDose)
                val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(DrawableIds.icone)
                    .setColor(LauncherIconSwitcher.savedColorValue(context))
                    .setContentTitle(LocaleManager.text(context, StringIds.tituloDose))
                    .setContentText(texto)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build()

                // With a fixed NOTIFICATION_ID a new dose notice replaces the previous one instead
                // of stacking.
                NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao mostrar o aviso de dose", e)
            }
        }

        private fun ensureChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            // Channel importance governs Android 8 and later, and PRIORITY_HIGH on the
            // notification covers older releases.
            val canal = NotificationChannel(
                CHANNEL_ID,
                LocaleManager.text(context, StringIds.canalDose),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = LocaleManager.text(context, StringIds.descricaoCanalDose) }
            nm.createNotificationChannel(canal)
        }

        /** Desliga: flag nas preferencias e cancela o job. */
        fun disable(context: Context) {
            DosePrefs(context).setAtivo(false)
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Log.i(TAG, "Aviso de dose desligado.")
        }

        /**
         * Re-agenda com o dia e a hora salvos, a menos que esse dia ja tenha
         * sido avisado. Se o dia ja passou, [schedule] nao agenda.
         */
        fun rescheduleIfChanged(context: Context) {
            val prefs = DosePrefs(context)
            val dia = prefs.dia() ?: return
            // Nothing is re-armed when the flag is off or the stored day was already notified.
            if (!prefs.ativo() || prefs.diaAvisado() == dia) return
            // schedule also handles a day already gone: it cancels the job and queues nothing.
            schedule(context, dia, prefs.hora())
        }
    }
}
