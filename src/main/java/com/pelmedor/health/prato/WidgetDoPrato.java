/*
 * Builds the plate widget's RemoteViews in three layouts (small, tall and wide) from
 * ShipmentState's last shipment and sending flag. Every element is tinted through a ViewBinder
 * theme, and the root is wired to open CameraDoPratoActivity. onUpdate chooses the variant through
 * showsStatus(), which WidgetDoPratoBotao overrides. refreshAll redraws the instances of both
 * providers and then the combined WidgetDosTres, whose plate row comes from buildButtonViews.
 */
package com.pelmedor.health.prato;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import com.pelmedor.health.R;
import com.pelmedor.health.juntos.WidgetDosTres;
import com.pelmedor.health.voz.ConsultaDaVoz;

import bilingual.LocaleManager;

import java.time.ZoneId;
import java.util.Map;

import common.WidgetPalette;
import common.ViewBinder;

import extras.WidgetExtras;

// The plate widget: a tap opens the camera. WidgetDoPratoBotao is the same
// widget without the sending status; WidgetDosTres takes the wide layout,
// with the status, for its row.
public class WidgetDoPrato
        extends AppWidgetProvider {
    public static final Companion Companion = new Companion();
    /**
     * Set only by the constructor, to true for this class.
     */
    private final boolean showStatus;

    public WidgetDoPrato() {
        showStatus = true;
    }

    /**
     * onUpdate reads this method rather than the field, so an overriding subclass decides whether
     * the status is drawn.
     */
    protected boolean showsStatus() {
        return showStatus;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            manager.updateAppWidget(id, WidgetDoPrato.Companion.buildViews(context, showsStatus()));
        }
        // Each update also refreshes the voice query.
        ConsultaDaVoz.Companion.refresh(context);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * SentTimeLabel classifies timeMillis against the current time in the system zone. Plain
         * and Absolute labels carry ready text, while a Relative value is inserted into the
         * prato_enviada_ha string. Any label that is neither Plain nor Relative falls through to
         * the Absolute cast.
         */
        private String formatShipmentTime(Context context, long timeMillis) {
            long now = System.currentTimeMillis();
            ZoneId zone = ZoneId.systemDefault();
            SentTimeLabel.Label label = SentTimeLabel.INSTANCE.label(timeMillis, now, zone, LocaleManager.locale(context));
            if (label instanceof SentTimeLabel.Label.Plain) {
                return ((SentTimeLabel.Label.Plain) label).getText();
            }
            if (label instanceof SentTimeLabel.Label.Relative) {
                return LocaleManager.format(context, R.string.prato_enviada_ha,
                        ((SentTimeLabel.Label.Relative) label).getValue());
            }
            return ((SentTimeLabel.Label.Absolute) label).getText();
        }

        private RemoteViews buildLayout(Context context, ViewBinder theme, int layout, boolean showStatus) {
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);
            LocaleManager strings = LocaleManager.INSTANCE;
            // Without status, shipment stays null and sending stays false, so ShipmentState is
            // never read.
            ShipmentState.Shipment shipment = showStatus ? ShipmentState.INSTANCE.lastShipment(context) : null;
            boolean sending = showStatus && ShipmentState.INSTANCE.isSending(context);
            String time = shipment != null ? formatShipmentTime(context, shipment.getTimeMillis()) : null;
            // time and detail are both null exactly when there is no shipment.
            String detail = shipment != null
                    ? strings.format(context, R.string.prato_detalhe, shipment.getDetail())
                    : null;
            views.setTextViewText(R.id.prato_titulo, strings.text(context, R.string.prato_titulo));
            views.setTextViewText(R.id.prato_subtitulo, strings.text(context, R.string.prato_subtitulo));
            theme.tintBackground(views, R.id.prato_raiz, it -> it.getBackground());
            // Only the tall layout has a separate status block. The other layouts put the status
            // into a single text line.
            if (layout == R.layout.widget_prato_alto) {
                theme.tintImage(views, R.id.prato_icone, it -> it.getAccent());
                theme.tintText(views, R.id.prato_titulo, it -> it.getAccent());
                theme.tintBackground(views, R.id.prato_botao, it -> it.getAccent());
                theme.tintImage(views, R.id.prato_botao_icone, it -> it.getOnAccent());
                theme.tintText(views, R.id.prato_subtitulo, it -> it.getText());
                theme.tintBackground(views, R.id.prato_estado, it -> it.getSurface());
                // The status block is hidden only when nothing has been shipped and nothing is
                // sending.
                views.setViewVisibility(R.id.prato_estado_linha,
                        shipment == null && !sending ? View.GONE : View.VISIBLE);
                views.setTextViewText(R.id.prato_estado_titulo,
                        strings.text(context, sending ? R.string.prato_enviando : R.string.prato_ultima_foto));
                theme.tintText(views, R.id.prato_estado_titulo,
                        (WidgetPalette.Colors it) -> sending ? it.getAccent() : it.getTextMuted());
                // This is independent of sending. While a new photo is sending after an earlier
                // one, the title reads "sending" and the last photo's time still shows.
                views.setViewVisibility(R.id.prato_ultima_foto, shipment == null ? View.GONE : View.VISIBLE);
                // The time and detail are set only when a shipment exists, which is also when
                // their row is visible.
                if (time != null) {
                    views.setTextViewText(R.id.prato_hora, time);
                }
                if (detail != null) {
                    views.setTextViewText(R.id.prato_detalhe, detail);
                }
                theme.tintText(views, R.id.prato_hora, it -> it.getText());
                theme.tintText(views, R.id.prato_detalhe, it -> it.getTextMuted());
            } else {
                // Any layout other than tall is either wide or the small one.
                boolean wide = layout == R.layout.widget_prato_largo;
                if (wide) {
                    theme.tintBackground(views, R.id.prato_faixa, it -> it.getContainer());
                    theme.tintImage(views, R.id.prato_faixa_icone, it -> it.getAccent());
                    theme.tintBackground(views, R.id.prato_botao_largo, it -> it.getAccent());
                    theme.tintImage(views, R.id.prato_botao_largo_icone, it -> it.getOnAccent());
                    // In the wide layout the subtitle is tinted onAccent instead of the default
                    // text colour.
                    theme.tintText(views, R.id.prato_subtitulo, it -> it.getOnAccent());
                } else {
                    theme.tintBackground(views, R.id.prato_botao, it -> it.getAccent());
                    theme.tintImage(views, R.id.prato_botao_icone, it -> it.getOnAccent());
                }
                theme.tintText(views, R.id.prato_titulo, it -> it.getText());
                // The line is chosen in order: sending first, then a shipment time (the wide
                // layout adds the last-photo label, giving "<last photo> · time · detail"), then a
                // placeholder when there is no status. With status but no shipment, line stays
                // null and the view is hidden.
                String line = null;
                if (sending) {
                    line = strings.text(context, R.string.prato_enviando);
                } else if (time != null && wide) {
                    line = strings.text(context, R.string.prato_ultima_foto) + " \u00b7 " + time + " \u00b7 " + detail;
                } else if (time != null) {
                    line = time + " \u00b7 " + detail;
                } else if (!showStatus) {
                    line = strings.text(context, R.string.prato_sem_estado);
                }
                if (line == null) {
                    views.setViewVisibility(R.id.prato_linha, View.GONE);
                } else {
                    views.setViewVisibility(R.id.prato_linha, View.VISIBLE);
                    views.setTextViewText(R.id.prato_linha, line);
                }
                // The line uses the accent colour while sending and the muted colour otherwise.
                theme.tintText(views, R.id.prato_linha,
                        (WidgetPalette.Colors it) -> sending ? it.getAccent() : it.getTextMuted());
            }
            // The small layout has no footer.
            if (layout != R.layout.widget_prato) {
                // The footer is bound for the tall and wide layouts.
                WidgetExtras.INSTANCE.bind(context, views, R.id.prato_rodape, theme);
            }
            // The two variants get different accessibility descriptions.
            views.setContentDescription(R.id.prato_raiz,
                    strings.text(context, showStatus ? R.string.prato_descricao : R.string.prato_descricao_botao));
            // The whole root is the tap target that opens the camera.
            views.setOnClickPendingIntent(R.id.prato_raiz, cameraPendingIntent(context));
            return views;
        }

        public final RemoteViews buildViews(Context context, boolean showStatus) {
            ViewBinder theme = new ViewBinder(context);
            RemoteViews views = buildLayout(context, theme, R.layout.widget_prato, showStatus);
            // Before Android 12, only the small layout is returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return views;
            }
            // Android 12+: the launcher picks the layout that fits the widget size (dp).
            return new RemoteViews(Map.of(
                    new SizeF(100.0F, 40.0F), views,
                    new SizeF(100.0F, 150.0F), buildLayout(context, theme, R.layout.widget_prato_alto, showStatus),
                    new SizeF(230.0F, 40.0F), buildLayout(context, theme, R.layout.widget_prato_largo, showStatus)));
        }

        public final PendingIntent cameraPendingIntent(Context context) {
            // FLAG_ACTIVITY_CLEAR_TASK needs FLAG_ACTIVITY_NEW_TASK. Together they start the
            // camera activity in a fresh task instead of on top of an existing one.
            Intent intent = new Intent(context, CameraDoPratoActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // With a fixed request code and FLAG_UPDATE_CURRENT, every call returns the same
            // PendingIntent refreshed with this intent. FLAG_IMMUTABLE stops the sender from
            // altering it.
            return PendingIntent.getActivity(context, 4810, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        public final void refreshAll(Context context) {
            try {
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // Instances of this provider are drawn with status.
                int[] ids = manager.getAppWidgetIds(new ComponentName(context, WidgetDoPrato.class));
                for (int id : ids) {
                    manager.updateAppWidget(id, buildViews(context, true));
                }
                // Instances of WidgetDoPratoBotao are drawn without status.
                int[] buttonIds = manager.getAppWidgetIds(new ComponentName(context, WidgetDoPratoBotao.class));
                for (int id : buttonIds) {
                    manager.updateAppWidget(id, buildViews(context, false));
                }
                // redraw catches its own failures, and it runs last so the combined widget shows
                // the same state.
                WidgetDosTres.Companion.redraw(context);
            } catch (Exception e) {
                Log.w("VitaloPratoWidget", "Nao deu para redesenhar o widget", e);
            }
        }

        public final RemoteViews buildButtonViews(Context context) {
            // The WidgetDosTres row always uses the wide layout with status, and it gets its own
            // theme on each call.
            return buildLayout(context, new ViewBinder(context), R.layout.widget_prato_largo, true);
        }
    }
}
