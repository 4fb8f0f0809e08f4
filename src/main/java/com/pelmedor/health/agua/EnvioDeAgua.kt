package com.pelmedor.health.agua

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import res.IconRes
import res.StringRes
import bilingual.LocaleManager as LocalizedStrings
import org.json.JSONObject
import session.AuthStore
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

/**
 * Worker que sincroniza o total de água com o servidor (GET/POST /device/agua).
 * Com `envio` no input, aguarda o cooldown medido desde o `tocou_em` e envia o
 * POST; sem `envio` (leitor periódico ou leitura manual), apenas busca o total
 * para refletir em [WidgetDeAgua]. 401 guarda o token como pendente; 4xx é
 * permanente; 5xx, 408, 429 e falha de rede retentam.
 */
class EnvioDeAgua(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    companion object {
        private const val LEITOR_PERIODICO = "agua_periodico"
        private const val PREFIXO_UNICO = "agua_"

        private const val ML = "ml"
        private const val ENVIO = "envio"
        private const val TOCOU_EM = "tocou_em"

        /**
         * Nome do trabalho único por bloco de alteração (envio_id). Toques que
         * reusam o mesmo bloco reusam o mesmo nome, então o KEEP os funde em um
         * único POST.
         */
        fun workName(envio: String): String = PREFIXO_UNICO + envio

        /**
         * Enfileira (uma vez por [envio]) o POST do total, com backoff
         * exponencial. O `tocou_em` vai no input para o cooldown ser calculado
         * dentro do worker.
         */
        fun enqueueSend(context: Context, ml: Int, envio: String, tocouEm: Long) {
            val input = Data.Builder()
                .putInt(ML, ml)
                .putString(ENVIO, envio)
                .putLong(TOCOU_EM, tocouEm)
                .build()
            val req = OneTimeWorkRequestBuilder<EnvioDeAgua>()
                .setConstraints(buildConstraints())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL, 15L, TimeUnit.SECONDS
                )
                .setInputData(input)
                .build()
            // KEEP: while work with this name is pending or running, later calls for the same
            // envio are ignored along with their input.
            WorkManager.getInstance(context).enqueueUniqueWork(
                workName(envio), ExistingWorkPolicy.KEEP, req
            )
        }

        /**
         * Agenda uma leitura (GET) imediata no trabalho próprio `agua_ler`,
         * substituindo uma anterior. Grava o `tocou_em` agora.
         */
        fun scheduleRead(context: Context) {
            // Stamps the touch time before enqueuing, so the read and the cooldown share the same
            // reference.
            WaterNotifier(context).setLastTouch(System.currentTimeMillis())
            val req = OneTimeWorkRequestBuilder<EnvioDeAgua>()
                .setConstraints(buildConstraints())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            // REPLACE: a newer read cancels one that is still waiting, so only the latest read
            // runs.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "agua_ler", ExistingWorkPolicy.REPLACE, req
            )
        }

        /**
         * Agenda o leitor periódico (a cada 15 min). KEEP preserva o já
         * agendado. Sem `envio` no input (não manda o total, só lê).
         */
        fun schedulePeriodic(context: Context) {
            // 15 minutes is the shortest interval WorkManager allows for periodic work.
            val req = PeriodicWorkRequestBuilder<EnvioDeAgua>(
                15L, TimeUnit.MINUTES
            ).setConstraints(buildConstraints()).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                LEITOR_PERIODICO, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }

        /** Para o leitor periódico. */
        fun cancelPeriodic(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(LEITOR_PERIODICO)
        }

        private fun buildConstraints(): Constraints =
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val ctx = applicationContext
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once, with minimum importance so the notification stays
        // unobtrusive.
        if (nm.getNotificationChannel("pelmedor_widgets_envio") == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    "pelmedor_widgets_envio",
                    LocalizedStrings.text(ctx, StringRes.notificationChannel),
                    NotificationManager.IMPORTANCE_MIN
                )
            )
        }
        val notification = NotificationCompat.Builder(ctx, "pelmedor_widgets_envio")
            .setSmallIcon(IconRes.icon)
            .setContentTitle(LocalizedStrings.text(ctx, StringRes.notificationTitle))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
        // A fixed id, so every run reuses the same notification. WorkManager asks for this when
        // expedited work has to run as a foreground service.
        return ForegroundInfo(48510, notification)
    }

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val token = AuthStore(ctx).token
        // A missing ml reads as 0.
        val ml = inputData.getInt(ML, 0)
        val envioId = inputData.getString(ENVIO)
        val notifier = WaterNotifier(ctx)

        if (envioId != null) {
            // Aguarda o restante do cooldown contado a partir do último toque.
            delay(
                RouteAvailabilityTimer.remainingMs(
                    inputData.getLong(TOCOU_EM, 0L), System.currentTimeMillis()
                )
            )
            // Bloco já tratado por outro trabalho: nada a enviar.
            if (!notifier.beginSend(envioId)) return Result.success()
            WidgetDeAgua.Companion.updateAllWidgets(ctx)
        }

        // Without a token nothing is sent. The block is still promoted, as in every other terminal
        // branch, before failing for good.
        if (token.isNullOrBlank()) {
            if (envioId != null) {
                notifier.promoteToResult(envioId, ml)
            }
            WidgetDeAgua.Companion.updateAllWidgets(ctx)
            return Result.failure()
        }

        val r = if (envioId != null) {
            sendRequest("POST", token, JSONObject().put("amount_ml", ml).put("envio_id", envioId))
        } else sendRequest("GET", token, null)
        val code = r.statusCode
        if (code in 200..299) {
            // A body that is not valid JSON still counts as success: error and pending are
            // cleared, but the totals are left as they were.
            val json = runCatching { JSONObject(r.body) }.getOrNull()
            if (envioId != null) {
                notifier.promoteToResult(envioId, ml)
            }
            if (json != null) {
                // Missing total_ml becomes 0, a JSON null meta_ml stays null, and a blank data
                // becomes null.
                notifier.update(
                    json.optInt("total_ml", 0),
                    if (json.isNull("meta_ml")) null else json.optInt("meta_ml"),
                    json.optString("data").ifBlank { null }
                )
            }
            notifier.setError(null)
            notifier.setPending(null)
        } else if (r.statusCode == 401) {
            if (envioId != null) {
                notifier.promoteToResult(envioId, ml)
            }
            // Success without retry: the token is kept as pending and no error is shown.
            notifier.setPending(token)
        } else if (code in 400..499 && code != 408 && code != 429) {
            // 4xx permanente: não retenta, mostra o detalhe do servidor.
            if (envioId != null) {
                notifier.promoteToResult(envioId, ml)
            }
            notifier.setError(
                LocalizedStrings.format(ctx, StringRes.httpError, extractDetail(r) ?: "$code")
            )
        } else {
            // 5xx / rate-limit / 408 / falha de rede: retenta só enquanto houver tentativas.
            if (envioId == null) return Result.success()
            val tentativas = runAttemptCount + 1
            // Retries while fewer than 6 runs have happened, so a send gets at most 6 attempts:
            // the first plus 5 retries, spaced by the 15 s exponential backoff (about 15, 30, 60,
            // 120 and 240 s).
            if (tentativas < 6) return Result.retry()
            // Esgotou: publica "não enviado" com a quantidade.
            notifier.promoteToResult(envioId, ml)
            notifier.setError(
                LocalizedStrings.format(ctx, StringRes.waterSendFailed, ml)
            )
        }
        WidgetDeAgua.Companion.updateAllWidgets(ctx)
        return Result.success()
    }

    /** Extrai o `detail` curto de um corpo de erro JSON; null se ausente/inválido. */
    private fun extractDetail(r: HttpResult): String? =
        runCatching { JSONObject(r.body).optString("detail") }.getOrNull()?.ifBlank { null }

    private fun sendRequest(method: String, token: String, payload: JSONObject?): HttpResult {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL("https://water-sync.example/device/agua")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 20000
                readTimeout = 30000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                // Idioma das mensagens devolvidas pelo servidor.
                setRequestProperty(
                    "X-Idioma",
                    LocalizedStrings.text(applicationContext, "pt", "en")
                )
                if (payload != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            if (payload != null) {
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // errorStream can be null, and then the body becomes an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                Log.w("PelmedorAguaWidget", "$method /device/agua -> $code $body")
            }
            return HttpResult(code, body)
        } catch (e: Exception) {
            Log.w("PelmedorAguaWidget", "$method /device/agua falhou", e)
            // Code 0 is not 2xx, 401 or 4xx, so doWork treats a network failure or exception like
            // a 5xx.
            return HttpResult(0, "") // 0: falha de rede -> retenta
        } finally {
            // Runs on every path, including after an exception, so the connection is always
            // released.
            connection?.disconnect()
        }
    }

    private class HttpResult(val statusCode: Int, val body: String)
}
