package com.pelmedor.health.lembrete;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.work.ExistingPeriodicWorkPolicy;

import kotlin.text.StringsKt;

/**
 * Porta pelmedor://lembrete — liga/ajusta o lembrete de água por link.
 * Activity sem UI que trata o link e fecha.
 *   pelmedor://lembrete?testar=1 — dispara a notificação agora
 *   pelmedor://lembrete?ligado=1[&min=<minutos>] — liga (padrão 90 min)
 *   pelmedor://lembrete?ligado=0 — desliga
 */
public final class LembreteActivity extends ComponentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            Uri uri = intent != null ? intent.getData() : null;
            String ligado = uri != null ? uri.getQueryParameter("ligado") : null;
            String minStr = uri != null ? uri.getQueryParameter("min") : null;
            // A non-numeric min such as "abc" becomes null and falls back to 90 minutes.
            Long min = minStr != null ? StringsKt.toLongOrNull(minStr) : null;
            // testar=1 wins over ligado, so both together only fire the notification.
            if ("1".equals(uri != null ? uri.getQueryParameter("testar") : null)) {
                // Teste: mostra a notificação na hora.
                LembreteDeAgua.AguaHelper.showNotification(this);
            } else if ("1".equals(ligado)) {
                // Scheduling needs ligado=1; a link with only "min" does nothing.
                LembreteDeAgua.AguaHelper
                        .schedule(this, min != null ? min : 90L, ExistingPeriodicWorkPolicy.REPLACE);
            } else if ("0".equals(ligado)) {
                LembreteDeAgua.AguaHelper.disable(this);
            }
        } catch (Exception e) {
            Log.w("PelmedorLembrete", "Falha ao tratar pelmedor://lembrete", e);
        }
        // Always closes, even when the link was ignored or handling failed.
        finish();
    }
}
