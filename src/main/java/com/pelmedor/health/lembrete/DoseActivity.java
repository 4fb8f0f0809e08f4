package com.pelmedor.health.lembrete;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;

import kotlin.text.StringsKt;

/**
 * Porta pelmedor://dose — controla o lembrete da dose por link.
 * Sem UI, só agenda/cancela a notificação.
 *   pelmedor://dose?testar=1 — dispara a notificação agora
 *   pelmedor://dose?ligado=0 — desliga
 *   pelmedor://dose?dia=<dia>[&hora=<hora>] — agenda
 */
public final class DoseActivity extends ComponentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            Uri uri = intent != null ? intent.getData() : null;
            String dia = uri != null ? uri.getQueryParameter("dia") : null;
            if ("1".equals(uri != null ? uri.getQueryParameter("testar") : null)) {
                LembreteDeDose.DoseHelper.showNotification(this);
            } else if ("0".equals(uri != null ? uri.getQueryParameter("ligado") : null)) {
                LembreteDeDose.DoseHelper.disable(this);
            } else if (dia != null && !StringsKt.isBlank(dia)) {
                // "hora" is optional and is passed as null when missing.
                LembreteDeDose.DoseHelper
                        .schedule(
                                this,
                                dia,
                                uri != null ? uri.getQueryParameter("hora") : null);
            }
            // Sem dia e sem testar/ligado=0: nao faz nada.
        } catch (Exception e) {
            Log.w("PelmedorDose", "Falha ao tratar pelmedor://dose", e);
        }
        // Always closes, even when the link was ignored or handling failed.
        finish();
    }
}
