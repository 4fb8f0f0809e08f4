/*
 * Screen that pairs this device with a server account, either from a typed code or from a deep
 * link the user confirms, and then manages Health Connect permissions, step-source checks, a
 * SamsungHealthSync blood-pressure card and manual syncs. Credentials stored in SyncPreferences
 * decide what refreshUi shows, and every action that changes pairing, permissions or sync state
 * ends by calling refreshUi again. Network calls and health reads run in lifecycleScope
 * coroutines, mostly on Dispatchers.IO. Each outcome is written to prefs, and buildStatusText
 * reads prefs back to render the checklist. A device token that is replaced or disconnected is
 * revoked on the server.
 */
package com.pelmedor.health.sync

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import bilingual.LocaleManager
import app.sync.HealthAggregator
import com.pelmedor.health.R
import app.sync.SamsungHealthSync
import app.sync.SyncPreferences
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PairingActivity : AppCompatActivity() {
    private lateinit var prefs: SyncPreferences
    private lateinit var textState: TextView
    private lateinit var textMessage: TextView
    private lateinit var groupPairing: View
    private lateinit var inputCode: EditText
    private lateinit var buttonPair: Button
    private lateinit var buttonPermissions: Button
    private lateinit var buttonSyncNow: Button
    private lateinit var buttonReler: Button
    private lateinit var buttonDisconnect: Button
    private lateinit var groupWhat: View
    private lateinit var groupSamsung: View
    private lateinit var groupPressao: View
    private lateinit var buttonSamsung: Button
    private lateinit var buttonPressao: Button
    private lateinit var textPressaoBody: TextView
    private lateinit var textSamsungTitle: TextView
    private lateinit var textSamsungBody: TextView
    /**
     * Counts consecutive permission results in which nothing was granted. It resets to 0 on a full
     * grant. It lives only in memory, so each new activity instance starts again at 0.
     */
    private var permissionDenials = 0
    /**
     * Set only after openSamsungHealth actually launches an activity. onResume uses it to run a
     * single step-source check when the user comes back.
     */
    private var openedSettings = false
    private lateinit var groupStatus: View
    private lateinit var textStatusLines: TextView
    /**
     * True when the screen was opened by a link with the pelmedor scheme. While it stays true, the
     * manual pairing group is hidden and a failed pairing, a declined link or a disconnect all
     * look at it.
     */
    private var fromDeepLink = false

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. The granted set is handed to onPermissionsResult.
     */
    private val permissionLauncher = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        onPermissionsResult(granted)
    }

    /**
     * Wraps the base context with LocaleManager before anything else runs, so the strings and
     * resources this activity resolves come from the wrapped context.
     */
    override fun attachBaseContext(novo: Context) {
        super.attachBaseContext(LocaleManager.wrap(novo))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pairing)
        prefs = SyncPreferences(this)
        textState = findViewById(R.id.textState)
        textMessage = findViewById(R.id.textMessage)
        groupPairing = findViewById(R.id.groupPairing)
        inputCode = findViewById(R.id.inputCode)
        buttonPair = findViewById(R.id.buttonPair)
        buttonPermissions = findViewById(R.id.buttonPermissions)
        buttonSyncNow = findViewById(R.id.buttonSyncNow)
        buttonReler = findViewById(R.id.buttonReler)
        buttonDisconnect = findViewById(R.id.buttonDisconnect)
        groupWhat = findViewById(R.id.groupWhat)
        groupSamsung = findViewById(R.id.groupSamsung)
        groupPressao = findViewById(R.id.groupPressao)
        buttonPressao = findViewById(R.id.buttonPressao)
        textPressaoBody = findViewById(R.id.textPressaoBody)
        buttonSamsung = findViewById(R.id.buttonSamsung)
        textSamsungTitle = findViewById(R.id.textSamsungTitle)
        textSamsungBody = findViewById(R.id.textSamsungBody)
        groupStatus = findViewById(R.id.groupStatus)
        textStatusLines = findViewById(R.id.textStatusLines)

        buttonPair.setOnClickListener { pairWithCode() }
        buttonPermissions.setOnClickListener {
            // After two empty results the system dialog is no longer used, and the button opens
            // Health Connect settings instead. Example: deny, deny, and the third tap goes to
            // settings.
            if (permissionDenials >= 2) {
                openHealthConnectSettings()
            } else {
                permissionLauncher.launch(HealthStepsSync.requiredPermissions)
            }
        }
        buttonSyncNow.setOnClickListener { syncNow() }
        buttonReler.setOnClickListener { showRelerDialog() }
        buttonDisconnect.setOnClickListener { showDisconnectDialog() }
        buttonSamsung.setOnClickListener { openSamsungHealth() }
        buttonPressao.setOnClickListener { requestPressurePermission() }

        // The code parameter below is copied into the input whatever the scheme is, but only the
        // pelmedor scheme counts as a deep link here.
        fromDeepLink = intent?.data?.scheme == "pelmedor"
        intent?.data?.getQueryParameter("code")?.let { link ->
            inputCode.setText(link)
        }
        // O link também pode trazer o token e o usuário prontos
        val deepToken = intent?.data?.getQueryParameter("token")
        val deepUser = intent?.data?.getQueryParameter("user")
        // Token pairing requires both token and user to be present, and it is skipped when the
        // token equals the one already stored, so reopening the same link does not prompt again.
        if (!deepToken.isNullOrBlank() && !deepUser.isNullOrBlank() && deepToken != prefs.deviceToken) {
            // Nothing is saved until the user taps the positive button. After saving, permissions
            // are requested right away when Health Connect is available.
            confirmLink {
                savePairing(deepToken, deepUser)
                revokePendingToken()
                refreshUi()
                if (HealthStepsSync.isHealthConnectAvailable(this)) {
                    permissionLauncher.launch(HealthStepsSync.requiredPermissions)
                }
            }
        }
        // Runs on every creation so that a token left pending from an earlier replacement gets
        // another chance at revocation.
        revokePendingToken()
        refreshUi()

        // Vindo pelo link com o código, conecta na primeira abertura da tela, depois que o usuário confirma
        val code = intent?.data?.getQueryParameter("code")
        // The savedInstanceState check limits auto-pairing to the first creation, so recreating
        // the activity does not ask again for the same code.
        if (fromDeepLink && !code.isNullOrBlank() && savedInstanceState == null) {
            confirmLink { pairWithCode() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs before refreshUi so that the source check after returning from settings is not
        // skipped. It does nothing unless openedSettings is set.
        checkStepSourceAfterSettings()
        refreshUi()
    }

    /**
     * Sends the trimmed code together with the device label. On success it stores the returned
     * token and user, then requests health permissions. On failure the code stays in the input
     * field for another try.
     */
    private fun pairWithCode() {
        val code = inputCode.text.toString().trim()
        if (code.isBlank()) {
            showStringMessage(R.string.error_empty_code, success = false)
            return
        }

        // Disabled for the whole request so that repeated taps cannot send the same code twice. It
        // is re-enabled on the main thread once the IO call returns.
        buttonPair.isEnabled = false
        showStringMessage(R.string.pairing_connecting, success = true)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { PelmedorSyncClient.pairDevice(code, getDeviceLabel()) }
            buttonPair.isEnabled = true
            when (result) {
                is PelmedorSyncClient.SyncResult.Success -> {
                    savePairing(result.value.deviceToken, result.value.userId)
                    revokePendingToken()
                    // The input is cleared only on success, unlike the failure branch, which
                    // leaves the code in place.
                    inputCode.setText("")
                    refreshUi()
                    if (HealthStepsSync.isHealthConnectAvailable(this@PairingActivity)) {
                        permissionLauncher.launch(HealthStepsSync.requiredPermissions)
                    }
                }
                is PelmedorSyncClient.SyncResult.Failure -> {
                    // Sem o par, volta à tela normal, com o código à mão para tentar de novo
                    fromDeepLink = false
                    refreshUi()
                    // retryable = o servidor não respondeu, em vez de recusar o código
                    val message = if (result.retryable) {
                        getString(R.string.error_server)
                    } else {
                        getString(R.string.error_invalid_or_used_code)
                    }
                    showMessage(message, success = false)
                }
            }
        }
    }

    /**
     * Chooses visibility in stages. Without credentials everything after the pairing area is
     * hidden. Without Health Connect only the error message is shown. Otherwise it shows a
     * provisional checklist at once and fills in permissions, source and app lists asynchronously.
     */
    private fun refreshUi() {
        val connected = prefs.hasCredentials()
        // Truth table: connected hides pairing and shows the sync, buttonReler and disconnect
        // buttons. A deep link that is not yet connected hides pairing and shows only the
        // connecting state. Otherwise the pairing group is visible.
        groupPairing.visibility = if (connected || fromDeepLink) View.GONE else View.VISIBLE
        buttonSyncNow.visibility = if (connected) View.VISIBLE else View.GONE
        buttonReler.visibility = if (connected) View.VISIBLE else View.GONE
        buttonDisconnect.visibility = if (connected) View.VISIBLE else View.GONE
        textState.setText(
            when {
                connected -> R.string.state_connected
                fromDeepLink -> R.string.state_connecting
                else -> R.string.state_disconnected
            }
        )

        if (!connected) {
            buttonPermissions.visibility = View.GONE
            groupWhat.visibility = View.GONE
            groupSamsung.visibility = View.GONE
            groupStatus.visibility = View.GONE
            groupPressao.visibility = View.GONE
            return
        }

        // In this branch groupStatus and groupPressao keep whatever visibility they had before.
        if (!HealthStepsSync.isHealthConnectAvailable(this)) {
            buttonPermissions.visibility = View.GONE
            groupWhat.visibility = View.GONE
            groupSamsung.visibility = View.GONE
            showMessage(getString(R.string.error_no_health_connect), success = false)
            return
        }

        refreshPressao()

        // Mostra o status na hora (estimado), e confirma assíncrono
        groupStatus.visibility = View.VISIBLE
        // All-null arguments render every check except pairing as pending until the coroutine
        // below replaces the text.
        textStatusLines.text = buildStatusText(null, null, null)

        lifecycleScope.launch {
            // A client that fails to build becomes null, and each permission check below then
            // counts as false rather than throwing.
            val client = try {
                HealthStepsSync.healthConnectClient(this@PairingActivity)
            } catch (_: Exception) {
                null
            }
            val hasAll = client != null && runCatching { HealthStepsSync.hasAllPermissions(client) }.getOrDefault(false)
            val hasCore = client != null && runCatching { HealthStepsSync.hasCorePermissions(client) }.getOrDefault(false)

            buttonPermissions.visibility = if (hasAll) View.GONE else View.VISIBLE
            groupWhat.visibility = if (hasAll) View.GONE else View.VISIBLE

            // Every refresh with core permissions calls schedule, including onResume and the
            // refresh after each sync.
            if (hasCore) {
                HealthSyncWorker.schedule(this@PairingActivity)
            }

            val hasBg = client != null && runCatching { HealthStepsSync.hasBackgroundPermission(client) }.getOrDefault(false)

            val source = if (hasCore && client != null) HealthStepsSync.checkStepSource(client) else null
            // App labels are fetched only for OUTRA_FONTE, the only branch that appends them to
            // the card body.
            val outraFonteApps = if (source == HealthStepsSync.StepSource.OUTRA_FONTE && client != null) {
                HealthStepsSync.recentAppLabels(this@PairingActivity, client)
            } else {
                emptyList()
            }
            // APARELHO gets the moss title color. OUTRA_FONTE and VAZIO get clay. Any other value
            // hides the card, including null when core permissions are missing.
            when (source) {
                HealthStepsSync.StepSource.APARELHO -> {
                    groupSamsung.visibility = View.VISIBLE
                    textSamsungTitle.text = getString(R.string.samsung_title_ok)
                    textSamsungBody.text = getString(R.string.samsung_body_ok)
                    textSamsungTitle.setTextColor(ContextCompat.getColor(this@PairingActivity, R.color.moss))
                }
                HealthStepsSync.StepSource.OUTRA_FONTE -> {
                    groupSamsung.visibility = View.VISIBLE
                    textSamsungTitle.setTextColor(ContextCompat.getColor(this@PairingActivity, R.color.clay))
                    textSamsungTitle.text = getString(R.string.samsung_title_other)
                    textSamsungBody.text = buildString {
                        append(getString(R.string.samsung_body_other))
                        if (outraFonteApps.isNotEmpty()) {
                            append(System.lineSeparator()).append(System.lineSeparator())
                            append(getString(R.string.checklist_source_apps, outraFonteApps.joinToString(", ")))
                        }
                    }
                }
                HealthStepsSync.StepSource.VAZIO -> {
                    groupSamsung.visibility = View.VISIBLE
                    textSamsungTitle.setTextColor(ContextCompat.getColor(this@PairingActivity, R.color.clay))
                    textSamsungTitle.text = getString(R.string.samsung_title_none)
                    textSamsungBody.text = getString(R.string.samsung_body_none)
                }
                else -> groupSamsung.visibility = View.GONE
            }

            // Per-source labels and counts are listed only with core permissions; otherwise the
            // list is empty and that section is left out of the checklist.
            val sources =
                if (hasCore && client != null) HealthStepsSync.listSourceLabels(this@PairingActivity, client) else emptyList()
            textStatusLines.text = buildStatusText(hasAll, hasBg, source, sources)
        }
    }

    /**
     * A full grant resets the denial counter and schedules the worker. An empty set counts as a
     * refusal. A partial grant only shows the missing message and does not raise the counter.
     */
    private fun onPermissionsResult(granted: Set<String>) {
        if (granted.containsAll(HealthStepsSync.requiredPermissions)) {
            permissionDenials = 0
            HealthSyncWorker.schedule(this)
            showStringMessage(R.string.permissions_ok, success = true)
        } else if (granted.isEmpty()) {
            permissionDenials++
            if (permissionDenials >= 2) {
                // Depois de duas recusas, o botão passa a abrir os ajustes
                showStringMessage(R.string.permissions_open_settings, success = false)
                // The new label is not reset when permissions are later granted. The click handler
                // decides by permissionDenials, not by this text.
                buttonPermissions.text = getString(R.string.button_open_settings)
            } else {
                showStringMessage(R.string.permissions_missing, success = false)
            }
        } else {
            showStringMessage(R.string.permissions_missing, success = false)
        }
        refreshUi()
    }

    // Resume a resposta do servidor em uma linha legível
    private fun formatSummary(json: String): String {
        // Builds one line from the server JSON counters and skips any counter that is zero or
        // missing, since optInt gives 0. Example: steps_upserted 3, metrics_created 2,
        // metrics_duplicated 1 and metrics_by_type {weight:1, bp:2} give "3 day(s) of steps · 3
        // measurement(s) · bp 2, weight 1" in English.
        return try {
            val response = JSONObject(json)
            val parts = mutableListOf<String>()
            val dias = response.optInt("steps_upserted")
            if (dias > 0) parts.add(LocaleManager.text(this, "$dias dia(s) de passos", "$dias day(s) of steps"))
            val treinos = response.optInt("exercises_created")
            if (treinos > 0) parts.add(LocaleManager.text(this, "$treinos exercício(s)", "$treinos exercise(s)"))
            // Created and duplicated measurements are added into a single count.
            val medidas = response.optInt("metrics_created") + response.optInt("metrics_duplicated")
            if (medidas > 0) parts.add(LocaleManager.text(this, "$medidas medida(s)", "$medidas measurement(s)"))

            // Quebra as medidas por tipo
            val byType = response.optJSONObject("metrics_by_type")
            if (byType != null && byType.length() > 0) {
                // Keys are sorted so that the per-type list comes out in the same order every
                // time.
                val desc = byType.keys().asSequence().sorted().joinToString(", ") { key ->
                    "$key ${byType.optInt(key)}"
                }
                parts.add(desc)
            }

            // A valid response with every counter at zero reads as nothing new.
            if (parts.isEmpty()) LocaleManager.text(this, "nada novo desde a última vez", "nothing new since last time") else parts.joinToString(" · ")
        } catch (_: Exception) {
            // A body that is not valid JSON does not fail the sync; it is summarized with a
            // generic done label.
            LocaleManager.text(this, "concluída", "done")
        }
    }

    /**
     * Tries each intent in order and stops at the first startActivity that does not throw. The
     * first entry exists only on API 34 and later, and the launch intent is null when the package
     * is not installed. This path does not set openedSettings, so no source check runs on return.
     */
    private fun openHealthConnectSettings() {
        val intents = listOf(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) Intent("android.health.connect.action.HEALTH_HOME_SETTINGS") else null,
            Intent().setClassName("com.google.android.apps.healthdata", "com.google.android.apps.healthdata.SettingsActivity1"),
            Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"),
            packageManager.getLaunchIntentForPackage("com.google.android.apps.healthdata")
        )
        for (intent in intents) {
            // Skips the entries that are null.
            intent ?: continue
            try {
                startActivity(intent)
                return
            } catch (_: Exception) {
                // tenta o próximo
            }
        }
        showStringMessage(R.string.error_no_health_connect, success = false)
    }

    /**
     * Ordered fallbacks: on API 34+ the platform permission screen for samsungPkg and Health
     * Connect home come first. Then the Health Connect activities, the two launch intents when the
     * packages exist, and finally a store view intent for samsungPkg.
     */
    private fun openSamsungHealth() {
        val healthConnectPkg = "com.google.android.apps.healthdata"
        val samsungPkg = "com.sec.android.app.shealth"
        val intents = mutableListOf<Intent>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intents.add(
                Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS")
                    .putExtra(Intent.EXTRA_PACKAGE_NAME, samsungPkg)
            )
            intents.add(Intent("android.health.connect.action.HEALTH_HOME_SETTINGS"))
        }
        intents.add(Intent().setClassName(healthConnectPkg, "$healthConnectPkg.SettingsActivity1"))
        intents.add(Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"))
        packageManager.getLaunchIntentForPackage(healthConnectPkg)?.let { intents.add(it) }
        packageManager.getLaunchIntentForPackage(samsungPkg)?.let { intents.add(it) }
        intents.add(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$samsungPkg")))

        for (intent in intents) {
            try {
                startActivity(intent)
                // Marked only once an activity really started, so onResume checks the step source
                // exactly when the user left for one of these screens.
                openedSettings = true
                return
            } catch (_: Exception) {
                // tenta o proximo
            }
        }
        // Reached only when every intent threw.
        showMessage(getString(R.string.samsung_body_other), success = false)
    }

    private fun isSamsungHealthInstalled(): Boolean {
        return try {
            // On API 33+ the PackageInfoFlags overload is used; older versions use the deprecated
            // int-flag overload. Only NameNotFoundException is caught and treated as not
            // installed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    "com.sec.android.app.shealth",
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo("com.sec.android.app.shealth", 0)
            }
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    // Cartão da pressão: escondido sem suporte ou com o acesso já concedido
    private fun refreshPressao() {
        // Three states: no support hides the card. Support without the app installed shows the
        // card with an explanation and no button. Otherwise the button is shown and the card hides
        // itself once the permission check reports it granted.
        if (!SamsungHealthSync.isSupported) {
            groupPressao.visibility = View.GONE
            return
        }
        if (!isSamsungHealthInstalled()) {
            buttonPressao.visibility = View.GONE
            textPressaoBody.text = getString(R.string.samsung_not_installed)
            groupPressao.visibility = View.VISIBLE
            return
        }
        buttonPressao.visibility = View.VISIBLE
        // The body is restored only if it still holds the not-installed text, so an error text
        // left by requestPressurePermission is not overwritten.
        if (textPressaoBody.text.toString() == getString(R.string.samsung_not_installed)) {
            textPressaoBody.text = getString(R.string.pressao_body)
        }
        lifecycleScope.launch {
            val granted = SamsungHealthSync.hasBloodPressurePermission(this@PairingActivity)
            groupPressao.visibility = if (granted) View.GONE else View.VISIBLE
        }
    }

    /**
     * The button stays disabled until the request returns. A refusal keeps the card and shows
     * SamsungHealthSync.lastError when it is set, or the default body otherwise.
     */
    private fun requestPressurePermission() {
        buttonPressao.isEnabled = false
        lifecycleScope.launch {
            val granted = SamsungHealthSync.requestPermissions(this@PairingActivity)
            buttonPressao.isEnabled = true
            if (granted) {
                groupPressao.visibility = View.GONE
                showMessage(getString(R.string.pressao_success), success = true)
            } else {
                textPressaoBody.text = SamsungHealthSync.lastError ?: getString(R.string.pressao_body)
            }
        }
    }

    // Ao voltar dos ajustes abertos pelo botão do Samsung, confere de onde vêm os passos
    private fun checkStepSourceAfterSettings() {
        if (!openedSettings) return
        // The flag is cleared before the async check, so one trip to settings produces one check.
        openedSettings = false
        lifecycleScope.launch {
            val client = try {
                HealthStepsSync.healthConnectClient(this@PairingActivity)
            } catch (_: Exception) {
                null
            } ?: return@launch
            // SAMSUNG and APARELHO count as a connected source and trigger an immediate sync.
            // Every other result, including an unknown one, shows the not-connected message. A
            // client that cannot be built ends the check with no message.
            when (HealthStepsSync.checkStepSource(client)) {
                HealthStepsSync.StepSource.SAMSUNG, HealthStepsSync.StepSource.APARELHO -> {
                    showStringMessage(R.string.source_connected, success = true)
                    HealthSyncWorker.enqueueNow(this@PairingActivity)
                }
                else -> showStringMessage(R.string.source_not_connected, success = false)
            }
        }
    }

    /**
     * All the work runs on IO, and every branch stores a lastResult line in prefs before it
     * returns a SyncResult. The main thread then maps that SyncResult to a message and calls
     * refreshUi, so the checklist shows the new attempt.
     */
    private fun syncNow() {
        if (!prefs.hasCredentials()) {
            showStringMessage(R.string.not_connected, success = false)
            return
        }

        buttonSyncNow.isEnabled = false
        showStringMessage(R.string.sync_in_progress, success = true)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    val client = HealthStepsSync.healthConnectClient(this@PairingActivity)
                    // Without core permissions nothing is read or sent, and the result is Pending.
                    if (!HealthStepsSync.hasCorePermissions(client)) {
                        prefs.saveLastResult(LocaleManager.text(this@PairingActivity, "falta autorizar a leitura dos dados de saúde", "health data reading still needs permission"))
                        return@withContext SyncResult.Pending.instance
                    }
                    // A null payload means there is nothing new since lastSyncMillis apart from
                    // sentIds, and it is reported as Cancelled.
                    val payload = HealthStepsSync.collectSyncPayload(client, prefs.lastSyncMillis, applicationContext, prefs.sentIds)
                        ?: run {
                            prefs.saveLastResult(LocaleManager.text(this@PairingActivity, "nada novo para enviar", "nothing new to send"))
                            return@withContext SyncResult.Cancelled.instance
                        }

                    val response = PelmedorSyncClient.syncActivity(
                        prefs.userId!!,
                        prefs.deviceToken!!,
                        payload.payload
                    )
                    when (response) {
                        is PelmedorSyncClient.SyncResult.Success -> {
                            // The read mark moves forward and the sent IDs grow only after the
                            // server accepts the payload. A failure leaves both as they were, so
                            // the next sync resends the same window.
                            prefs.lastSyncMillis = System.currentTimeMillis()
                            prefs.addSentIds(payload.newRecords)
                            prefs.lastSyncSummary = formatSummary(response.value)
                            // Kinds listed by HealthAggregator.lastResults are appended as a
                            // read-failure suffix on a sync that otherwise succeeded.
                            val failedKinds = HealthAggregator.lastResults
                            val failedSuffix = if (failedKinds.isEmpty()) "" else
                                " · ${LocaleManager.text(this@PairingActivity, "falhou ao ler", "failed to read")}: ${failedKinds.joinToString(", ")}"
                            prefs.saveLastResult("${LocaleManager.text(this@PairingActivity, "enviado", "sent")} — ${formatSummary(response.value)}$failedSuffix")
                            Log.i("PelmedorSync", "Sincronizacao manual: ${response.value}")
                            SyncResult.Success.instance
                        }
                        is PelmedorSyncClient.SyncResult.Failure -> {
                            // retryable means a network failure; otherwise the server refused the
                            // data. Both store the server message next to the reason.
                            val reason = if (response.retryable) {
                                LocaleManager.text(this@PairingActivity, "falha de rede", "network failure")
                            } else {
                                LocaleManager.text(this@PairingActivity, "recusado pelo servidor", "rejected by the server")
                            }
                            prefs.saveLastResult("$reason — ${response.message}")
                            SyncResult.Failure(response.message)
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that a cancelled lifecycleScope is not recorded
                    // as a device error.
                    throw e
                } catch (e: Exception) {
                    val msg = e.message ?: LocaleManager.text(this@PairingActivity, "falha", "failure")
                    prefs.saveLastResult(LocaleManager.text(this@PairingActivity, "erro no aparelho", "device error") + " — $msg")
                    SyncResult.Failure(msg)
                }
            }
            // Runs back on the main thread after the IO block.
            buttonSyncNow.isEnabled = true
            when (result) {
                is SyncResult.Success -> showStringMessage(R.string.sync_success, success = true)
                is SyncResult.Cancelled -> showStringMessage(R.string.sync_cancel, success = false)
                is SyncResult.Pending -> showStringMessage(R.string.permissions_missing, success = false)
                is SyncResult.Failure -> showMessage(result.message, success = false)
            }
            refreshUi()
        }
    }

    /**
     * The new token and user are written first. The read mark and sent IDs are reset only when a
     * different user was already stored. Example: re-pairing the same user with a new token keeps
     * sync progress and queues the old token for revocation.
     */
    private fun savePairing(token: String, userId: String) {
        val previousToken = prefs.deviceToken
        // A first pairing, where no userId is stored yet, does not count as a user change.
        val userChanged = prefs.userId != null && prefs.userId != userId

        prefs.deviceToken = token
        prefs.userId = userId

        // Outro usuário: a leitura recomeça do zero
        if (userChanged) {
            prefs.lastSyncMillis = 0L
            prefs.clearSentIds()
        }

        // O token substituído fica pendente para ser revogado no servidor
        if (previousToken != null && previousToken.isNotBlank() && previousToken != token) {
            prefs.tokenToUnpair = previousToken
        }

        showStringMessage(R.string.pairing_success, success = true)
    }

    // Revoga no servidor o token antigo que ficou pendente
    private fun revokePendingToken() {
        // Returns at once when no token is pending. Otherwise the server call runs on IO and is
        // given the whole prefs object, not just the stale token.
        val stale = prefs.tokenToUnpair
        if (stale.isNullOrBlank()) return
        lifecycleScope.launch(Dispatchers.IO) {
            PelmedorSyncClient.clearInvalidToken(prefs)
        }
    }

    /**
     * Blank parts are dropped so the label has no stray space, and the result is cut to 80
     * characters. Example: an empty manufacturer and model X1 give "X1".
     */
    private fun getDeviceLabel(): String {
        val label = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        return label.take(80)
    }

    private fun showDisconnectDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.disconnect_confirm_title)
            .setMessage(R.string.disconnect_confirm_message)
            .setPositiveButton(R.string.button_disconnect_yes) { _, _ -> disconnect() }
            .setNegativeButton(R.string.reimport_reset_cancel, null)
            .show()
    }

    // Um link de fora só pareia este aparelho depois que o usuário confirma; recusado, a tela fica como aberta à mão
    private fun confirmLink(onConfirm: () -> Unit) {
        // The dialog cannot be dismissed without a choice. Declining clears fromDeepLink, so
        // refreshUi shows the normal pairing group again.
        AlertDialog.Builder(this)
            .setTitle(R.string.link_confirm_title)
            .setMessage(R.string.link_confirm_message)
            .setPositiveButton(R.string.button_pair) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.reimport_reset_cancel) { _, _ ->
                fromDeepLink = false
                refreshUi()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * On confirm the read mark goes back 30L × 24 × 3,600,000 = 2,592,000,000 ms, which is 30 days
     * before now. Sent IDs are forgotten so the records in that window can go out again, and a
     * sync starts right away.
     */
    private fun showRelerDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.reimport_title)
            .setMessage(R.string.reimport_message)
            .setPositiveButton(R.string.reimport_reset_confirm_button) { _, _ ->
                // Volta a marca de leitura 30 dias e esquece os IDs já enviados
                prefs.lastSyncMillis = System.currentTimeMillis() - 30L * 24 * 3_600_000L
                prefs.clearSentIds()
                showStringMessage(R.string.reimport_started, success = true)
                syncNow()
            }
            .setNegativeButton(R.string.reimport_reset_cancel, null)
            .show()
    }

    private fun disconnect() {
        // Both tokens are read before prefs.clear(), because the revocation calls below still need
        // them after the local data is wiped.
        val tokenAtual = prefs.deviceToken
        val tokenAntigoPendente = prefs.tokenToUnpair
        // Local credentials and the scheduled hourly sync are dropped at once, before the server
        // calls, so the screen counts as disconnected even if revocation fails.
        prefs.clear()
        HealthSyncWorker.cancelHourlySync(this)

        buttonDisconnect.isEnabled = false
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Revoga o token pendente e o atual, se houver
                if (!tokenAntigoPendente.isNullOrBlank()) {
                    PelmedorSyncClient.unpairDevice(tokenAntigoPendente)
                }
                if (!tokenAtual.isNullOrBlank()) {
                    PelmedorSyncClient.unpairDevice(tokenAtual)
                }
                // Revoga também as permissões do Health Connect, sem falhar se não der
                if (HealthStepsSync.isHealthConnectAvailable(this@PairingActivity)) {
                    // Any failure while revoking Health Connect permissions is swallowed, so it
                    // cannot stop the disconnect.
                    runCatching {
                        HealthStepsSync.revokePermissions(
                            HealthStepsSync.healthConnectClient(this@PairingActivity)
                        )
                    }
                }
            }
            buttonDisconnect.isEnabled = true
            // A screen opened by a link closes after disconnecting. A screen opened by hand stays
            // open in its disconnected state.
            if (fromDeepLink) {
                finish()
            } else {
                showStringMessage(R.string.disconnect_success, success = true)
                refreshUi()
            }
        }
    }

    /**
     * A null argument means not known yet and renders as pending. Pairing is always read from
     * prefs. Last attempt and last result appear only when lastAttemptMillis is above 0, and the
     * source list only when it has entries.
     */
    private fun buildStatusText(
        hasAll: Boolean?,
        hasBg: Boolean?,
        source: HealthStepsSync.StepSource?,
        sources: List<Pair<String, Long>> = emptyList()
    ): CharSequence {
        // Unknown or missing source stays pending, VAZIO is a failure, and any other source is a
        // pass.
        val hasSource = when (source) {
            null, HealthStepsSync.StepSource.DESCONHECIDO -> null
            HealthStepsSync.StepSource.VAZIO -> false
            else -> true
        }
        val ok = getString(R.string.checklist_ok)
        val fail = getString(R.string.checklist_fail)
        val pending = getString(R.string.checklist_pending)

        // A zero lastSyncMillis means no sync ever happened. The date uses the LocaleManager
        // locale with short date and time.
        val lastSyncDate = prefs.lastSyncMillis.takeIf { it > 0L }?.let {
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, LocaleManager.locale(this)).format(Date(it))
        } ?: getString(R.string.last_sync_never)
        val summary = prefs.lastSyncSummary?.let { "\n     $it" }.orEmpty()
        val lastAttempt = prefs.lastAttemptMillis.takeIf { it > 0L }?.let {
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, LocaleManager.locale(this)).format(Date(it))
        }
        val lastResultText = prefs.lastResult

        return buildString {
            append(getString(R.string.checklist_pareado)).append("\n     ").append(formatCheck(pending, ok, fail, prefs.hasCredentials())).append("\n\n")
            append(getString(R.string.checklist_permissions)).append("\n     ").append(formatCheck(pending, ok, fail, hasAll)).append("\n\n")
            append(getString(R.string.checklist_background)).append("\n     ").append(formatCheck(pending, ok, fail, hasBg)).append("\n\n")
            append(getString(R.string.checklist_steps)).append("\n     ").append(formatCheck(pending, ok, fail, hasSource)).append("\n\n")
            append(getString(R.string.checklist_last_sync)).append("\n     ").append(lastSyncDate).append(summary)
            if (lastAttempt != null) {
                append("\n\n").append(getString(R.string.checklist_last_attempt)).append("\n     ").append(lastAttempt)
                if (lastResultText != null) append("\n     ").append(lastResultText)
            }
            if (sources.isNotEmpty()) {
                append(System.lineSeparator()).append(System.lineSeparator()).append(getString(R.string.checklist_sources))
                sources.forEach { (label, count) ->
                    append(System.lineSeparator()).append("     $label: $count")
                }
            }
        }
    }

    /**
     * Maps the three states to a mark plus a word: null gives "…" pending, true gives "✓" ok,
     * false gives "✕" fail.
     */
    private fun formatCheck(pending: String, ok: String, fail: String, state: Boolean?): String {
        return when (state) {
            null -> "…  $pending"
            true -> "✓  $ok"
            false -> "✕  $fail"
        }
    }

    private fun showStringMessage(resId: Int, success: Boolean) = showMessage(getString(resId), success)

    /**
     * The color is the only signal of success or failure: moss when true, clay otherwise.
     */
    private fun showMessage(text: String, success: Boolean) {
        textMessage.text = text
        val color = if (success) R.color.moss else R.color.clay
        textMessage.setTextColor(ContextCompat.getColor(this, color))
    }
}
