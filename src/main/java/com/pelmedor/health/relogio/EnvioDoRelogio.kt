package com.pelmedor.health.relogio

import android.content.Context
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
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import bilingual.LocaleManager as BilingualText
import preferencias.RelogioPrefs
import sessao.SendGate
import envios.RegistroDeEnvio
import org.json.JSONObject

/**
 * Encaminha ao servidor a atividade que o relógio deixou gravada no celular.
 *
 * Lê o envio gravado em disco, posta em ``POST /user/{uid}/run/relogio`` e, conforme o
 * desfecho, decide o que apagar, o que mandar de volta ao relógio e se repete mais tarde:
 *
 *   - **200/201** — aceito: apaga o arquivo do envio e manda ``salva`` ao relógio.
 *   - **401** — a sessão caiu: limpa o token, mostra o aviso para ligar de novo e a
 *     atividade fica esperando.
 *   - **403 / 428 / 422 / 423** — recusado: tira o arquivo da fila para a pilha dos recusados,
 *     manda a recusa (com o ``detail`` da resposta, quando houver) de volta ao relógio e avisa
 *     com os botões que a apagam ou a enviam de novo.
 *   - **falha de rede / outros códigos** — fica em disco e é retentado com *backoff*.
 */
class EnvioDoRelogio(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Sem envio não há nada a fazer.
        val envio = inputData.getString("envio") ?: return@withContext Result.success()
        // The gate is checked again when the work runs, not only when it is queued. A blocked
        // envio ends with success, so it is not retried, and its file stays on disk.
        if (!SendGate.gate().allows(envio)) return@withContext Result.success()
        val file = fileFor(applicationContext, envio)
        // A missing file means there is nothing left to post, for example after an earlier run
        // already deleted it.
        if (!file.exists()) return@withContext Result.success()

        val relogioPrefs = RelogioPrefs(applicationContext)
        val token = relogioPrefs.token()
        val userId = relogioPrefs.userId()
        if (token.isNullOrBlank() || userId.isNullOrBlank()) {
            // Sem sessão: pede para ligar o relógio de novo e deixa a atividade esperando.
            OuvinteDoRelogio.notifyConnectWatch(applicationContext)
            OuvinteDoRelogio.sendStatusToWatch(
                applicationContext, envio, "esperando",
                BilingualText.text(
                    applicationContext,
                    "No celular. Ligue o relógio no Walks do celular para ela entrar no Nimbra.",
                    "On the phone. Connect the watch to Walks on your phone to send it to Nimbra.",
                ),
            )
            // Success rather than retry, because backoff won't bring a session back. The file
            // stays on disk for enqueuePending to queue again.
            return@withContext Result.success()
        }

        var connection: HttpURLConnection? = null
        try {
            connection = (URL("https://sync.example/user/$userId/run/relogio")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                readTimeout = 30_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-Idioma", BilingualText.language(applicationContext))
            }
            connection.outputStream.use { it.write(file.readBytes()) }
            val code = connection.responseCode
            // errorStream can be null for an error response with no body. In that case corpo is
            // null and detalhe falls back to null.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val corpo = stream?.let {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader -> reader.readText() }
            }
            // O "detail" da resposta, se o corpo for JSON e o trouxer preenchido.
            val detalhe = runCatching { JSONObject(corpo ?: "").optString("detail") }
                .getOrDefault("")
                .takeIf { it.isNotBlank() }

            when (code) {
                200, 201 -> {
                    // Aceito: o arquivo do envio não é mais necessário.
                    file.delete()
                    OuvinteDoRelogio.sendStatusToWatch(
                        applicationContext, envio, "salva",
                        BilingualText.text(applicationContext, "Salva no Nimbra.", "Saved to Nimbra."),
                    )
                    Result.success()
                }
                // Success, not retry: a cleared token would fail every retry. The file is kept for
                // a later enqueue once the watch connects again.
                401 -> {
                    relogioPrefs.clearToken()
                    OuvinteDoRelogio.notifyConnectWatch(applicationContext)
                    OuvinteDoRelogio.sendStatusToWatch(
                        applicationContext, envio, "esperando",
                        BilingualText.text(
                            applicationContext,
                            "No celular. Ligue o relógio de novo no Walks do celular para ela entrar no Nimbra.",
                            "On the phone. Connect the watch to Walks on your phone again to send it to Nimbra.",
                        ),
                    )
                    Result.success()
                }
                // Recusa: só o usuário decide, pelo aviso, se apaga ou reenvia.
                403, 428, 422, 423 -> {
                    pilha(applicationContext).guardar(envio, file)
                    // detalhe is null when the body is empty, is not JSON, or has a blank
                    // "detail", so the generic text is used.
                    val motivo = detalhe
                        ?: BilingualText.text(
                            applicationContext,
                            "O Nimbra não aceitou esta atividade.",
                            "Nimbra didn't accept this activity.",
                        )
                    OuvinteDoRelogio.sendStatusToWatch(
                        applicationContext, envio, "recusada", motivo,
                    )
                    RegistroDeEnvio.registrar(applicationContext, envio, motivo)
                    Result.success()
                }
                else -> {
                    Log.w("NimbraRelogio", "Envio da atividade do relogio -> $code")
                    showWaitingNotice(envio)
                    // Exponential backoff from 1 minute gives waits of about 1, 2, 4 and 8
                    // minutes, with WorkManager's own cap on the longest wait.
                    Result.retry()
                }
            }
        } catch (e: Exception) {
            // This also catches timeouts (20 s to connect, 30 s to read) and file read errors,
            // which are all retried like a network failure.
            Log.w("NimbraRelogio", "Envio da atividade do relogio falhou (sem rede?)", e)
            showWaitingNotice(envio)
            Result.retry()
        } finally {
            // Runs on every path, including exceptions, so the connection is always released.
            connection?.disconnect()
        }
    }

    /**
     * Avisa ao relógio que a atividade ficou no celular esperando a internet. Só a primeira
     * tentativa manda o aviso.
     */
    private fun showWaitingNotice(envio: String) {
        // runAttemptCount is 0 only on the first run of a request, so retries don't send the watch
        // the same notice again. A fresh enqueue with REPLACE starts a new request at 0, so the
        // notice is sent once more.
        if (runAttemptCount != 0) return
        OuvinteDoRelogio.sendStatusToWatch(
            applicationContext, envio, "esperando",
            BilingualText.text(
                applicationContext,
                "No celular, esperando a internet para ir ao Nimbra.",
                "On the phone, waiting for the internet to go to Nimbra.",
            ),
        )
    }

    companion object {
        private fun fileFor(context: Context, envio: String): File =
            File(File(context.filesDir, "relogio"), "$envio.json")

        /** Enfileira o envio, exigindo rede e com backoff exponencial a partir de 1 minuto. */
        fun enqueue(c: Context, envio: String) {
            val request = OneTimeWorkRequestBuilder<EnvioDoRelogio>()
                .setInputData(workDataOf("envio" to envio))
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1L, TimeUnit.MINUTES)
                .build()
            // One unique name per envio lets different activities upload in parallel. Queuing the
            // same envio again replaces the pending or running request.
            WorkManager.getInstance(c)
                .enqueueUniqueWork("relogio-$envio", ExistingWorkPolicy.REPLACE, request)
        }

        /** Enfileira de novo todo envio ainda gravado em disco que o portão deixa passar. */
        fun enqueuePending(c: Context) {
            // listFiles returns null when the directory was never created, and then nothing is
            // queued.
            File(c.filesDir, "relogio").listFiles()?.forEach { file ->
                val envio = file.name.removeSuffix(".json")
                if (SendGate.gate().allows(envio)) {
                    enqueue(c, envio)
                }
            }
        }

        /** A pilha das atividades recusadas. */
        fun pilha(c: Context): PilhaDeEnvios = PilhaDeEnvios(c)

        /** Devolve a atividade recusada à fila e a enfileira de novo. */
        fun reenviar(c: Context, envio: String) {
            pilha(c).devolver(envio, fileFor(c, envio))
            enqueue(c, envio)
        }

        /** Grava a atividade em disco para ser enviada depois. */
        @Throws(IOException::class)
        fun save(c: Context, envio: String, atividade: JSONObject) {
            val file = fileFor(c, envio)
            // The first save creates the directory. Saving the same envio again overwrites its
            // file.
            file.parentFile?.mkdirs()
            file.writeText(atividade.toString())
        }
    }
}
