/*
 * Gathers the string resource ids used by the Walks widget, its cards and the Run notice. Callers
 * resolve them through `LocaleManager.text` or `LocaleManager.format`, so the app's chosen
 * language applies rather than only the system one.
 */
package com.pelmedor.health.run;

import com.pelmedor.health.R;

/** Ids das strings do widget do Walks. */
public final class StringRes {
    /**
     * Constants only; never instantiated.
     */
    private StringRes() {
    }

    public static final int ontem = R.string.walks_ontem;
    public static final int semanaHoje = R.string.walks_hoje;
    public static final int semanaDias = R.string.walks_dias;
    /**
     * Sport names, one per sport icon in `IconRes`. Keep the two lists in step when adding a
     * sport.
     */
    public static final int sportWalk = R.string.walks_caminhada;
    public static final int sportRun = R.string.walks_corrida;
    public static final int sportCycling = R.string.walks_ciclismo;
    public static final int sportHiking = R.string.walks_trilha;
    public static final int sportTrailRun = R.string.walks_trail_run;
    public static final int sportWheelchair = R.string.walks_cadeira_de_rodas;
    public static final int sportHandbike = R.string.walks_handbike;
    public static final int sportMountainBike = R.string.walks_mountain_bike;
    public static final int sportEBike = R.string.walks_bicicleta_eletrica;
    public static final int sportSkating = R.string.walks_patins;
    public static final int sportSkateboard = R.string.walks_skate;
    public static final int sportRowing = R.string.walks_remo;
    public static final int sportOpenWaterSwim = R.string.walks_natacao_aguas_abertas;
    /**
     * `GravadorDoRun.mostrarAviso` picks the notice title from `widgetAutoPaused`, `widgetPaused`
     * or `widgetRecording`. Auto-paused is checked first, because an automatic pause also has
     * status "pausado".
     */
    public static final int widgetAutoPaused = R.string.walks_pausa_automatica;
    public static final int widgetFinish = R.string.walks_terminar;
    public static final int widgetLastUse = R.string.walks_ultimo_uso;
    public static final int widgetPause = R.string.walks_pausar;
    public static final int widgetPaused = R.string.walks_pausado;
    public static final int widgetRecording = R.string.walks_gravando;
    public static final int widgetResume = R.string.walks_retomar;
    /**
     * A format string that takes the sport name; `FabricaDeCartoes` uses it as each card's content
     * description.
     */
    public static final int widgetSport = R.string.walks_iniciar_esporte;
    public static final int widgetStart = R.string.walks_iniciar;
    public static final int widgetSwitchSport = R.string.walks_trocar_esporte;
    /**
     * The hint line under each card, hidden when the card setting drops it.
     */
    public static final int cardHint = R.string.walks_toque_para_iniciar;
    /**
     * The name of the low-importance notification channel that the recorder creates on Android 8
     * and later.
     */
    public static final int runChannel = R.string.run_canal;
}
