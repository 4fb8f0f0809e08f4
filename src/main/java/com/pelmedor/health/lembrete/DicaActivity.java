package com.pelmedor.health.lembrete;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.work.ExistingPeriodicWorkPolicy;

import kotlin.text.StringsKt;

/**
 * Porta pelmedor://dica — controla o lembrete diário da dica por link.
 * Sem UI, só agenda/cancela a notificação.
 *   pelmedor://dica?testar=1 — dispara a notificação da dica agora
 *   pelmedor://dica?ligado=0 — desliga
 *   pelmedor://dica?hora=<hora>[&ate=<hora>][&idioma=<idioma>] — agenda
 */
public final class DicaActivity extends ComponentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            Uri uri = intent != null ? intent.getData() : null;
            String hora = uri != null ? uri.getQueryParameter("hora") : null;
            if ("1".equals(uri != null ? uri.getQueryParameter("testar") : null)) {
                LembreteDaDica.DicaHelper.showNotification(this);
            } else if ("0".equals(uri != null ? uri.getQueryParameter("ligado") : null)) {
                LembreteDaDica.DicaHelper.disable(this);
            } else if (hora != null && !StringsKt.isBlank(hora)) {
                // A missing "ate" or "idioma" is passed as null; the policy is always REPLACE.
                LembreteDaDica.DicaHelper
                        .schedule(
                                this,
                                hora,
                                uri != null ? uri.getQueryParameter("ate") : null,
                                uri != null ? uri.getQueryParameter("idioma") : null,
                                ExistingPeriodicWorkPolicy.REPLACE);
            }
            // Sem hora e sem testar/ligado=0: nao faz nada.
        } catch (Exception e) {
            Log.w("PelmedorDica", "Falha ao tratar pelmedor://dica", e);
        }
        // Always closes, even when the link was ignored or handling failed.
        finish();
    }
}
