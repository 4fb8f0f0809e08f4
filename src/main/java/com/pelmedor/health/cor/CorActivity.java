package com.pelmedor.health.cor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.launcher.LauncherIconSwitcher;

/**
 * Porta pelmedor://cor?valor=<id> — troca a cor do app por link. Sem UI —
 * troca a cor (e, salvo icone=0, também o ícone do launcher) e fecha.
 */
public final class CorActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            Uri uri = intent != null ? intent.getData() : null;
            // A missing link or "valor" reaches normalize as null; a null result means there
            // is nothing to apply.
            String idCor = LauncherIconSwitcher.INSTANCE
                    .normalize(uri != null ? uri.getQueryParameter("valor") : null);
            if (idCor == null) {
                // Valor ausente ou inválido — nada a trocar.
                Log.w("PelmedorCor", "pelmedor://cor sem valor valido — ignorado.");
            } else {
                // The colour is applied before the icon, so if this throws the icon stays
                // unchanged.
                LauncherIconSwitcher.INSTANCE.saveColor(this, idCor);
                // icone=0: troca só as cores; o ícone do launcher não muda.
                boolean somenteCores = "0".equals(uri != null ? uri.getQueryParameter("icone") : null);
                // Any "icone" other than exactly "0", including a missing one, also changes the
                // icon.
                if (!somenteCores) {
                    LauncherIconSwitcher.INSTANCE.switchColor(this, idCor);
                }
            }
        } catch (Exception e) {
            Log.w("PelmedorCor", "Falha ao tratar pelmedor://cor", e);
        }
        // Runs even after a failure, so this screen never stays open.
        finish();
        // Zero animations close the screen without a visible flash.
        overridePendingTransition(0, 0);
    }
}
