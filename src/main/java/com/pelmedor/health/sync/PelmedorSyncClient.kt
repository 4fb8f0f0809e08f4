package com.pelmedor.health.sync

import app.sync.SyncPreferences
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Cliente da API de pareamento e sincronizacao: pareia o aparelho com um codigo,
 * envia o payload do Health Connect e despareia tokens.
 */
object PelmedorSyncClient {

    private const val BASE_URL = "https://sync-api.example"

    /** Resultado de uma chamada; [Failure.retryable] = o servidor nao respondeu, em vez de recusar. */
    sealed class SyncResult<out T> {
        class Success<out T>(val value: T) : SyncResult<T>()
        class Failure(val message: String, val retryable: Boolean) : SyncResult<Nothing>()
    }

    /** Token do aparelho e usuario devolvidos pelo pareamento. */
    class Pairing(val deviceToken: String, val userId: String)

    /** Troca o codigo mostrado no app web por um token do aparelho. */
    fun pairDevice(code: String, deviceLabel: String): SyncResult<Pairing> =
        when (val result = post("/devices/pair", null, JSONObject().put("code", code).put("device_label", deviceLabel))) {
            is SyncResult.Success -> try {
                val json = JSONObject(result.value)
                SyncResult.Success(Pairing(json.getString("device_token"), json.getString("user_id")))
            } catch (e: Exception) {
                SyncResult.Failure("resposta invalida do servidor", retryable = true)
            }
            is SyncResult.Failure -> result
        }

    /** Envia o payload de sync; o sucesso traz o resumo do servidor em JSON. */
    fun syncActivity(userId: String, token: String, payload: JSONObject): SyncResult<String> =
        post("/users/${URLEncoder.encode(userId, "UTF-8")}/sync", token, payload)

    /** Revoga o token no servidor. */
    fun unpairDevice(token: String): SyncResult<String> = post("/devices/unpair", token, JSONObject())

    /**
     * Revoga o token que ficou pendente de despareamento; ele sai das preferencias quando o
     * servidor o revoga ou ja nao o aceita. Uma falha de rede o deixa para a proxima vez.
     */
    fun clearInvalidToken(prefs: SyncPreferences) {
        val stale = prefs.tokenToUnpair
        if (stale.isNullOrBlank()) return
        val result = unpairDevice(stale)
        if (result is SyncResult.Success || (result is SyncResult.Failure && !result.retryable)) {
            prefs.tokenToUnpair = null
        }
    }

    private fun post(path: String, token: String?, body: JSONObject): SyncResult<String> {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                readTimeout = 60_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code in 200..299) {
                SyncResult.Success(text)
            } else {
                // O "detail" do corpo, quando houver; 5xx e 429 valem nova tentativa.
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrDefault("")
                SyncResult.Failure(detail.ifBlank { "HTTP $code" }, retryable = code >= 500 || code == 429)
            }
        } catch (e: IOException) {
            SyncResult.Failure(e.message ?: e.javaClass.simpleName, retryable = true)
        } finally {
            connection?.disconnect()
        }
    }
}
