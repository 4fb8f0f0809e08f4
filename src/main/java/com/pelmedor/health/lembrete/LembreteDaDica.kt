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
import preferencias.DicaPrefs
import recursos.DrawableIds
import recursos.StringIds
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/**
 * "Dica do dia": um aviso por dia, na hora salva pelo app, ate a data-fim.
 *
 * O worker roda a cada 24h (job periodico) e, a cada disparo, decide conforme
 * os dados salvos em [DicaPrefs]:
 *  - passou de dataFim -> desliga a dica e cancela o job;
 *  - ja avisou hoje, ainda nao chegou a hora ou ja passou do horario limite -> espera;
 *  - senao -> mostra a notificacao e marca o dia como avisado.
 */
class LembreteDaDica(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Each run decides only from stored state. Every path returns success, so WorkManager never
     * retries a run, and the next chance is the next 24h period.
     */
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val prefs = DicaPrefs(ctx)

        // Dica desligada: nada a fazer.
        if (!prefs.ativo()) return Result.success()

        // Date and time are read once and passed down, so the decision and the ultimoAviso stamp
        // use the same day even if the run crosses midnight.
        val hoje = LocalDate.now()
        val agora = LocalTime.now()

        when (DicaHelper.decideAction(prefs, hoje, agora)) {
            // ACABOU also cancels this periodic work, so no later runs follow.
            Acao.ACABOU -> DicaHelper.disable(ctx)
            Acao.ESPERAR -> Unit // ja avisou hoje ou nao e hora: nada a fazer
            Acao.AVISAR -> {
                // Mostra primeiro e depois marca o dia como avisado.
                DicaHelper.showNotification(ctx)
                // showNotification catches its own errors and returns quietly when notifications
                // are off, so the day is stamped whether or not anything appeared. There is no
                // second try that day.
                prefs.setUltimoAviso(hoje.toString())
            }
        }

        return Result.success()
    }

    /** As tres decisoes possiveis de um disparo do worker. */
    enum class Acao { AVISAR, ESPERAR, ACABOU }

    companion object DicaHelper {
        private const val TAG = "AppDica"
        private const val WORK_NAME = "pelmedor_dica_do_dia"
        private const val CHANNEL_ID = "pelmedor_dica_do_dia"
        private const val NOTIFICATION_ID = 4740

        /** Depois desta hora a dica nao e mais mostrada no dia. */
        private val horaLimite: LocalTime = LocalTime.of(22, 0)

        /** Folga antes da hora da dica em que o aviso ja pode sair (minutos). */
        private const val HORA_TOLERANCIA_MINUTOS = 10L

        /**
         * Mostra a notificacao da dica do dia. Na tela de bloqueio aparece a
         * versao publica, com o mesmo titulo e texto.
         */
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
                    .setData(Uri.parse("https://painel.example/app/?ir=gravidez"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
                // FLAG_UPDATE_CURRENT refreshes a matching existing PendingIntent instead of
                // keeping the old one.
                val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                val pending = PendingIntent.getActivity(context, 40, viewIntent, piFlags)

                val texto = LocaleManager.text(context, StringIds.textoDica)
                val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(DrawableIds.icone)
                    .setColor(LauncherIconSwitcher.savedColorValue(context))
                    .setContentTitle(LocaleManager.text(context, StringIds.tituloDica))
                    .setContentText(texto)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setPublicVersion(
                        NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(DrawableIds.icone)
                            .setColor(LauncherIconSwitcher.savedColorValue(context))
                            .setContentTitle(LocaleManager.text(context, StringIds.tituloDica))
                            .setContentText(texto)
                            .build(),
                    )
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build()

                NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
            } catch (e: Exception) {
                // Mostrar e best-effort: dica perdida nao derruba nada.
                Log.w(TAG, "Falha ao mostrar a dica do dia", e)
            }
        }

        /**
         * Decide o que fazer neste disparo a partir das preferencias salvas, do
         * dia [hoje] e da hora [agora].
         */
        fun decideAction(prefs: DicaPrefs, hoje: LocalDate, agora: LocalTime): Acao {
            // A missing or unparseable end date means no end. The end day is inclusive: only days
            // after fim give ACABOU.
            val fim = prefs.dataFim()?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            if (fim != null && hoje.isAfter(fim)) return Acao.ACABOU

            // Ja avisou hoje.
            if (prefs.ultimoAviso() == hoje.toString()) return Acao.ESPERAR

            // A null or unparseable hour falls back to 09:00. With 09:00 the notice window opens
            // at 08:50 and stays open until just before 22:00.
            val horaDica = runCatching { LocalTime.parse(prefs.hora() ?: "09:00") }.getOrNull()
                ?: LocalTime.parse("09:00")

            // Ainda nao chegou a hora (com a folga de tolerancia).
            if (agora.isBefore(horaDica.minusMinutes(HORA_TOLERANCIA_MINUTOS))) return Acao.ESPERAR

            // Passou do horario limite: nao avisa mais hoje.
            if (!agora.isBefore(horaLimite)) return Acao.ESPERAR

            // Reached only inside [hora - 10 min, 22:00) on a day not yet stamped.
            return Acao.AVISAR
        }

        /** Desliga: flag nas preferencias, cancela o job e remove a notificacao. */
        fun disable(context: Context) {
            DicaPrefs(context).setAtivo(false)
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
            Log.i(TAG, "Dica do dia desligada.")
        }

        private fun ensureChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is left as is, so name, description and importance keep their
            // first-creation values. Android does not let an app raise a channel's importance
            // later anyway.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            val canal = NotificationChannel(
                CHANNEL_ID,
                LocaleManager.text(context, StringIds.canalDica),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = LocaleManager.text(context, StringIds.descricaoCanalDica)
            }
            nm.createNotificationChannel(canal)
        }

        /**
         * Agenda (ou reagenda) a dica diaria. [hora] e o "HH:mm" salvo pelo app
         * (null ou invalido -> 09:00); [dataFim], se vier preenchida, e gravada.
         * O job periodico de 24h comeca no proximo horario [hora].
         */
        fun schedule(
            context: Context,
            hora: String?,
            dataFim: String?,
            locale: String?,
            politica: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.REPLACE,
        ) {
            // Anything LocalTime.parse rejects, including null, falls back to 09:00. The stored
            // value is always the parsed one.
            val horaParsed = runCatching { LocalTime.parse(hora ?: "09:00") }.getOrNull()
                ?: LocalTime.parse("09:00")
            val prefs = DicaPrefs(context)
            prefs.setAtivo(true)
            // Normaliza a hora salva pra "HH:mm", mesmo se o app mandou "9:00".
            prefs.setHora(horaParsed.toString())
            // A null or blank dataFim leaves any previously stored end date in place; it is never
            // cleared here.
            if (!dataFim.isNullOrBlank()) prefs.setDataFim(dataFim)
            // Guarda o idioma escolhido no app.
            locale?.let { LocaleManager.setLocale(context, it) }

            val agora = LocalDateTime.now()
            val delay = delayUntil(horaParsed, agora)

            // The initial delay only aligns the first run. Later runs follow WorkManager's 24h
            // period, and decideAction's window, not this timing, decides whether a run notifies.
            val work = PeriodicWorkRequest.Builder(LembreteDaDica::class.java, 24L, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().build())
                .setInitialDelay(delay.toMillis(), TimeUnit.MILLISECONDS)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, politica, work)

            // This reads the stored end date, which may be an older one when dataFim was blank.
            val fim = prefs.dataFim()
            Log.i(TAG, "Dica do dia ligada as $horaParsed (ate $fim).")
        }

        /**
         * Re-arma com a hora e a data-fim salvas, sem substituir um job ja
         * agendado (KEEP). Se a data-fim ja passou, desliga.
         */
        fun reschedule(context: Context) {
            val prefs = DicaPrefs(context)
            if (!prefs.ativo()) return

            // Se a data-fim ja passou, desliga e nao re-agenda.
            val fim = prefs.dataFim()?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            // This uses the same inclusive rule as decideAction, so the end day itself still
            // re-arms.
            if (fim != null && LocalDate.now().isAfter(fim)) {
                disable(context)
                return
            }

            // With KEEP, a job that is already queued keeps its timing, and only a missing job
            // gets a fresh delay. schedule still rewrites ativo and hora.
            schedule(context, prefs.hora(), prefs.dataFim(), null, ExistingPeriodicWorkPolicy.KEEP)
        }

        /**
         * Tempo ate o proximo [horario]: hoje se ainda nao passou, senao amanha.
         */
        fun delayUntil(horario: LocalTime, agora: LocalDateTime): Duration {
            val disparoHoje = agora.toLocalDate().atTime(horario)
            // Example: at 08:30 with horario 09:00 the delay is 30 min. At exactly 09:00 isAfter
            // is false, so the delay is 24h, to tomorrow's 09:00.
            val proximo = if (disparoHoje.isAfter(agora)) disparoHoje else disparoHoje.plusDays(1)
            return Duration.between(agora, proximo)
        }
    }
}
