package com.pelmedor.health.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Atualizacao nativa do APK distribuido fora da loja: le a versao publicada
 * em updates.example, oferece a [AtualizacaoActivity] quando ha uma mais nova
 * que nao foi dispensada, e pode baixar o APK antes (pela sincronizacao).
 */
object AppUpdater {
    private const val TAG = "SelfUpdate"
    private const val VERSION_URL = "https://updates.example/pelmedor/versao.json"
    private const val PREFS = "pelmedor_atualizacao"
    private const val KEY_DISMISSED = "versao_dispensada"

    /** A versao publicada: codigo, nome, URL do APK e notas (pt e en). */
    data class PublishedVersion(
        val versionCode: Long,
        val versionName: String,
        val url: String,
        val notas: String,
        val notasEn: String,
    )

    /** Este build e distribuido fora da loja, entao se atualiza sozinho. */
    fun isEnabled(): Boolean = true

    /** Le a versao publicada; null sem rede, em erro ou resposta invalida. Nao rodar no thread principal. */
    fun fetchLatestVersion(): PublishedVersion? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(VERSION_URL).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            PublishedVersion(
                json.getLong("versionCode"),
                json.getString("versionName"),
                json.getString("url"),
                json.optString("notas"),
                json.optString("notasEn"),
            )
        } catch (e: Exception) {
            Log.w(TAG, "Versao publicada indisponivel", e)
            null
        } finally {
            connection?.disconnect()
        }
    }

    fun getInstalledVersionCode(context: Context): Long = try {
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    } catch (e: Exception) {
        0L
    }

    /** "Agora nao": essa versao nao e mais oferecida; uma mais nova sim. */
    fun dismissVersion(context: Context, versionCode: Long) {
        prefs(context).edit().putLong(KEY_DISMISSED, versionCode).apply()
    }

    /** Em segundo plano: se ha versao mais nova e nao dispensada, abre a tela de atualizacao. */
    fun checkForUpdates(activity: Activity) {
        val app = activity.applicationContext
        thread(isDaemon = true) {
            val info = fetchLatestVersion() ?: return@thread
            if (!isOffered(app, info)) return@thread
            Handler(Looper.getMainLooper()).post {
                app.startActivity(
                    Intent(app, AtualizacaoActivity::class.java)
                        .putExtra("version_code", info.versionCode)
                        .putExtra("version_name", info.versionName)
                        .putExtra("auto", false)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    /**
     * Baixa de antemao o APK de uma versao oferecida para a pasta de atualizacoes, com as
     * mesmas regras da tela: so HTTPS em updates.example e so um APK deste pacote.
     */
    fun preDownloadIfNeeded(context: Context) {
        val info = fetchLatestVersion() ?: return
        if (!isOffered(context, info)) return
        val url = URL(info.url)
        if (url.protocol != "https" || url.host != "updates.example") return
        val dir = File(context.getExternalFilesDir(null), "updates")
        val target = File(dir, "release-${info.versionCode}.apk")
        if (target.exists()) return
        dir.mkdirs()
        val tmp = File(dir, target.name + ".part")
        val connection = url.openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK || connection.url.host != url.host) return
            connection.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            val arquivo = context.packageManager.getPackageArchiveInfo(tmp.path, 0)
            if (arquivo?.packageName == context.packageName && tmp.renameTo(target)) {
                Log.i(TAG, "Versao ${info.versionName} baixada de antemao.")
            }
        } finally {
            tmp.delete()
            connection.disconnect()
        }
    }

    private fun isOffered(context: Context, info: PublishedVersion): Boolean =
        info.versionCode > getInstalledVersionCode(context) &&
            info.versionCode != prefs(context).getLong(KEY_DISMISSED, 0L)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
