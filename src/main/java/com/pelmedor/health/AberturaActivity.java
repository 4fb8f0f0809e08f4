package com.pelmedor.health;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

import com.pelmedor.health.agua.WidgetDeAgua;
import com.pelmedor.health.lembrete.LembreteDaDica;
import com.pelmedor.health.lembrete.LembreteDeAgua;
import com.pelmedor.health.lembrete.LembreteDeDose;
import com.pelmedor.health.sync.HealthSyncWorker;
import com.pelmedor.health.update.AppUpdater;

import bilingual.LocaleManager;

import app.launcher.LauncherIconSwitcher;

/**
 * Abertura do Pelmedor Health: acrescenta à URL de lançamento a versão do
 * apk e os parâmetros nativos e, ao criar, reagenda a sincronização e os
 * lembretes.
 */
public class AberturaActivity extends LauncherActivity {

    /**
     * Each parameter group is in its own try, so a failure in one still leaves the other on the
     * URL.
     */
    @Override
    protected Uri getLaunchingUrl() {
        // Starts from the base launch URL and only appends query parameters to it.
        Uri uri = super.getLaunchingUrl();
        try {
            // If the package lookup throws, the URL goes out without "apk" and launch still
            // continues.
            long apk = getPackageManager()
                    .getPackageInfo(getPackageName(), 0)
                    .getLongVersionCode();
            uri = uri.buildUpon()
                    .appendQueryParameter("apk", String.valueOf(apk))
                    .build();
        } catch (Exception ignored) {
        }
        // Ícone e cor atuais, recursos nativos disponíveis e idiomas.
        try {
            // The builder is only applied at build(), so these parameters are added all together
            // or not at all; a failure leaves just the base URL and "apk".
            uri = uri.buildUpon()
                    .appendQueryParameter("icone", LauncherIconSwitcher.INSTANCE.currentColor(this))
                    .appendQueryParameter("cor_nativa", LauncherIconSwitcher.INSTANCE.savedColor(this))
                    .appendQueryParameter("dose", "1")
                    .appendQueryParameter("dica", "1")
                    .appendQueryParameter("run", "1")
                    .appendQueryParameter("precisao", "1")
                    .appendQueryParameter("parear", "1")
                    .appendQueryParameter("relogio", "1")
                    .appendQueryParameter("idioma_nativo", LocaleManager.language(this))
                    .appendQueryParameter("idioma_sistema", LocaleManager.systemLanguage())
                    .appendQueryParameter("esquema", "pelmedor")
                    .build();
        } catch (Exception ignored) {
        }
        return uri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has its own try, so a failed sync schedule does not stop the reminders below.
        try { HealthSyncWorker.Companion.schedule(this); } catch (Exception ignored) { }
        // With a water widget placed, redraws it and re-arms its sync and the water reminder.
        try { WidgetDeAgua.Companion.refreshIfNeeded(this); } catch (Exception ignored) { }

        // Reagenda os lembretes; uma falha interrompe os seguintes.
        try {
            LembreteDeAgua.AguaHelper.reschedule(this);
            LembreteDeDose.DoseHelper.rescheduleIfChanged(this);
            LembreteDaDica.DicaHelper.reschedule(this);
        } catch (Exception ignored) { }

        // Atualização nativa, quando habilitada.
        if (AppUpdater.INSTANCE.isEnabled()) {
            // Errors are swallowed so an update check can never block the launch.
            try { AppUpdater.INSTANCE.checkForUpdates(this); } catch (Exception ignored) { }
        }
        // Deixa o sistema escolher a orientação.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
