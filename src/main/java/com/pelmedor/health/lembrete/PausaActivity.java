/*
 * Reads query parameters from the launching intent's data URI, hands them to LembreteDaPausa and
 * then closes without showing anything.
 */
package com.pelmedor.health.lembrete;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;

import kotlin.text.StringsKt;

// Handles the pause reminder links: testar=1 shows the reminder, ligado=0
// turns it off and hora=... schedules it. The activity closes right away.
public final class PausaActivity extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            Uri data = intent != null ? intent.getData() : null;
            String hora = data != null ? data.getQueryParameter("hora") : null;
            // Parameters are checked in order, so testar beats ligado and ligado beats hora. For
            // example, ?testar=1&ligado=0 only shows the reminder.
            if ("1".equals(data != null ? data.getQueryParameter("testar") : null)) {
                LembreteDaPausa.Companion.showReminder(this);
            } else if ("0".equals(data != null ? data.getQueryParameter("ligado") : null)) {
                LembreteDaPausa.Companion.cancelReminder(this);
            } else if (hora != null && !StringsKt.isBlank(hora)) {
                LembreteDaPausa.Companion.schedule(
                        this, hora, data.getQueryParameter("idioma"));
            }
        } catch (Exception e) {
            Log.w("VitaloPausa", "Falha ao tratar vitalo://pausa", e);
        }
        // It runs even after an exception, so the activity never stays open.
        finish();
    }
}
