/*
 * Keeps the local voice-logging flag in step with the backend. Companion.refresh asks RetryPolicy
 * whether a check is due and, if so, enqueues a single network-bound worker under the name
 * "voz_consulta". doWork fetches /device/voz. A successful reply stores the check time and copies
 * the server flag. A 404 or 401 also stores the time and turns the flag off. Any other failure
 * leaves both the timestamp and the flag as they were. The worker always reports success, so
 * WorkManager never retries it on its own.
 */
package com.pelmedor.health.voz;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.CoroutineWorker;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import session.AuthStore;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

import preferencias.AtualizadorDaVoz;
import preferencias.PreferenciasDaVoz;

/**
 * Consulta em segundo plano se o Registro por Voz está ligado no backend e atualiza a preferência
 * local conforme o retorno (404 ou 401 desligam; outras falhas não mudam nada).
 */
public final class ConsultaDaVoz extends CoroutineWorker {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final void refresh(Context context) {
            PreferenciasDaVoz prefs = new PreferenciasDaVoz(context);
            RetryPolicy politica = RetryPolicy.padrao;
            long ultima = prefs.obterUltimaConsulta();
            long agora = System.currentTimeMillis();
            boolean logado = new AuthStore(context).isLoggedIn();
            // The policy decides from the last check time, the current time and the login state.
            if (!politica.deveAgendar(ultima, agora, logado)) return;
            OneTimeWorkRequest trabalho = new OneTimeWorkRequest.Builder(ConsultaDaVoz.class)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build();
            // KEEP leaves an already queued or running check in place instead of starting a second
            // one.
            WorkManager.getInstance(context).enqueueUniqueWork("voz_consulta", ExistingWorkPolicy.KEEP, trabalho);
        }
    }

    public ConsultaDaVoz(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Object doWork(Continuation<? super ListenableWorker.Result> continuacao) {
        Context context = getApplicationContext();

        PreferenciasDaVoz prefs = new PreferenciasDaVoz(context);
        ApiClient.ApiResponse resposta = ApiClient.padrao.requisitar(context, "GET", "/device/voz", null);

        if (resposta.sucesso()) {
            prefs.salvarUltimaConsulta(System.currentTimeMillis());
            JSONObject corpo = resposta.corpo();
            // A missing body, or a missing "ligado" field, counts as off.
            boolean ligadoNoServidor = corpo != null && corpo.optBoolean("ligado", false);
            // The flag is written, and AtualizadorDaVoz called, only when the value actually
            // changes.
            if (ligadoNoServidor != prefs.estaLigado()) {
                prefs.definirLigado(ligadoNoServidor);
                AtualizadorDaVoz.atualizar(context);
            }
        } else if (resposta.codigo() == 404 || resposta.codigo() == 401) {
            // This timestamp is saved so that a refused or absent feature counts as a completed
            // check.
            prefs.salvarUltimaConsulta(System.currentTimeMillis());
            if (prefs.estaLigado()) {
                prefs.definirLigado(false);
                AtualizadorDaVoz.atualizar(context);
            }
        }
        // Success is reported even when the request failed, so a later refresh is what schedules
        // another attempt.
        return ListenableWorker.Result.success();
    }
}
