package com.pelmedor.health.run;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import preferencias.RunPrefs;

/**
 * Activity invisível que o widget do Walks abre com o esporte em {@code tipo}: abre o Walks no
 * app para iniciar esse esporte (é o app que cria o envio e chama {@code pelmedor://run}) e fecha.
 */
public final class IniciarPeloWidgetActivity extends Activity {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /** O programa guardado, ou null sem programa. */
        public final WidgetPlan.CachedSchedule cachedSchedule(RunPrefs prefs) {
            String programa = prefs.schedule();
            if (programa == null) {
                return null;
            }
            List<String> esportes = new ArrayList<>();
            for (String esporte : programa.split(",")) {
                if (!esporte.trim().isEmpty()) {
                    esportes.add(esporte.trim());
                }
            }
            return esportes.isEmpty() ? null : new WidgetPlan.CachedSchedule(esportes);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tipo = getIntent().getStringExtra("tipo");
        if (tipo == null || !WidgetDoWalks.getSports().containsKey(tipo)) {
            tipo = WidgetDoWalks.helper.getLastSport(this);
        }
        try {
            startActivity(WidgetDoWalks.helper.buildOpenIntent(this, "walks-iniciar?tipo=" + tipo));
        } catch (RuntimeException e) {
            Log.w("WalksWidget", "Nao deu para abrir o Walks", e);
        }
        finish();
        overridePendingTransition(0, 0);
    }
}
