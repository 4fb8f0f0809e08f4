/*
 * Runs one voice-logging round trip. On creation it checks login and the water-notifier lock, then
 * launches the system speech recognizer. The first recognized phrase is posted to /device/voz on a
 * single background thread, and the reply is handled back on the main thread. An understood reply
 * shows a summary whose confirm button queues the drinks and foods through EnvioDaVoz and records
 * the drink volume as pending water. Other replies offer listening again, resending the same text,
 * or leaving. Each new dialog dismisses the previous one, and cancelling any dialog finishes the
 * activity.
 */
package com.pelmedor.health.voz;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import common.AppComponents;
import aparencia.Tema;

import com.pelmedor.health.agua.WaterNotifier;
import com.pelmedor.health.agua.WidgetDeAgua;
import com.pelmedor.health.prato.Navegacao;

import session.AuthStore;

import bilingual.LocaleManager;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import preferencias.AtualizadorDaVoz;
import preferencias.PreferenciasDaVoz;

import recursos.StringRes;

/**
 * Tela que ouve a fala, envia o texto ao backend e, quando ele o entende, mostra o resumo para
 * confirmar o registro das bebidas e alimentos.
 */
public final class VozActivity extends ComponentActivity {

    /**
     * One worker thread, so requests run one at a time off the main thread. It is shut down in
     * onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts responses back to the main thread, where the dialogs are built.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from launching the recognizer until its result arrives. It is saved in
     * onSaveInstanceState.
     */
    private boolean listening;
    /**
     * The dialog currently shown, if any. showDialog replaces it and onDestroy dismisses it.
     */
    private AlertDialog dialog;

    /**
     * Registered as a field initializer because the result API requires registration before the
     * activity starts.
     */
    private final ActivityResultLauncher<Intent> speechLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> onSpeechResult(this, result));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recriada enquanto o reconhecedor de fala ainda está aberto: o resultado chega pelo launcher.
        listening = savedInstanceState != null && savedInstanceState.getBoolean("ouvindo");
        // A recreated screen waits for the pending recognizer result instead of rechecking access
        // and relaunching.
        if (listening) return;

        WaterNotifier notifier = new WaterNotifier(this);
        boolean logado = new AuthStore(this).isLoggedIn();
        // Listening needs both a login and an unlocked notifier. Otherwise the screen shows a
        // toast, opens the hydration screen and closes.
        if (logado && !notifier.isLocked()) {
            startListening();
        } else {
            Toast.makeText(getApplicationContext(), getString(StringRes.acessoIndisponivel), Toast.LENGTH_LONG).show();
            Navegacao.padrao.abrir(this, "hidratacao");
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ouvindo", listening);
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // shutdownNow interrupts a request still in flight. A response already posted is dropped
        // by the finishing check in handleResponse.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context novo) {
        // Wraps the context so that getString resolves in the language chosen in the app.
        super.attachBaseContext(LocaleManager.wrap(novo));
    }

    /**
     * Also used by the retry buttons, so each retry relaunches the recognizer.
     */
    private final void startListening() {
        // The recognizer language is derived by RetryPolicy from the app language, not taken from
        // the system locale.
        String codigoIdioma = RetryPolicy.padrao.codigoDeIdioma(LocaleManager.language(this));
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH")
                .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                .putExtra("android.speech.extra.LANGUAGE", codigoIdioma)
                .putExtra("android.speech.extra.LANGUAGE_PREFERENCE", codigoIdioma)
                .putExtra("android.speech.extra.MAX_RESULTS", 1)
                .putExtra("android.speech.extra.PROMPT", getString(StringRes.pedidoDeFala));
        try {
            // The flag is set before launching, so a recreation while the recognizer is open saves
            // it as true.
            listening = true;
            speechLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            // No speech recognizer is installed: the flag is reset and the screen leaves the same
            // way as when access is blocked.
            listening = false;
            Toast.makeText(getApplicationContext(), getString(StringRes.reconhecimentoIndisponivel), Toast.LENGTH_LONG).show();
            Navegacao.padrao.abrir(this, "hidratacao");
            finish();
        }
    }

    private static final void onSpeechResult(VozActivity activity, ActivityResult result) {
        // The flag is cleared first, so a later save no longer claims the recognizer is open.
        activity.listening = false;
        RetryPolicy retry = RetryPolicy.padrao;
        Intent data = result.getData();
        ArrayList<String> results = data != null ? data.getStringArrayListExtra("android.speech.extra.RESULTS") : null;
        // Only the first result is used, matching MAX_RESULTS 1. A cancelled recognizer gives no
        // data and therefore null.
        String texto = results != null && !results.isEmpty() ? results.get(0) : null;
        String reconhecido = retry.textoReconhecido(texto);
        // Text that RetryPolicy does not accept ends the screen silently.
        if (reconhecido == null) {
            activity.finish();
            return;
        }
        activity.sendText(reconhecido);
    }

    /**
     * Also called by the resend button after a connection failure, which sends the same text
     * without listening again.
     */
    private final void sendText(String texto) {
        String titulo = getString(StringRes.tituloEnviando);
        String mensagem = getString(StringRes.enviandoTexto, texto);
        // The sending dialog has only a cancel button. Cancelling finishes the activity, and the
        // reply is then ignored.
        showDialog(titulo, mensagem, builder -> configureCancelButton(this, builder));
        executor.execute(() -> sendTextInBackground(this, texto));
    }

    private static final void configureCancelButton(VozActivity activity, AlertDialog.Builder b) {
        b.setNegativeButton(StringRes.cancelar, (di, i) -> onCancelOnly(activity, di, i));
    }

    private static final void onCancelOnly(VozActivity activity, DialogInterface dialog, int which) {
        activity.finish();
    }

    private static final void sendTextInBackground(VozActivity activity, String texto) {
        try {
            ApiClient.ApiResponse resposta = ApiClient.padrao.requisitar(activity, "POST", "/device/voz",
                    new JSONObject().put("texto", texto));
            // The response is handed to the main thread, since dialogs and toasts must be created
            // there.
            activity.mainHandler.post(() -> onTextResponse(activity, texto, resposta));
        } catch (JSONException e) {
            // Rethrows the JSONException unchanged on the executor thread.
            throw sneakyThrow(e);
        }
    }

    private static final void onTextResponse(VozActivity activity, String texto, ApiClient.ApiResponse resposta) {
        activity.handleResponse(texto, resposta);
    }

    private final void handleResponse(String texto, ApiClient.ApiResponse resposta) {
        // The reply may arrive after the user left, in which case nothing is shown.
        boolean activityMorreu = isFinishing() || isDestroyed();
        if (!activityMorreu) {
            JSONObject corpo = resposta.corpo();
            // Understood only when the request succeeded and the body has status "entendido".
            boolean entendido = resposta.sucesso() && corpo != null && "entendido".equals(corpo.optString("status"));
            if (entendido) {
                showResult(texto, corpo);
                return;
            }

            // Succeeded but not understood: the server's follow-up question is shown, and "try
            // again" listens again.
            if (resposta.sucesso()) {
                String titulo = getString(StringRes.tituloDaVoz);
                String pergunta = corpo != null ? corpo.optString("pergunta") : null;
                // A missing or blank question falls back to the default prompt.
                boolean perguntaUtil = pergunta != null && !StringsKt.isBlank(pergunta);
                if (!perguntaUtil) {
                    pergunta = null;
                }
                if (pergunta == null) {
                    pergunta = getString(StringRes.perguntaPadrao);
                }
                showDialog(titulo, pergunta, builder -> configureSpeechRetry(this, builder));
                return;
            }

            // On 401 the notifier is marked pending with the stored token, and the screen leaves
            // as it does for blocked access.
            if (resposta.codigo() == 401) {
                new WaterNotifier(this).setPending(new AuthStore(this).getToken());
                Toast.makeText(getApplicationContext(), getString(StringRes.acessoIndisponivel), Toast.LENGTH_LONG).show();
                Navegacao.padrao.abrir(this, "hidratacao");
                finish();
                return;
            }

            // Only a 404 carrying codigo "registro_por_voz_desligado" turns the local flag off.
            // Any other 404 falls through to the generic error.
            if (resposta.codigo() == 404 && corpo != null && "registro_por_voz_desligado".equals(corpo.optString("codigo"))) {
                new PreferenciasDaVoz(this).definirLigado(false);
                AtualizadorDaVoz.atualizar(this);
                String titulo = getString(StringRes.tituloDaVoz);
                String erro = resposta.erro();
                if (erro == null) {
                    erro = getString(StringRes.erroPadrao);
                }
                showDialog(titulo, erro, builder -> configureOkButton(this, builder));
                return;
            }

            // Code 0 is treated here as a connection failure. Resending reuses the text already
            // recognized.
            if (resposta.codigo() == 0) {
                String titulo = getString(StringRes.tituloDaVoz);
                String mensagem = getString(StringRes.erroDeConexao);
                showDialog(titulo, mensagem, builder -> configureSendTextButtons(this, texto, builder));
                return;
            }

            // Any other failure shows the server error, or the default error, and offers listening
            // again.
            String titulo = getString(StringRes.tituloDaVoz);
            String erro = resposta.erro();
            if (erro == null) {
                erro = getString(StringRes.erroPadrao);
            }
            showDialog(titulo, erro, builder -> configureRetryAgain(this, builder));
        }
    }

    /**
     * The only button finishes, since voice logging is now off.
     */
    private static final void configureOkButton(VozActivity activity, AlertDialog.Builder b) {
        b.setPositiveButton(StringRes.ok, (di, i) -> onOkClick(activity, di, i));
    }

    private static final void onOkClick(VozActivity activity, DialogInterface dialog, int which) {
        activity.finish();
    }

    private static final void configureSendTextButtons(VozActivity activity, String texto, AlertDialog.Builder b) {
        b.setPositiveButton(StringRes.reenviar, (di, i) -> onSendTextConfirm(activity, texto, di, i));
        b.setNegativeButton(StringRes.cancelar, (di, i) -> onSendTextCancel(activity, di, i));
    }

    private static final void onSendTextConfirm(VozActivity activity, String texto, DialogInterface dialog, int which) {
        activity.sendText(texto);
    }

    private static final void onSendTextCancel(VozActivity activity, DialogInterface dialog, int which) {
        activity.finish();
    }

    /**
     * Both retry configurers offer listening again or finishing.
     */
    private static final void configureSpeechRetry(VozActivity activity, AlertDialog.Builder b) {
        b.setPositiveButton(StringRes.tentarDeNovo, (di, i) -> onRetryClick(activity, di, i));
        b.setNegativeButton(StringRes.cancelar, (di, i) -> onRetryCancel(activity, di, i));
    }

    private static final void onRetryClick(VozActivity activity, DialogInterface dialog, int which) {
        activity.startListening();
    }

    private static final void onRetryCancel(VozActivity activity, DialogInterface dialog, int which) {
        activity.finish();
    }

    private static final void configureRetryAgain(VozActivity activity, AlertDialog.Builder b) {
        b.setPositiveButton(StringRes.tentarDeNovo, (di, i) -> onRetryAgainClick(activity, di, i));
        b.setNegativeButton(StringRes.cancelar, (di, i) -> onRetryAgainCancel(activity, di, i));
    }

    private static final void onRetryAgainClick(VozActivity activity, DialogInterface dialog, int which) {
        activity.startListening();
    }

    private static final void onRetryAgainCancel(VozActivity activity, DialogInterface dialog, int which) {
        activity.finish();
    }

    private final void showResult(String texto, JSONObject resposta) {
        // Missing arrays become empty ones. Foods are read from refeicao.items.
        JSONArray bebidas = resposta.optJSONArray("bebidas");
        if (bebidas == null) bebidas = new JSONArray();
        JSONObject refeicao = resposta.optJSONObject("refeicao");
        JSONArray alimentos = refeicao != null ? refeicao.optJSONArray("items") : null;
        if (alimentos == null) alimentos = new JSONArray();

        // The food warning is appended only when at least one food item was understood; with zero
        // items the message ends after the summary.
        String mensagem = getString(StringRes.textoOuvido, texto) + "\n\n"
                + getString(StringRes.resumoEntendido, resposta.optString("resumo"))
                + (alimentos.length() > 0 ? "\n\n" + getString(StringRes.avisoDeAlimentos) : "");
        String titulo = getString(StringRes.tituloDaVoz);
        // Copied into effectively final locals so the lambda can capture them.
        JSONArray bebidasParaEnviar = bebidas;
        JSONArray alimentosParaEnviar = alimentos;
        showDialog(titulo, mensagem, builder -> configureResultButtons(this, bebidasParaEnviar, alimentosParaEnviar, builder));
    }

    private static final void configureResultButtons(VozActivity activity, JSONArray bebidas, JSONArray alimentos, AlertDialog.Builder b) {
        b.setPositiveButton(StringRes.confirmar, (di, i) -> onConfirmSend(activity, bebidas, alimentos, di, i));
        // The neutral button relaunches the recognizer and discards this result.
        b.setNeutralButton(StringRes.tentarDeNovo, (di, i) -> onTryAgain(activity, di, i));
        b.setNegativeButton(StringRes.cancelar, (di, i) -> onResultCancel(activity, di, i));
    }

    private static final void onConfirmSend(VozActivity activity, JSONArray bebidas, JSONArray alimentos, DialogInterface dialog, int which) {
        activity.sendRecord(bebidas, alimentos);
    }

    private static final void onTryAgain(VozActivity activity, DialogInterface dialog, int which) {
        activity.startListening();
    }

    private static final void onResultCancel(VozActivity activity, DialogInterface dialog, int which) {
        activity.finish();
    }

    private final void sendRecord(JSONArray bebidas, JSONArray alimentos) {
        try {
            RetryPolicy retry = RetryPolicy.padrao;
            // Each confirm gets a fresh id built from a new random UUID. The same id is used for
            // the pending water entry and the queued send.
            String uuid = UUID.randomUUID().toString();
            String envioId = retry.gerarEnvioId(uuid);
            ArrayList<JSONObject> bebidasArray = new ArrayList<>();
            // Non-object entries are skipped when totalling, but the full original array is what
            // gets sent.
            for (int i = 0; i < bebidas.length(); i++) {
                JSONObject bebida = bebidas.optJSONObject(i);
                if (bebida != null) {
                    bebidasArray.add(bebida);
                }
            }
            ArrayList<RetryPolicy.Bebida> selecionados = new ArrayList<>(bebidasArray.size());
            for (JSONObject bebida : bebidasArray) {
                // A drink without amount_ml counts as 0 ml.
                selecionados.add(new RetryPolicy.Bebida(bebida.optString("beverage"), bebida.optInt("amount_ml", 0)));
            }
            int totalMl = retry.totalMl(selecionados);
            JSONObject corpo = new JSONObject().put("envio_id", envioId).put("bebidas", bebidas).put("alimentos", alimentos);

            // Pending water is recorded only for a positive total. The widgets are refreshed and
            // the send is queued in either case.
            if (totalMl > 0) new WaterNotifier(this).addPending(envioId, totalMl, System.currentTimeMillis());
            WidgetDeAgua.Companion.updateAllWidgets(this);
            EnvioDaVoz.Companion.enqueue(this, corpo, envioId, totalMl);

            if (alimentos.length() > 0) {
                Toast.makeText(getApplicationContext(), getString(StringRes.alimentosEnviados), Toast.LENGTH_SHORT).show();
            }
            // The activity closes right after queueing; the actual upload is left to EnvioDaVoz.
            finish();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    private final void showDialog(String titulo, String mensagem, Consumer<AlertDialog.Builder> configurar) {
        // Once the activity is finishing or destroyed, no dialog is built.
        boolean activityMorreu = isFinishing() || isDestroyed();
        if (!activityMorreu) {
            // The previous dialog is dismissed so only one is ever on screen.
            if (dialog != null) {
                dialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme())
                    .setTitle(titulo)
                    .setMessage(mensagem)
                    .setOnCancelListener(di -> onDialogCancel(this, di));
            configurar.accept(builder);
            dialog = builder.show();
        }
    }

    private static final void onDialogCancel(VozActivity activity, DialogInterface dialog) {
        activity.finish();
    }

    private final int getDialogTheme() {
        // Keeps only the night bits of uiMode. For example, a dark system theme yields
        // UI_MODE_NIGHT_YES.
        int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean modoEscuro = uiMode == Configuration.UI_MODE_NIGHT_YES;
        // Tema decides from the app settings and the system night flag. The result picks the dark
        // or light alert theme.
        return Tema.padrao.ehTemaEscuro(AppComponents.INSTANCE.ajustes(this), modoEscuro) ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }

    // Relanca a excecao checada sem embrulha-la, como se fosse nao checada.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
