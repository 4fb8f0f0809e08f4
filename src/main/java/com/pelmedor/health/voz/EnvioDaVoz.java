package com.pelmedor.health.voz;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.CoroutineWorker;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import bilingual.LocaleManager;

import com.pelmedor.health.R;
import com.pelmedor.health.agua.EnvioDeAgua;
import com.pelmedor.health.agua.WaterNotifier;
import com.pelmedor.health.agua.WidgetDeAgua;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.Continuation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import preferencias.AtualizadorDaVoz;
import preferencias.PreferenciasDaVoz;

import session.AuthStore;

/**
 * Envia ao backend o registro confirmado na {@link VozActivity} (uma vez por envio_id) e acerta o
 * total de água: a água do registro, mostrada desde a confirmação como pendente, sai da lista de
 * pendentes quando o envio termina, e o total passa a vir do servidor.
 */
public final class EnvioDaVoz extends CoroutineWorker {

    private static final String CORPO = "corpo";
    private static final String ENVIO = "envio";
    private static final String ML = "ml";

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /** Queues the POST of [corpo] once per [envioId]; [totalMl] is the water already shown. */
        public final void enqueue(Context context, JSONObject corpo, String envioId, int totalMl) {
            Data input = new Data.Builder()
                    .putString(CORPO, corpo.toString())
                    .putString(ENVIO, envioId)
                    .putInt(ML, totalMl)
                    .build();
            OneTimeWorkRequest trabalho = new OneTimeWorkRequest.Builder(EnvioDaVoz.class)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15L, TimeUnit.SECONDS)
                    .setInputData(input)
                    .build();
            // KEEP: a second enqueue of the same record while it is pending or running is dropped.
            WorkManager.getInstance(context).enqueueUniqueWork("voz_envio_" + envioId, ExistingWorkPolicy.KEEP, trabalho);
        }
    }

    public EnvioDaVoz(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Object doWork(Continuation<? super ListenableWorker.Result> continuacao) {
        Context context = getApplicationContext();
        String envioId = getInputData().getString(ENVIO);
        int ml = getInputData().getInt(ML, 0);
        JSONObject corpo;
        try {
            corpo = new JSONObject(Objects.requireNonNull(getInputData().getString(CORPO)));
        } catch (JSONException | NullPointerException e) {
            return ListenableWorker.Result.failure();
        }
        WaterNotifier notifier = new WaterNotifier(context);
        if (ml > 0) {
            if (notifier.beginSend(envioId)) {
                WidgetDeAgua.Companion.updateAllWidgets(context);
            } else {
                // Undone on the widget before the send began: the drinks are dropped, and the
                // record goes on only for its foods.
                JSONArray alimentos = corpo.optJSONArray("alimentos");
                if (alimentos == null || alimentos.length() == 0) return ListenableWorker.Result.success();
                try {
                    corpo.put("bebidas", new JSONArray());
                } catch (JSONException e) {
                    return ListenableWorker.Result.failure();
                }
            }
        }

        ApiClient.ApiResponse resposta = ApiClient.padrao.requisitar(context, "POST", "/device/voz", corpo);
        if (resposta.sucesso()) {
            notifier.setPending(null);
            notifier.setError(null);
            // The server now counts the record's water; its total replaces the pending amount.
            EnvioDeAgua.Companion.scheduleRead(context);
        } else if (RetryPolicy.padrao.deveRetentar(resposta.codigo(), getRunAttemptCount() + 1)) {
            return ListenableWorker.Result.retry();
        } else if (resposta.codigo() == 401) {
            // The token was refused: the widgets rest until a new pairing, as after a water send.
            notifier.setPending(new AuthStore(context).getToken());
        } else {
            JSONObject erro = resposta.corpo();
            if (resposta.codigo() == 404 && erro != null && "registro_por_voz_desligado".equals(erro.optString("codigo"))) {
                new PreferenciasDaVoz(context).definirLigado(false);
                AtualizadorDaVoz.atualizar(context);
            }
            String mensagem = resposta.erro();
            notifier.setError(mensagem != null ? mensagem : LocaleManager.format(context, R.string.voz_envio_falhou, ml));
        }
        if (ml > 0) notifier.promoteToResult(envioId, ml);
        WidgetDeAgua.Companion.updateAllWidgets(context);
        return ListenableWorker.Result.success();
    }
}
