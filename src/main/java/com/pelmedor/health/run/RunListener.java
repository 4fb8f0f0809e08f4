package com.pelmedor.health.run;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lê o estado da gravação que o {@link GravadorDoRun} mantém nas preferências
 * "pelmedor_run"; o widget e o próprio serviço leem por aqui.
 */
public final class RunListener {
    private final SharedPreferences prefs;

    public RunListener(Context context) {
        this.prefs = context.getSharedPreferences("pelmedor_run", Context.MODE_PRIVATE);
    }

    /** "gravando", "pausado" ou null sem gravação. */
    public final String status() {
        return prefs.getString("status", null);
    }

    public final String sportType() {
        return prefs.getString("tipo", null);
    }

    /** Metros percorridos. */
    public final double distance() {
        return prefs.getFloat("distancia", 0f);
    }

    /** Pausado por estar parado (retoma sozinho ao andar de novo). */
    public final boolean isAutoPaused() {
        return prefs.getBoolean("auto", false);
    }

    public final String envio() {
        return prefs.getString("envio", null);
    }

    public final String chave() {
        return prefs.getString("chave", "");
    }

    public final String usuario() {
        return prefs.getString("usuario", null);
    }

    /** Início da atividade (epoch ms). */
    public final long startedAt() {
        return prefs.getLong("inicio", 0L);
    }

    /** Tempo gravado até o trecho atual (ms). */
    public final long accumulatedMillis() {
        return prefs.getLong("acumulado_ms", 0L);
    }

    /** Quando começou o trecho que está gravando (epoch ms). */
    public final long segmentStart() {
        return prefs.getLong("trecho_desde", 0L);
    }

    /** A última mudança do estado (epoch ms). */
    public final long updatedAt() {
        return prefs.getLong("atualizado_em", 0L);
    }
}
