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
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import bilingual.LocaleManager
import app.launcher.LauncherIconSwitcher
import preferencias.AguaPrefs
import recursos.DrawableIds
import recursos.StringIds
import java.util.concurrent.TimeUnit

/**
 * Lembrete **opt-in** de beber agua.
 *
 * Roda como um job **periodico** do WorkManager (`enqueueUniquePeriodicWork`),
 * uma unica instancia que se repete no intervalo configurado (minutos, salvo
 * em [AguaPrefs]). Cada disparo mostra uma notificacao simples lembrando de
 * beber agua.
 */
class LembreteDeAgua(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext

        // Lembrete desligado: cancela o job periodico e nao mostra nada.
        if (!AguaPrefs(ctx).ativo()) {
            // With the flag off, the job cancels itself, so a periodic job still queued stops at
            // its next run.
            AguaHelper.cancelWork(ctx)
            return Result.success()
        }

        // Every path returns success, so WorkManager never retries and the next notice waits for
        // the next period.
        AguaHelper.showNotification(ctx)
        return Result.success()
    }

    companion object AguaHelper {

        private const val WORK_NAME = "pelmedor_lembrete_agua"
        private const val CHANNEL_ID = "pelmedor_agua"
        private const val NOTIFICATION_ID = 4720

        /** O PeriodicWorkRequest nao aceita intervalo abaixo de 15 min. */
        private const val INTERVALO_MINIMO_MIN = 15L

        private fun ensureChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            val canal = NotificationChannel(
                CHANNEL_ID,
                LocaleManager.text(context, StringIds.canalAgua),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = LocaleManager.text(context, StringIds.descricaoCanalAgua) }
            nm.createNotificationChannel(canal)
        }

        /**
         * Agenda (ou reagenda) o lembrete periodico de beber agua a cada
         * [intervaloMinutos] minutos (no minimo 15). Grava o intervalo e ativa o
         * flag via [AguaPrefs] antes de enfileirar o job.
         */
        fun schedule(context: Context, intervaloMinutos: Long, politica: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.REPLACE) {
            // PeriodicWorkRequest exige intervalo >= 15 min — respeita o piso.
            val minutos = maxOf(intervaloMinutos, INTERVALO_MINIMO_MIN)

            // Example: 5, 0 or a negative value becomes 15. The floored value is what gets stored,
            // so reschedule later reads 15.
            val prefs = AguaPrefs(context)
            prefs.setAtivo(true)
            prefs.setIntervalo(minutos)

            // O primeiro disparo tambem so acontece depois de um intervalo.
            val work = PeriodicWorkRequest.Builder(LembreteDeAgua::class.java, minutos, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().build())
                .setInitialDelay(minutos, TimeUnit.MINUTES)
                .build()

            // The default REPLACE restarts the timing from now. With KEEP, from reschedule, an
            // existing job keeps its old interval even if the stored one differs.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, politica, work)
            Log.i("AppLembrete", "Lembrete de agua ligado a cada ${minutos} min.")
        }

        private fun cancelWork(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }

        fun showNotification(context: Context) {
            try {
                if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                    Log.i("AppLembrete", "Notificacoes desligadas para o app — nada a mostrar.")
                    return
                }
                ensureChannel(context)

                val viewIntent = Intent()
                    .setComponent(LauncherIconSwitcher.launcherComponent(context))
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://painel.example/app/?ir=hidratacao"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                // FLAG_IMMUTABLE is required on Android 12 and later. FLAG_UPDATE_CURRENT
                // refreshes a matching existing PendingIntent.
                val pending = PendingIntent.getActivity(context, 20, viewIntent, piFlags)

                val texto = LocaleManager.text(context, StringIds.textoAgua)
                val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(DrawableIds.icone)
                    .setColor(LauncherIconSwitcher.savedColorValue(context))
                    .setContentTitle(LocaleManager.text(context, StringIds.tituloAgua))
                    .setContentText(texto)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build()

                // With a fixed NOTIFICATION_ID each reminder replaces the previous one in the
                // shade instead of stacking.
                NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
            } catch (e: Exception) {
                // Mostrar a notificacao e best-effort: um lembrete perdido nao
                // deve derrubar nada.
                Log.w("AppLembrete", "Falha ao mostrar o lembrete de agua", e)
            }
        }

        /** Desliga: flag nas preferencias e cancela o job. */
        fun disable(context: Context) {
            AguaPrefs(context).setAtivo(false)
            // The flag goes off before the cancel, so a run already under way that reads it also
            // cancels and shows nothing.
            cancelWork(context)
            Log.i("AppLembrete", "Lembrete de agua desligado.")
        }

        /**
         * Re-arma o job com o intervalo salvo, sem substituir um job ja agendado
         * (KEEP). Desligado, nao rearma.
         */
        fun reschedule(context: Context) {
            val prefs = AguaPrefs(context)
            if (!prefs.ativo()) return
            // The stored interval goes through the same 15-minute floor again.
            schedule(context, prefs.intervalo(), ExistingPeriodicWorkPolicy.KEEP)
        }
    }
}
