package com.pelmedor.health.run;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import bilingual.LocaleManager;

import kotlin.text.Regex;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Serviço em primeiro plano do Modo Run: segue a localização enquanto grava, soma a distância,
 * pausa (também sozinho, parado) e retoma, guarda o estado que {@link RunListener} lê, mostra o
 * aviso fixo e redesenha o widget. Ao terminar, a atividade vai ao servidor pelo
 * {@link EnvioDoRun} com o envio, a chave e o usuário que o app passou; descartar apaga tudo.
 */
public final class GravadorDoRun extends Service implements LocationListener {

    public static final Companion Companion = new Companion();

    private static final String TAG = "PelmedorRun";
    private static final String CANAL = "pelmedor_run";
    private static final int AVISO = 4840;
    /** Leituras com erro acima disso não entram na distância. */
    private static final float PRECISAO_MAX_M = 50f;
    /** Passo mínimo entre dois pontos; menos que isso é o GPS oscilando parado. */
    private static final float PASSO_MIN_M = 5f;
    /** Parado por esse tempo, pausa sozinho. */
    private static final long AUTO_PAUSA_MS = 60_000L;
    /** Uma gravação sem mudança por mais que isso é tida como largada (o serviço morreu). */
    private static final long ABANDONO_MS = 24L * 60 * 60 * 1000;

    private static final Regex ID = new Regex("[A-Za-z0-9_-]{8,64}");

    public static final class Companion {
        private Companion() {
        }

        /** Ids de envio aceitos: 8 a 64 letras, dígitos, "_" ou "-". */
        public final Regex idPattern() {
            return ID;
        }

        public final void startRunService(Context context, Intent intent) {
            ContextCompat.startForegroundService(context, intent.setClass(context, GravadorDoRun.class));
        }

        /** Há gravação (gravando ou pausada) mudada há menos de um dia. */
        public final boolean isActive(RunListener state, long agora) {
            String status = state.status();
            return ("gravando".equals(status) || "pausado".equals(status))
                    && agora - state.updatedAt() < ABANDONO_MS;
        }

        /** Tempo gravado: o dos trechos fechados mais o do trecho aberto, se gravando. */
        public final long elapsedMillis(RunListener state, long agora) {
            long aberto = "gravando".equals(state.status()) ? Math.max(0L, agora - state.segmentStart()) : 0L;
            return state.accumulatedMillis() + aberto;
        }
    }

    /** O último ponto que contou e quando houve movimento (relógio desde o boot); só em memória. */
    private Location ancora;
    private long ultimoMovimento;
    private boolean seguindo;

    private SharedPreferences estado() {
        return getSharedPreferences("pelmedor_run", Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: the notice goes up first, whatever the command.
        mostrarAviso();
        String acao = intent == null ? null : intent.getAction();
        RunListener state = new RunListener(this);
        boolean ativo = Companion.isActive(state, System.currentTimeMillis());
        if (intent != null && intent.getBooleanExtra("do_widget", false)) {
            Log.i(TAG, "Comando do widget: " + acao);
        }
        if ("com.pelmedor.health.run.INICIAR".equals(acao)) {
            String envio = intent.getStringExtra("envio");
            if (ativo && envio != null && !envio.equals(state.envio())) {
                // Another run was still open: it is sent, not lost.
                terminar(state);
            }
            if (ativo && envio != null && envio.equals(state.envio())) {
                retomar(intent);
            } else {
                iniciar(intent, intent.getStringExtra("chave"));
            }
        } else if ("com.pelmedor.health.run.RETOMAR".equals(acao)) {
            String envio = intent.getStringExtra("envio");
            if (envio != null && !(ativo && envio.equals(state.envio()))) {
                // The app hands over a run this service does not hold: take it as it stands.
                if (ativo) {
                    terminar(state);
                }
                String chave = intent.getStringExtra("chave");
                iniciar(intent, chave == null || chave.isEmpty() ? state.chave() : chave);
            } else if (ativo) {
                retomar(intent);
            }
        } else if ("com.pelmedor.health.run.PAUSAR".equals(acao)) {
            if (ativo) {
                pausar(false);
            }
        } else if ("com.pelmedor.health.run.TERMINAR".equals(acao)) {
            if (ativo) {
                terminar(state);
            }
        } else if ("com.pelmedor.health.run.DESCARTAR".equals(acao)) {
            estado().edit().clear().apply();
        } else if (acao == null && ativo) {
            // Restarted by the system after being killed: follow again.
            Log.i(TAG, "Gravacao retomada apos o servico reiniciar.");
        }
        if (Companion.isActive(new RunListener(this), System.currentTimeMillis())) {
            seguir();
            mostrarAviso();
            WidgetDoWalks.helper.refreshDistanceWidgets(this);
            return START_STICKY;
        }
        parar();
        WidgetDoWalks.helper.refreshAllWidgets(this);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void iniciar(Intent intent, String chave) {
        long agora = System.currentTimeMillis();
        String tipo = intent.getStringExtra("tipo");
        estado().edit().clear()
                .putString("status", "gravando")
                .putString("tipo", tipo == null ? "caminhada" : tipo)
                .putString("envio", intent.getStringExtra("envio"))
                .putString("chave", chave == null ? "" : chave)
                .putString("usuario", intent.getStringExtra("usuario"))
                .putLong("inicio", intent.getLongExtra("inicio", agora))
                // seg: seconds the app already recorded; acumulado: metres it already covered.
                .putLong("acumulado_ms", intent.getIntExtra("seg", 0) * 1000L)
                .putFloat("distancia", (float) intent.getLongExtra("acumulado", 0L))
                .putLong("trecho_desde", agora)
                .putLong("atualizado_em", agora)
                .commit();
        ancora = null;
        ultimoMovimento = SystemClock.elapsedRealtime();
        WidgetDoWalks.helper.recordSportUse(this, tipo);
    }

    private void retomar(Intent intent) {
        RunListener state = new RunListener(this);
        long agora = System.currentTimeMillis();
        SharedPreferences.Editor e = estado().edit();
        String chave = intent.getStringExtra("chave");
        if (chave != null && chave.length() >= 20) {
            e.putString("chave", chave);
        }
        if (!"gravando".equals(state.status())) {
            e.putString("status", "gravando").putLong("trecho_desde", agora);
        }
        e.putBoolean("auto", false).putLong("atualizado_em", agora).commit();
        // The distance picks up from wherever the next reading is.
        ancora = null;
        ultimoMovimento = SystemClock.elapsedRealtime();
    }

    private void pausar(boolean auto) {
        RunListener state = new RunListener(this);
        long agora = System.currentTimeMillis();
        SharedPreferences.Editor e = estado().edit();
        if ("gravando".equals(state.status())) {
            e.putLong("acumulado_ms", Companion.elapsedMillis(state, agora)).putString("status", "pausado");
        }
        e.putBoolean("auto", auto).putLong("atualizado_em", agora).commit();
    }

    /** Fecha a gravação e a põe na fila de envio ao servidor. */
    private void terminar(RunListener state) {
        long agora = System.currentTimeMillis();
        try {
            JSONObject atividade = new JSONObject()
                    .put("envio_id", state.envio())
                    .put("tipo", state.sportType())
                    .put("inicio", state.startedAt())
                    .put("fim", agora)
                    .put("duracao_seg", Companion.elapsedMillis(state, agora) / 1000L)
                    .put("distancia_m", Math.round(state.distance()))
                    .put("origem", "celular");
            EnvioDoRun.enqueue(this, state.envio(), state.usuario(), state.chave(), atividade);
        } catch (JSONException e) {
            Log.w(TAG, "Atividade do Run nao foi montada", e);
        }
        estado().edit().clear().commit();
    }

    @Override
    public void onLocationChanged(Location ponto) {
        RunListener state = new RunListener(this);
        long agora = System.currentTimeMillis();
        if (!Companion.isActive(state, agora)) {
            return;
        }
        if (ponto.hasAccuracy() && ponto.getAccuracy() > PRECISAO_MAX_M) {
            return;
        }
        boolean gravando = "gravando".equals(state.status());
        if (ancora == null) {
            ancora = ponto;
            ultimoMovimento = SystemClock.elapsedRealtime();
            return;
        }
        float passo = ancora.distanceTo(ponto);
        if (passo < PASSO_MIN_M) {
            if (gravando && SystemClock.elapsedRealtime() - ultimoMovimento >= AUTO_PAUSA_MS) {
                pausar(true);
                atualizar();
            }
            return;
        }
        if (gravando) {
            estado().edit().putFloat("distancia", (float) (state.distance() + passo))
                    .putLong("atualizado_em", agora).commit();
        } else if (state.isAutoPaused()) {
            // Moving again after an automatic pause: recording resumes, this step included.
            retomar(new Intent());
            estado().edit().putFloat("distancia", (float) (state.distance() + passo)).commit();
        }
        ancora = ponto;
        ultimoMovimento = SystemClock.elapsedRealtime();
        atualizar();
    }

    private void atualizar() {
        mostrarAviso();
        WidgetDoWalks.helper.refreshDistanceWidgets(this);
    }

    private void seguir() {
        if (seguindo) {
            return;
        }
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0f, this, Looper.getMainLooper());
            seguindo = true;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Sem localizacao para o Run", e);
        }
    }

    private void parar() {
        if (seguindo) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
            seguindo = false;
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    }

    @Override
    public void onDestroy() {
        if (seguindo) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
            seguindo = false;
        }
        super.onDestroy();
    }

    private void mostrarAviso() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CANAL, LocaleManager.text(this, StringRes.runChannel), NotificationManager.IMPORTANCE_LOW));
        }
        RunListener state = new RunListener(this);
        boolean pausado = "pausado".equals(state.status());
        String situacao = LocaleManager.text(this, pausado && state.isAutoPaused() ? StringRes.widgetAutoPaused : pausado ? StringRes.widgetPaused : StringRes.widgetRecording);
        String tipo = state.sportType();
        kotlin.Pair<String, Integer> esporte = WidgetDoWalks.helper.resolveSportIcon(this, tipo == null ? "caminhada" : tipo);
        PendingIntent abrir = PendingIntent.getActivity(this, 4844, WidgetDoWalks.helper.buildOpenIntent(this, "walks-trocar"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification aviso = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(esporte.getSecond())
                .setContentTitle(situacao + " · " + esporte.getFirst())
                .setContentText(DistanceFormat.INSTANCE.format(state.distance(), LocaleManager.locale(this)))
                .setContentIntent(abrir)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
        try {
            ServiceCompat.startForeground(this, AVISO, aviso, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
        } catch (RuntimeException e) {
            // Android 14 refuses a location service without the permission.
            Log.w(TAG, "Aviso do Run nao subiu", e);
        }
    }
}
