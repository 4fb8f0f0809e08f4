package com.pelmedor.health.run;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kotlin.text.StringsKt;

/**
 * Activity invisível do Modo Run: trata {@code acao} = iniciar, retomar, pausar,
 * terminar, descartar ou precisao, repassa a ação ao {@link GravadorDoRun}
 * (pedindo localização e, no Android 13+, notificação antes de iniciar/retomar,
 * se faltarem) e se fecha sem animação de transição.
 */
public final class RunActivity extends ComponentActivity {

    /**
     * Holds no members; only the single static instance below refers to it.
     */
    public static final class Companion {
        private Companion() {}
    }

    public static final Companion Companion = new Companion();

    /**
     * Accepted values of the tipo parameter. Any other value is replaced by caminhada before it
     * reaches the service.
     */
    private static final Set<String> tipos = new LinkedHashSet<>(Arrays.asList("caminhada", "corrida", "ciclismo", "trilha"));

    // Intent montada com os extras, à espera do resultado das permissões;
    // null = nada pendente.
    private Intent pendingIntent;

    /**
     * Registered as a field initializer, so registration happens before the Activity is started,
     * as AndroidX requires. The result map is keyed by permission name and is handed to
     * onPermissionsResult.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> onPermissionsResult(this, result));

    /**
     * Reads the flag "notificacao" from the private preferences file "pelmedor_run_perguntas". It
     * is false until markNotificationPrompted has run once.
     */
    private final boolean isNotificationPrompted() {
        return this.getSharedPreferences("pelmedor_run_perguntas", Context.MODE_PRIVATE).getBoolean("notificacao", false);
    }

    private final void markNotificationPrompted() {
        this.getSharedPreferences("pelmedor_run_perguntas", Context.MODE_PRIVATE).edit().putBoolean("notificacao", true).apply();
    }

    /**
     * Decides only on ACCESS_FINE_LOCATION. A denied notification permission does not stop the
     * start. Fine location counts as granted if the dialog granted it or if it was already held.
     * In every case the Activity is closed here, because onCreate returned without finishing.
     */
    private static final void onPermissionsResult(RunActivity activity, Map<String, Boolean> r) {
        boolean fine = Boolean.TRUE.equals(r.get("android.permission.ACCESS_FINE_LOCATION"))
                || activity.hasLocationPermission();
        if (fine) {
            Intent intent = activity.pendingIntent;
            if (intent != null) {
                // pendingIntent is null for acao=precisao, so that flow starts nothing.
                GravadorDoRun.Companion.startRunService(activity, intent);
            }
        } else {
            Log.i("PelmedorRun", "Localizacao negada: o Run grava pela tela.");
        }
        activity.finishSilently();
    }

    /**
     * Finishes with transition animations set to zero, so the invisible Activity never shows a
     * transition.
     */
    private final void finishSilently() {
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    private final boolean hasLocationPermission() {
        // Basta ACCESS_FINE_LOCATION; COARSE não é verificada.
        return ContextCompat.checkSelfPermission(
                this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Uri data = getIntent() == null ? null : getIntent().getData();
            String acao = data == null ? null : data.getQueryParameter("acao");
            if (acao != null) {
                switch (acao) {
                    case "precisao":
                        // Só pede a localização: sem intent pendente, o retorno
                        // das permissões apenas fecha a Activity.
                        if (this.hasLocationPermission()) {
                            this.finishSilently();
                            return;
                        }
                        this.pendingIntent = null;
                        // Asks for both FINE and COARSE, although the callback checks only FINE.
                        this.permissionLauncher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
                        return;
                    case "terminar":
                        // Terminar, pausar and descartar send an action-only Intent with no
                        // extras, then break to the finish at the end of onCreate.
                        GravadorDoRun.Companion.startRunService(this, new Intent("com.pelmedor.health.run.TERMINAR"));
                        break;
                    case "pausar":
                        GravadorDoRun.Companion.startRunService(this, new Intent("com.pelmedor.health.run.PAUSAR"));
                        break;
                    case "descartar":
                        GravadorDoRun.Companion.startRunService(this, new Intent("com.pelmedor.health.run.DESCARTAR"));
                        break;
                    case "retomar":
                    case "iniciar":
                        String envio = data.getQueryParameter("envio");
                        String chave = data.getQueryParameter("chave");
                        String usuario = data.getQueryParameter("usuario");
                        String envioOk = envio == null ? "" : envio;
                        String chaveOk = chave == null ? "" : chave;
                        String usuarioOk = usuario == null ? "" : usuario;
                        // Envio válido, usuário não vazio com até 80 caracteres e,
                        // ao iniciar, chave com pelo menos 20.
                        if (!GravadorDoRun.Companion.idPattern().matches(envioOk) || StringsKt.isBlank(usuarioOk) || usuarioOk.length() > 80 || ("iniciar".equals(acao) && chaveOk.length() < 20)) {
                            Log.w("PelmedorRun", "pelmedor://run sem dados validos — ignorado.");
                            this.finishSilently();
                            return;
                        } else {
                            // Missing envio, chave or usuario become empty strings before they are
                            // checked and put as extras.
                            Intent intent = new Intent("iniciar".equals(acao) ? "com.pelmedor.health.run.INICIAR" : "com.pelmedor.health.run.RETOMAR")
                                    .putExtra("envio", envioOk)
                                    .putExtra("chave", chaveOk)
                                    .putExtra("usuario", usuarioOk);
                            // Tipo desconhecido ou ausente vira "caminhada".
                            String tipoTxt = data.getQueryParameter("tipo");
                            if (tipoTxt != null) {
                                if (!RunActivity.tipos.contains(tipoTxt)) {
                                    tipoTxt = null;
                                }
                                // For example, tipo=natacao is not in tipos, so it becomes null
                                // here and then caminhada.
                                if (tipoTxt == null) {
                                    tipoTxt = "caminhada";
                                }
                            } else {
                                tipoTxt = "caminhada";
                            }
                            String tipo = tipoTxt;
                            intent.putExtra("tipo", tipo);
                            // inicio em epoch millis; sem valor válido, o momento atual.
                            String inicioTxt = data.getQueryParameter("inicio");
                            Long inicio = inicioTxt != null ? StringsKt.toLongOrNull(inicioTxt) : null;
                            // A non-numeric value such as inicio=abc makes toLongOrNull return
                            // null, so the current time is used. Seg and acumulado fall back to 0
                            // in the same way.
                            intent.putExtra("inicio", inicio != null ? inicio.longValue() : System.currentTimeMillis());
                            String segTxt = data.getQueryParameter("seg");
                            Integer seg = segTxt != null ? StringsKt.toIntOrNull(segTxt) : null;
                            intent.putExtra("seg", seg != null ? seg.intValue() : 0);
                            String acumTxt = data.getQueryParameter("acumulado");
                            Long acumulado = acumTxt != null ? StringsKt.toLongOrNull(acumTxt) : null;
                            intent.putExtra("acumulado", acumulado != null ? acumulado.longValue() : 0L);
                            // Stored before the permission check so that the launcher's callback
                            // can start the same Intent later.
                            this.pendingIntent = intent;
                            ArrayList<String> missing = new ArrayList<>();
                            if (!this.hasLocationPermission()) {
                                missing.add("android.permission.ACCESS_FINE_LOCATION");
                                missing.add("android.permission.ACCESS_COARSE_LOCATION");
                            }
                            // POST_NOTIFICATIONS is a runtime permission only from API 33
                            // (TIRAMISU), so it is never requested on older versions.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                                    missing.add("android.permission.POST_NOTIFICATIONS");
                                }
                            }
                            // Se só faltar a notificação e ela já tiver sido pedida
                            // uma vez, grava sem perguntar de novo.
                            if (!missing.isEmpty() && (!this.hasLocationPermission() || missing.size() != 1 || !this.isNotificationPrompted())) {
                                this.markNotificationPrompted();
                                this.permissionLauncher.launch(missing.toArray(new String[0]));
                                return;
                            }
                            // Reached when nothing is missing, or when only an already requested
                            // notification permission is missing.
                            GravadorDoRun.Companion.startRunService(this, this.pendingIntent);
                            this.finishSilently();
                            return;
                        }
                    default:
                        Log.w("PelmedorRun", "pelmedor://run sem acao valida — ignorado.");
                        break;
                }
            } else {
                Log.w("PelmedorRun", "pelmedor://run sem acao valida — ignorado.");
            }
        } catch (Exception e) {
            // Não deixa a Activity cair se algo escapar.
            Log.w("PelmedorRun", "Falha ao tratar pelmedor://run", e);
        }
        // Reached after the break branches, after an unknown or absent acao, and after a caught
        // exception.
        this.finishSilently();
    }
}
