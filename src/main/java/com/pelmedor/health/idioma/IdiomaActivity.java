package com.pelmedor.health.idioma;

import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;

import bilingual.LocaleManager;

/**
 * Porta pelmedor://idioma?valor=<idioma> — troca o idioma do app por link.
 * Sem UI: troca o idioma e fecha.
 */
public final class IdiomaActivity extends ComponentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A link without data passes null, and the raw "valor" goes through unchanged.
            LocaleManager.setLocale(
                    this, getIntent() != null && getIntent().getData() != null
                            ? getIntent().getData().getQueryParameter("valor")
                            : null);
        } catch (Exception e) {
            Log.w("PelmedorIdioma", "Falha ao tratar pelmedor://idioma", e);
        }
        // Always closes, whether or not the language change succeeded.
        finish();
    }
}
