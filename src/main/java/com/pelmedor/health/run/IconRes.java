/*
 * Holds the drawable ids for the Walks widget icons as named constants, so code can refer to icons
 * by meaning rather than by resource name.
 */
package com.pelmedor.health.run;

import com.pelmedor.health.R;

/** Ids dos ícones do widget do Walks: um por esporte, mais pausar e retomar. */
public final class IconRes {
    /**
     * Constants only; the private constructor keeps the class from being instantiated.
     */
    private IconRes() {
    }

    /**
     * There are thirteen sport icons, and each has a matching sport string in `StringRes` under
     * the same suffix.
     */
    public static final int icWalk = R.drawable.walks_caminhada;
    public static final int icRun = R.drawable.walks_corrida;
    public static final int icCycling = R.drawable.walks_ciclismo;
    public static final int icHiking = R.drawable.walks_trilha;
    public static final int icTrailRun = R.drawable.walks_trail_run;
    public static final int icWheelchair = R.drawable.walks_cadeira_de_rodas;
    public static final int icHandbike = R.drawable.walks_handbike;
    public static final int icMountainBike = R.drawable.walks_mountain_bike;
    public static final int icEBike = R.drawable.walks_bicicleta_eletrica;
    public static final int icSkating = R.drawable.walks_patins;
    public static final int icSkateboard = R.drawable.walks_skate;
    public static final int icRowing = R.drawable.walks_remo;
    public static final int icOpenWaterSwim = R.drawable.walks_natacao_aguas_abertas;
    /**
     * The two control icons sit outside the sport set and are swapped between pause and resume
     * states.
     */
    public static final int icPause = R.drawable.run_pausar;
    public static final int icPlay = R.drawable.run_retomar;
}
