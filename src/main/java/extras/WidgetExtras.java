/*
 * Rebuilds the voice strip inside the given container on every bind. The container is shown only
 * when AuthStore reports a login and PreferenciasDaVoz reports the feature on. It is filled with a
 * new widget_extras layout whose button is tinted through the caller's ViewBinder and opens
 * VozActivity.
 */
package extras;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import bilingual.LocaleManager;

import com.pelmedor.health.R;
import com.pelmedor.health.voz.VozActivity;

import common.ViewBinder;
import common.WidgetPalette;

import preferencias.PreferenciasDaVoz;

import session.AuthStore;

/**
 * A faixa extra dos widgets: o botão do Registro por Voz, quando ele está ligado no servidor e o
 * aparelho está pareado.
 */
public final class WidgetExtras {
    public static final WidgetExtras INSTANCE = new WidgetExtras();

    private WidgetExtras() {
    }

    public void bind(Context context, RemoteViews views, int containerId, ViewBinder binder) {
        // Emptying comes first, so repeated binds never stack a second strip, and a strip left by
        // an earlier bind goes away once the voice flag turns off.
        views.removeAllViews(containerId);
        boolean voice = new AuthStore(context).isLoggedIn() && new PreferenciasDaVoz(context).estaLigado();
        views.setViewVisibility(containerId, voice ? View.VISIBLE : View.GONE);
        if (!voice) return;
        RemoteViews extras = new RemoteViews(context.getPackageName(), R.layout.widget_extras);
        extras.setTextViewText(R.id.widget_voz, LocaleManager.text(context, R.string.voz_widget_botao));
        binder.tintBackground(extras, R.id.widget_voz, WidgetPalette.Colors::getSurfaceVariant);
        binder.tintText(extras, R.id.widget_voz, WidgetPalette.Colors::getText);
        Intent intent = new Intent(context, VozActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With the fixed request code 4890 and FLAG_UPDATE_CURRENT, every widget shares one
        // PendingIntent for the voice screen.
        extras.setOnClickPendingIntent(R.id.widget_voz, PendingIntent.getActivity(context, 4890, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        views.addView(containerId, extras);
    }
}
