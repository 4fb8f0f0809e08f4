package com.pelmedor.health.run

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import bilingual.LocaleManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Leva ao servidor a atividade que o [GravadorDoRun] terminou: ``POST /user/{usuario}/run/celular``
 * com a chave que o app passou ao iniciar, como o relógio faz em ``/run/relogio``.
 *
 *   - **200/201** — aceita.
 *   - **400/401/403/422** — recusada de vez: repetir não adiantaria.
 *   - **falha de rede / outros códigos** — repete mais tarde, com *backoff*.
 */
class EnvioDoRun(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val usuario = inputData.getString("usuario")
        val atividade = inputData.getString("atividade")
        if (usuario.isNullOrBlank() || atividade == null) return@withContext Result.failure()
        var connection: HttpURLConnection? = null
        try {
            connection = (URL("https://sync.example/user/${Uri.encode(usuario)}/run/celular")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                readTimeout = 30_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer ${inputData.getString("chave").orEmpty()}")
                setRequestProperty("X-Idioma", LocaleManager.language(applicationContext))
            }
            connection.outputStream.use { it.write(atividade.toByteArray(Charsets.UTF_8)) }
            when (val code = connection.responseCode) {
                200, 201 -> Result.success()
                400, 401, 403, 422 -> {
                    Log.w("PelmedorRun", "Atividade do Run recusada -> $code")
                    Result.failure()
                }
                else -> {
                    Log.w("PelmedorRun", "Envio da atividade do Run -> $code")
                    Result.retry()
                }
            }
        } catch (e: Exception) {
            Log.w("PelmedorRun", "Envio da atividade do Run falhou (sem rede?)", e)
            Result.retry()
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        /** Enfileira o envio da atividade, exigindo rede e com backoff exponencial de 1 minuto. */
        @JvmStatic
        fun enqueue(c: Context, envio: String?, usuario: String?, chave: String?, atividade: JSONObject) {
            val request = OneTimeWorkRequestBuilder<EnvioDoRun>()
                .setInputData(
                    workDataOf("usuario" to usuario, "chave" to chave, "atividade" to atividade.toString())
                )
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1L, TimeUnit.MINUTES)
                .build()
            // One unique name per envio: sending the same run again replaces the pending request.
            WorkManager.getInstance(c).enqueueUniqueWork("run-$envio", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
