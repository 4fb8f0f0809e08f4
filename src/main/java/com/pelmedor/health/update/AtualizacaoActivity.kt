/*
 * Shows a screen that offers a newer release of the app, downloads its APK and hands the file to
 * the system installer. onCreate reads the version extras and starts a background thread that asks
 * AppUpdater for the published version. The result comes back on the UI thread through
 * showUpdateInfo, which either reports that the app is current or stores the version code, name
 * and URL for the later steps. startUpdate checks the URL, the unknown-apps permission and any
 * cached file, then runs downloadApk on another thread, which posts progress and the final file
 * back via runOnUiThread.
 */
package com.pelmedor.health.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.pelmedor.health.R
import bilingual.LocaleManager
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class AtualizacaoActivity : AppCompatActivity() {

    /**
     * Filled first from the launching intent, then replaced by the published value; downloadApk
     * names the file after it, and onLaterClick dismisses it only when it is above zero.
     */
    private var versionCode = 0L
    private var versionName: String = ""
    /**
     * Reset to empty in onCreate, so startUpdate does nothing until a published version with a URL
     * has arrived.
     */
    private var downloadUrl: String = ""
    /**
     * Set and cleared only on the UI thread, so a second tap while bytes are arriving returns
     * early.
     */
    private var downloading = false
    private var downloadedFile: File? = null
    /**
     * When the intent asks for it, the update starts by itself as soon as a newer version is
     * found, without a tap.
     */
    private var autoUpdate = false

    private lateinit var textoTitulo: TextView
    private lateinit var textoNotas: TextView
    private lateinit var textoEstado: TextView
    private lateinit var barra: ProgressBar
    private lateinit var botaoInstalar: Button
    private lateinit var botaoDepois: Button

    /**
     * Wraps the base context so that getString returns text in the language chosen through
     * LocaleManager.
     */
    override fun attachBaseContext(novo: Context) {
        super.attachBaseContext(LocaleManager.wrap(novo))
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_atualizacao)

        textoTitulo = findViewById(R.id.update_title)
        textoNotas = findViewById(R.id.update_notes)
        textoEstado = findViewById(R.id.update_status)
        barra = findViewById(R.id.update_progress)
        botaoInstalar = findViewById(R.id.update_btn_install)
        botaoDepois = findViewById(R.id.update_btn_later)

        versionCode = intent.getLongExtra("version_code", 0L)
        versionName = intent.getStringExtra("version_name") ?: ""
        autoUpdate = intent.getBooleanExtra("auto", false)
        downloadUrl = ""

        // The title shows the intent's version only when both extras are present; otherwise the
        // layout's default text stays until the fetch finishes.
        if (versionCode > 0 && !versionName.isBlank()) {
            textoTitulo.text = getString(R.string.update_nova_versao, versionName)
        }
        textoEstado.text = getString(R.string.update_obtendo)
        // Install stays disabled until showUpdateInfo knows a download URL.
        botaoInstalar.isEnabled = false

        // Descobre a versao publicada fora do thread principal
        thread(isDaemon = true) { loadUpdateInfo() }

        botaoInstalar.setOnClickListener { onInstallClick() }
        botaoDepois.setOnClickListener { onLaterClick() }
    }

    /**
     * Runs on a background thread because fetchLatestVersion does network work; only the UI update
     * is posted back to the main thread.
     */
    private fun loadUpdateInfo() {
        val info = AppUpdater.fetchLatestVersion()
        runOnUiThread { showUpdateInfo(info) }
    }

    private fun showUpdateInfo(info: AppUpdater.PublishedVersion?) {
        // A null result is shown as no network, and Install stays disabled.
        if (info == null) {
            textoEstado.text = getString(R.string.update_sem_rede)
            return
        }

        val installed = AppUpdater.getInstalledVersionCode(this)
        // Equal codes also count as up to date. For example, published 41 with 41 installed hides
        // Install and turns Later into a close button.
        if (info.versionCode <= installed) {
            textoTitulo.text = getString(R.string.update_atualizado_titulo)
            textoEstado.text = getString(R.string.update_ja_na_versao, info.versionName)
            botaoInstalar.visibility = View.GONE
            botaoDepois.text = getString(R.string.update_fechar)
            return
        }

        versionCode = info.versionCode
        versionName = info.versionName
        downloadUrl = info.url
        botaoInstalar.isEnabled = true
        // Notes are picked by the current language; blank notes fall back to a fixed string in
        // showUpdateDetails.
        showUpdateDetails(if (LocaleManager.isEnglish(this)) info.notasEn else info.notas)

        if (autoUpdate) startUpdate()
    }

    private fun showUpdateDetails(notes: String) {
        botaoDepois.text = getString(R.string.update_agora_nao)
        textoTitulo.text = getString(R.string.update_nova_versao, versionName)
        textoNotas.text = if (notes.isBlank()) getString(R.string.update_sem_notas) else notes
        textoNotas.visibility = View.VISIBLE
        textoEstado.text = getString(
            R.string.update_disponivel_descricao,
            AppUpdater.getInstalledVersionCode(this)
        )
    }

    private fun onInstallClick() {
        startUpdate()
    }

    private fun startUpdate() {
        // Guards against a duplicate start and against a call before a URL is known.
        if (downloading || downloadUrl.isBlank()) return

        // Seguranca: aceita apenas o dominio proprio em HTTPS.
        val safe = try {
            // A malformed URL throws in the URL constructor and is counted as refused, the same as
            // a wrong scheme or host.
            isAllowedUpdateUrl(URL(downloadUrl))
        } catch (e: Exception) {
            false
        }
        if (!safe) {
            textoEstado.text = getString(R.string.update_erro_download)
            Log.w("SelfUpdate", "URL de atualizacao recusada: $downloadUrl")
            return
        }

        // Instalar APK exige a permissao "instalar apps desconhecidos"
        if (!packageManager.canRequestPackageInstalls()) {
            // Sends the user to the system setting and returns, so the user must tap Install again
            // after granting it.
            textoEstado.text = getString(R.string.update_permitir_instalacao)
            try {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")
                    )
                )
            } catch (e: Exception) {
                // Falls back to the general settings screen, without the package URI, when the
                // specific one cannot be opened.
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
            }
            return
        }

        // A file kept from an earlier successful download in this screen is reopened instead of
        // being fetched again.
        val ready = downloadedFile
        if (ready != null && ready.exists()) {
            openInstaller(ready)
            return
        }

        downloading = true
        botaoInstalar.isEnabled = false
        barra.visibility = View.VISIBLE
        barra.isIndeterminate = false
        barra.progress = 0
        textoEstado.text = getString(R.string.update_baixando, 0)

        // The UI is already in progress mode, so the thread only reports percentages and the final
        // result.
        thread(isDaemon = true) { downloadInBackground() }
    }

    private fun downloadInBackground() {
        val file = downloadApk { percent ->
            runOnUiThread { updateProgress(percent) }
        }

        runOnUiThread { onDownloadFinished(file) }
    }

    private fun updateProgress(percent: Int) {
        barra.progress = percent
        textoEstado.text = getString(R.string.update_baixando, percent)
    }

    private fun onDownloadFinished(file: File?) {
        // Reset before the result is checked, so that both failure and success allow Install to be
        // tapped again.
        downloading = false
        barra.visibility = View.GONE
        botaoInstalar.isEnabled = true

        if (file == null) {
            textoEstado.text = getString(R.string.update_erro_download)
            return
        }
        downloadedFile = file
        textoEstado.text = getString(R.string.update_aguardando_instalar)
        openInstaller(file)
    }

    private fun openInstaller(file: File) {
        try {
            // The file is exposed as a content URI through the app's FileProvider authority, and
            // the read-grant flag lets the installer open it.
            val uri: Uri = FileProvider.getUriForFile(
                this, getString(R.string.authority_file_provider), file
            )
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            Log.w("SelfUpdate", "Nao foi possivel abrir o instalador", e)
            textoEstado.text = getString(R.string.update_erro_abrir_instalador)
        }
    }

    /**
     * Baixa o APK em background. Retorna o arquivo final ou null em erro.
     * Grava em um .part e so renomeia ao concluir, para nunca instalar arquivo incompleto.
     */
    private fun downloadApk(onProgress: (Int) -> Unit): File? {
        var partial: File? = null
        var connection: HttpURLConnection? = null
        return try {
            val dir = File(getExternalFilesDir(null), "updates")
            dir.mkdirs()
            // A finished pre-download of this version (AppUpdater.preDownloadIfNeeded) is used as is.
            File(dir, "release-$versionCode.apk").takeIf { it.exists() }?.let { return it }
            // Every other file in the folder, such as older releases or a leftover .part, is
            // removed before a new download.
            dir.listFiles()?.forEach { it.delete() }

            val target = File(dir, "release-$versionCode.apk")
            val tmp = File(dir, "release-$versionCode.apk.part")
            partial = tmp

            connection = URL(downloadUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 20000
            connection.readTimeout = 60000
            connection.instanceFollowRedirects = true
            // Any status other than 200 ends the attempt with null; the finally block still
            // disconnects.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return null
            }
            // Checked after redirects are followed, because connection.url then holds the final
            // address, which must pass the same scheme and host rule.
            if (!isAllowedUpdateUrl(connection.url)) {
                Log.w("SelfUpdate", "Redirecionamento de atualizacao recusado: ${connection.url}")
                return null
            }

            // contentLength is -1 when the server sends no length; then no progress is reported,
            // but the download still proceeds.
            val total = connection.contentLength.toLong()
            var read = 0L

            connection.inputStream.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val count = input.read(buf)
                        if (count < 0) break
                        out.write(buf, 0, count)
                        read += count
                        if (total > 0) {
                            // For example, 32768 of 65536 bytes read gives 3276800 / 65536 = 50
                            // percent. Multiplying as Long avoids Int overflow on large files.
                            onProgress(((read * 100) / total).toInt().coerceIn(0, 100))
                        }
                    }
                }
            }

            // An empty body is never renamed, so a zero-byte file is not taken as finished.
            if (tmp.length() <= 0L) {
                return null
            }
            if (target.exists()) target.delete()
            val ok = tmp.renameTo(target)
            if (!ok) return null
            // The renamed archive must declare this app's own package name, or it is deleted and
            // null is returned.
            val pacote = packageManager.getPackageArchiveInfo(target.path, 0)
            if (pacote?.packageName != packageName) {
                Log.w("SelfUpdate", "APK baixado nao pertence a este aplicativo")
                target.delete()
                return null
            }
            target
        } catch (e: Exception) {
            Log.w("SelfUpdate", "Falha ao baixar o APK", e)
            // Only the .part file is deleted here; partial is still null if the failure comes
            // before the file name is set.
            partial?.delete()
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Only an https URL on one fixed host passes. The host comparison is exact, so subdomains and
     * other schemes are refused.
     */
    private fun isAllowedUpdateUrl(url: URL): Boolean =
        url.protocol == "https" && url.host == "updates.example"

    private fun onLaterClick() {
        // Recording the dismissal needs a real version code; when none is known, the screen just
        // closes.
        if (versionCode > 0) {
            AppUpdater.dismissVersion(this, versionCode)
        }
        finish()
    }
}
