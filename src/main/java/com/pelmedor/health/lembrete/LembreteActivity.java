package com.pelmedor.health.lembrete;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.work.ExistingPeriodicWorkPolicy;

import kotlin.jvm.internal.Intrinsics;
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
            if (Intrinsics.areEqual(uri != null ? uri.getQueryParameter("testar") : null, "1")) {
                // Teste: mostra a notificação na hora.
                LembreteDeAgua.AguaHelper.showNotification(this);
            } else if (Intrinsics.areEqual(ligado, "1")) {
                // Scheduling needs ligado=1; a link with only "min" does nothing.
                LembreteDeAgua.AguaHelper
                        .schedule(this, min != null ? min : 90L, ExistingPeriodicWorkPolicy.REPLACE);
            } else if (Intrinsics.areEqual(ligado, "0")) {
                LembreteDeAgua.AguaHelper.disable(this);
            }
        } catch (Exception e) {
            Log.w("PelmedorLembrete", "Falha ao tratar pelmedor://lembrete", e);
        }
        // Always closes, even when the link was ignored or handling failed.
        finish();
    }
}
