/*
 * Uploads a meal photo and then polls for its analysis as background WorkManager jobs, with one
 * worker class whose input data pick the stage. enfileirarUpload shrinks and rotates the photo,
 * saves it beside the original under the envio id, and enqueues a unique upload job, which doWork
 * sends as a single-part multipart POST. Depending on the returned status, the upload reports
 * through AvisosDoPrato at once or hands off to enfileirarConsulta. Those polling jobs are
 * re-enqueued with growing delays, carrying the first poll time (desde) and a counter (vez), until
 * a final state arrives or the deadline passes.
 */
package com.pelmedor.health.prato

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import bilingual.LocaleManager as LocalizedStrings
import org.json.JSONObject
import session.AuthStore
import textos.StringRes
import java.io.BufferedReader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Leva o prato ate o servidor como trabalho em segundo plano. Faz duas
 * perguntas diferentes:
 *
 *  - "manda a foto" — sobe os bytes ate `/device/prato?envio=...`.
 *  - "ja ficou pronto?" — consulta `/device/prato/{envio}` ate a analise
 *    ficar pronta, com a espera crescendo entre uma consulta e outra.
 */
class EnvioDoPrato(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Without an envio id there is nothing to report against, so the job fails silently with
        // no notice.
        val envio = inputData.getString("envio") ?: return Result.failure()
        val context = applicationContext
        // The token is read again on every run, so a retry uses whatever token is stored at that
        // moment.
        val token = AuthStore(context).token
        if (token.isNullOrBlank()) {
            // Sem token nao tem como subir nada: apaga o temporario e avisa.
            apagarTemporario()
            AvisosDoPrato.avisarFalha(context, envio, LocalizedStrings.text(context, StringRes.SEM_ACESSO))
            return Result.failure()
        }
        // Only jobs built by enfileirarConsulta set "consulta"; upload jobs carry "arquivo"
        // instead.
        return if (inputData.getBoolean("consulta", false)) {
            consultarResultado(envio, token)
        } else {
            subirFoto(envio, token)
        }
    }

    // --- subir a foto -------------------------------------------------------

    private fun subirFoto(envio: String, token: String): Result {
        val caminho = inputData.getString("arquivo")
        val foto = caminho?.let { File(it) }
        val context = applicationContext
        // The file can be gone if an earlier run already deleted it; an empty file is treated the
        // same way.
        if (foto == null || !foto.exists() || foto.length() == 0L) {
            Log.w(TAG, "A foto $envio sumiu antes de subir")
            AvisosDoPrato.avisarFalha(
                context,
                envio,
                LocalizedStrings.text(context, StringRes.FOTO_SUMIU),
            )
            return Result.failure()
        }
        val resposta = enviarMultipart("/device/prato?envio=$envio", token, foto)
        // Code 0 (any exception in enviarMultipart) is neither 2xx nor 4xx, so it falls through to
        // the retry path.
        if (resposta.codigo !in 200..299) {
            // 4xx (menos 408/429): desiste com a mensagem do servidor.
            if (resposta.codigo in 400..499 && resposta.codigo != 408 && resposta.codigo != 429) {
                apagarTemporario()
                AvisosDoPrato.avisarFalha(context, envio, mensagemDeErro(resposta))
                return Result.failure()
            }
            // runAttemptCount starts at 0, so with a limit of 8 the eighth run (count 7) gives up
            // instead of asking for another retry.
            if (runAttemptCount + 1 >= LIMITE_TENTATIVAS) {
                // Tentativas esgotadas: desiste com mensagem.
                apagarTemporario()
                AvisosDoPrato.avisarFalha(context, envio, LocalizedStrings.text(context, StringRes.TENTATIVAS_ESGOTADAS))
                return Result.failure()
            }
            // 5xx, 408, 429 ou sem rede: o WorkManager repete sozinho, da
            // proxima vez que tiver rede, com a espera crescendo.
            return Result.retry()
        }
        // A foto chegou ao servidor: daqui o temporario ja nao serve mais.
        val pedido = runCatching { JSONObject(resposta.corpo) }.getOrNull()
        apagarTemporario()
        if (pedido == null) {
            AvisosDoPrato.avisarFalha(
                context,
                envio,
                LocalizedStrings.text(
                    context,
                    "Resposta inesperada do servidor.",
                    "Unexpected server response.",
                ),
            )
            return Result.failure()
        }
        // A missing "status" reads as an empty string and lands in the else branch, which ends the
        // job as success after showing the server message or a generic one.
        return when (pedido.optString("status")) {
            "na_fila" -> {
                // O servidor aceitou e vai analisar depois: agenda a consulta.
                UploadScheduler.enfileirarConsulta(context, envio, desde = System.currentTimeMillis(), vez = 0)
                Result.success()
            }
            "success" -> {
                val analise = pedido.optString("analise_id")
                val pratos = pedido.optJSONArray("detected_items")
                // Only objects in detected_items with a non-blank "food" count, and at most the
                // first six names are kept.
                val itens = buildList {
                    for (i in 0 until (pratos?.length() ?: 0)) {
                        pratos?.optJSONObject(i)?.optString("food")
                            ?.takeIf { it.isNotBlank() }
                            ?.let { add(it) }
                    }
                }.take(6)
                // Math.round gives a Long, which is narrowed to Int; 412.6 becomes 413, and a
                // missing total counts as 0.
                val caloriasMedias = Math.round(pedido.optDouble("total_calories", 0.0)).toInt()
                if (analise.isBlank()) {
                    AvisosDoPrato.avisarFalha(
                        context,
                        envio,
                        LocalizedStrings.text(context, StringRes.ANALISE_SEM_ID),
                    )
                } else {
                    AvisosDoPrato.avisarPronto(context, envio, analise, itens, caloriasMedias)
                }
                Result.success()
            }
            "no_food_detected" -> {
                AvisosDoPrato.avisarSemComida(context, envio)
                Result.success()
            }
            else -> {
                AvisosDoPrato.avisarFalha(
                    context,
                    envio,
                    pedido.optString("mensagem").ifBlank {
                        LocalizedStrings.text(
                            context,
                            "Resposta inesperada do servidor.",
                            "Unexpected server response.",
                        )
                    },
                )
                Result.success()
            }
        }
    }

    // --- perguntar se ficou pronto -------------------------------------------

    private fun consultarResultado(envio: String, token: String): Result {
        // When "desde" is absent the clock starts now, so the deadline in enfileirarConsulta is
        // measured from this run.
        val desde = inputData.getLong("desde", System.currentTimeMillis())
        val vez = inputData.getInt("vez", 0)
        val resposta = request("GET", "/device/prato/$envio", token)
        val context = applicationContext
        // Here code 0 (no HTTP response) reschedules a poll rather than failing; this stage never
        // calls Result.retry.
        if (resposta.codigo !in 200..299) {
            if (resposta.codigo in 400..499 && resposta.codigo != 408 && resposta.codigo != 429) {
                AvisosDoPrato.avisarFalha(context, envio, mensagemDeErro(resposta))
                return Result.failure()
            }
            // A rede ou o proprio servidor engasgou: re-agenda e tenta na
            // proxima janela.
            if (!UploadScheduler.enfileirarConsulta(context, envio, desde, vez + 1)) {
                AvisosDoPrato.avisarDesistencia(context, envio)
            }
            return Result.success()
        }
        // An unparsable body becomes an empty object, so "estado" is blank and the else branch
        // polls again.
        val pedido = runCatching { JSONObject(resposta.corpo) }.getOrNull() ?: JSONObject()
        when (pedido.optString("estado")) {
            "pronta" -> {
                // In this response "pratos" is a plain array of strings, not the objects read at
                // upload time, and the list is not capped.
                val arr = pedido.optJSONArray("pratos")
                val nomes = buildList {
                    for (i in 0 until (arr?.length() ?: 0)) {
                        arr?.optString(i)?.takeIf { it.isNotBlank() }?.let { add(it) }
                    }
                }
                val caloriasMedias = Math.round(pedido.optDouble("total_calories", 0.0)).toInt()
                AvisosDoPrato.avisarPronto(
                    context,
                    envio,
                    pedido.optString("analise_id"),
                    nomes,
                    caloriasMedias,
                )
                return Result.success()
            }
            "sem_comida" -> {
                AvisosDoPrato.avisarSemComida(context, envio)
                return Result.success()
            }
            "na_fila" -> {
                if (!UploadScheduler.enfileirarConsulta(context, envio, desde, vez + 1)) {
                    AvisosDoPrato.avisarDesistencia(context, envio)
                }
                return Result.success()
            }
            "revisada" -> {
                // Nada a fazer: so conclui a consulta.
                return Result.success()
            }
            "desistiu" -> {
                AvisosDoPrato.avisarDesistencia(context, envio)
                return Result.success()
            }
            else -> {
                // Estado desconhecido: consulta de novo mais tarde, ate o prazo.
                if (!UploadScheduler.enfileirarConsulta(context, envio, desde, vez + 1)) {
                    AvisosDoPrato.avisarDesistencia(context, envio)
                }
                return Result.success()
            }
        }
    }

    // --- leitura da resposta -------------------------------------------------

    /**
     * Motivo amigavel para um 4xx — o "detail" do servidor quando houver,
     * senao uma mensagem com o codigo do erro.
     */
    private fun mensagemDeErro(resposta: HttpResult): String {
        val context = applicationContext
        // 401 skips the body and always gives the no-access text.
        if (resposta.codigo == 401) {
            return LocalizedStrings.text(context, StringRes.SEM_ACESSO)
        }
        // For a 413 whose body has a blank or missing "detail", the result is the generic text
        // with "413" in it.
        val detalhe = runCatching { JSONObject(resposta.corpo).optString("detail") }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
        return detalhe ?: LocalizedStrings.text(
            context,
            "O servidor recusou a foto (erro ${resposta.codigo}).",
            "The server refused the photo (error ${resposta.codigo}).",
        )
    }

    /**
     * Any exception, including a failed connect or timeout, is logged and turned into code 0 with
     * an empty body, so callers never see an exception.
     */
    private fun request(method: String, path: String, token: String): HttpResult {
        var conexao: HttpURLConnection? = null
        return try {
            conexao = abrirConexao(method, path, token)
            lerResposta(conexao)
        } catch (erro: Exception) {
            Log.w(TAG, "$method $path falhou", erro)
            HttpResult(codigo = 0, corpo = "")
        } finally {
            conexao?.disconnect()
        }
    }

    /**
     * multipart escrito na mao: e uma unica parte - o arquivo - com
     * cabecalho e rodape fixos para um JPEG.
     */
    private fun enviarMultipart(path: String, token: String, foto: File): HttpResult {
        var conexao: HttpURLConnection? = null
        return try {
            // The same boundary string goes into the Content-Type header, the part header and the
            // closing footer; the part header and footer are built separately for the length and
            // for the write, so both builds must yield identical bytes.
            val fronteira = "nutri-${System.currentTimeMillis()}"
            conexao = abrirConexao("POST", path, token).apply {
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$fronteira")
                // With fixed-length streaming the body is not buffered in memory, but
                // HttpURLConnection rejects the request if the bytes written differ from this
                // declared total.
                setFixedLengthStreamingMode(
                    cabecalhoMultipart(fronteira).size.toLong() +
                        foto.length() +
                        rodapeMultipart(fronteira).size.toLong(),
                )
            }
            conexao.outputStream.use { saida ->
                saida.write(cabecalhoMultipart(fronteira))
                foto.inputStream().use { it.copyTo(saida) }
                saida.write(rodapeMultipart(fronteira))
            }
            // The response is read only after the output stream is closed, so the whole body has
            // been sent first.
            lerResposta(conexao)
        } catch (erro: Exception) {
            Log.w(TAG, "POST $path falhou", erro)
            HttpResult(codigo = 0, corpo = "")
        } finally {
            conexao?.disconnect()
        }
    }

    private fun abrirConexao(method: String, path: String, token: String): HttpURLConnection =
        (URL("https://api.nutri.example" + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // 20 seconds to connect and 120 seconds to read before the call throws and becomes
            // code 0.
            connectTimeout = 20_000
            readTimeout = 120_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            // X-Idioma is "pt" or "en", picked the same way as the localized texts.
            setRequestProperty(
                "X-Idioma",
                LocalizedStrings.text(applicationContext, "pt", "en"),
            )
        }

    private fun lerResposta(conexao: HttpURLConnection): HttpResult {
        val codigo = conexao.responseCode
        // For error codes inputStream would throw, so errorStream is read instead; it can be null,
        // and then the body is an empty string.
        val corpo = (if (codigo in 200..299) conexao.inputStream else conexao.errorStream)
            ?.bufferedReader()
            ?.use(BufferedReader::readText)
            .orEmpty()
        if (codigo !in 200..299) {
            Log.w(TAG, "${conexao.requestMethod} ${conexao.url.path} -> $codigo $corpo")
        }
        return HttpResult(codigo, corpo)
    }

    private fun cabecalhoMultipart(fronteira: String): ByteArray =
        ("--$fronteira\r\n" +
            "Content-Disposition: form-data; name=\"file\"; filename=\"prato.jpg\"\r\n" +
            "Content-Type: image/jpeg\r\n" +
            "\r\n").toByteArray(Charsets.UTF_8)

    private fun rodapeMultipart(fronteira: String): ByteArray =
        ("\r\n--$fronteira--\r\n").toByteArray(Charsets.UTF_8)

    private fun apagarTemporario() {
        // Polling jobs carry no "arquivo", so for them this returns at once; delete failures are
        // ignored.
        val caminho = inputData.getString("arquivo") ?: return
        runCatching { File(caminho).delete() }
    }

    /**
     * codigo 0 means no HTTP response was obtained at all.
     */
    private class HttpResult(val codigo: Int, val corpo: String)

    /**
     * Agenda as duas etapas a partir de qualquer tela, sem precisar saber
     * nada sobre WorkManager ou sobre como a espera cresce.
     */
    companion object UploadScheduler {
        private const val TAG = "NutriPrato"

        // 24h15min tentando consultar; passado isso, desiste.
        private const val PRAZO_CONSULTA_MS = 87_300_000L
        // Oito tentativas de subir a foto.
        private const val LIMITE_TENTATIVAS = 8

        // Lado maior em que a foto e reduzida antes de subir.
        private const val LADO_ALVO = 1600

        /** Reduz a foto (ou usa a original, se nao der) e agenda a subida. */
        fun enfileirarUpload(context: Context, foto: File, envio: String) {
            // The reduced copy goes in the original's folder under the envio id, which doWork
            // later reads back through "arquivo".
            val reduzida = File(foto.parentFile, "$envio.jpg")
            try {
                reduzirFoto(foto, reduzida)
                // The original is deleted only after the reduced copy has been written.
                foto.delete()
            } catch (erro: Exception) {
                Log.w(TAG, "Nao deu para reduzir a foto; vai a original", erro)
                // If renaming fails, the original is copied and stays on disk next to the copy.
                if (!foto.renameTo(reduzida)) foto.copyTo(reduzida, overwrite = true)
            }

            // The exponential backoff starts at 30 seconds and is used only when subirFoto returns
            // Result.retry.
            val requisicao = OneTimeWorkRequestBuilder<EnvioDoPrato>()
                .setConstraints(redeLivre())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setInputData(
                    Data.Builder()
                        .putString("envio", envio)
                        .putString("arquivo", reduzida.absolutePath)
                        .build(),
                )
                .build()
            // `KEEP` + id no nome: o mesmo envio nunca vira duas tarefas.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "prato_$envio",
                ExistingWorkPolicy.KEEP,
                requisicao,
            )
            // This is called after enqueueing, even when KEEP ignored the request because the same
            // envio was already queued.
            AcompanhamentoDoEnvio.iniciar(context, envio)
        }

        /**
         * (Re)agenda a consulta, com a espera crescendo a cada vez.
         *
         * @return false quando passou do prazo de consultar — e a quem
         *         chamou cabe avisar o usuario do jeito que combina com a
         *         tela dele.
         */
        fun enfileirarConsulta(context: Context, envio: String, desde: Long, vez: Int): Boolean {
            val decorrido = System.currentTimeMillis() - desde
            // Past the deadline nothing is enqueued, and the caller decides how to notify.
            if (decorrido > PRAZO_CONSULTA_MS) return false

            // vez 0, 1 and 2 wait 45, 90 and 180 seconds; after that the wait is 300 seconds while
            // less than an hour has passed since desde, then 1800 seconds, so vez 5 at 40 minutes
            // waits 300 and at 2 hours waits 1800.
            val espera = when {
                vez == 0 -> 45L
                vez == 1 -> 90L
                vez == 2 -> 180L
                decorrido < 60 * 60 * 1000L -> 300L
                else -> 1800L
            }
            val requisicao = OneTimeWorkRequestBuilder<EnvioDoPrato>()
                .setConstraints(redeLivre())
                .setInitialDelay(espera, TimeUnit.SECONDS)
                .setInputData(
                    Data.Builder()
                        .putString("envio", envio)
                        .putBoolean("consulta", true)
                        .putLong("desde", desde)
                        .putInt("vez", vez)
                        .build(),
                )
                .build()
            // This is usually called from inside the running poll job, which holds the same unique
            // name; APPEND_OR_REPLACE chains the new request after it instead of dropping it, and
            // starts a fresh chain if the earlier one failed.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "prato_consulta_$envio",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                requisicao,
            )
            return true
        }

        /**
         * Every stage waits for any connected network; nothing restricts it to unmetered networks.
         */
        private fun redeLivre() = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        private fun reduzirFoto(origem: File, destino: File) {
            // The first decode only fills in the dimensions and allocates no pixels.
            val medidas = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(origem.absolutePath, medidas)
            var amostra = 1
            // The sample size doubles while halving once more would still leave the long side at
            // least 1600: 4000 px gives 2 (4000/4 = 1000 is below 1600), so roughly 2000 px is
            // decoded.
            while (max(medidas.outWidth, medidas.outHeight) / (amostra * 2) >= LADO_ALVO) {
                amostra *= 2
            }
            val leitura = BitmapFactory.Options().apply { inSampleSize = amostra }
            val decodificada = BitmapFactory.decodeFile(origem.absolutePath, leitura)
                ?: throw IllegalStateException("foto ilegível")
            val orientacao = ExifInterface(origem.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
            // Only the three plain rotations are applied; mirrored and other EXIF orientations are
            // left as they are.
            val giro = when (orientacao) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            val redimensionada = decodificada.let { bitmap ->
                val escala = min(1f, LADO_ALVO.toFloat() / max(bitmap.width, bitmap.height))
                val matriz = Matrix().apply {
                    // The scale is applied before the rotation, so the 1600 limit holds for
                    // whichever side ends up longer.
                    postScale(escala, escala)
                    if (giro != 0f) postRotate(giro)
                }
                // Filtering smooths the downscale; createBitmap can return the same object when
                // the matrix changes nothing.
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matriz, true)
            }
            destino.outputStream().use { saida ->
                redimensionada.compress(Bitmap.CompressFormat.JPEG, 85, saida)
            }
            // This identity check keeps the same bitmap from being recycled twice.
            if (redimensionada !== decodificada) redimensionada.recycle()
            decodificada.recycle()
        }
    }
}
