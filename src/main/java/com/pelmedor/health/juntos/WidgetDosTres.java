/*
 * Builds a combined home-screen widget whose layout has three slots, and fills them with views
 * from the plate, walks and water widgets' own builders. Both onUpdate and redraw go through
 * buildViews, so each row shows what its own widget would draw at that moment. Other widgets call
 * redraw after their state changes, as WidgetDoPrato.refreshAll does. The provider also keeps
 * background work running: enabling or updating schedules the periodic water sending job, and
 * disabling cancels it.
 */
package com.pelmedor.health.juntos;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelmedor.health.R;
import com.pelmedor.health.agua.EnvioDeAgua;
import com.pelmedor.health.agua.WidgetDeAgua;
import com.pelmedor.health.lembrete.LembreteDeAgua;
import com.pelmedor.health.prato.WidgetDoPrato;
import com.pelmedor.health.run.WidgetDoWalks;
import com.pelmedor.health.voz.ConsultaDaVoz;

import kotlin.jvm.functions.Function0;

// One widget, three rows: plate, walks and water. Each row is built by its own
// widget. A row whose builder throws is left empty; the others still draw.
public final class WidgetDosTres extends AppWidgetProvider {
    /**
     * Static singleton holding the shared builders, so other widgets can redraw this one without a
     * provider instance.
     */
    public static final Companion Companion = new Companion();

    @Override
    public void onEnabled(Context context) {
        // The first placed instance starts the periodic water sending job that the water row
        // relies on.
        EnvioDeAgua.Companion.schedulePeriodic(context);
    }

    @Override
    public void onDisabled(Context context) {
        // The water widget shares the same sending job: stop it only when no
        // water widget is left on the home screen.
        if (!WidgetDeAgua.Companion.hasAnyWidget(context)) {
            EnvioDeAgua.Companion.cancelPeriodic(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            // Views are rebuilt for each id here, while redraw builds once and reuses them for
            // every id.
            manager.updateAppWidget(id, WidgetDosTres.Companion.buildViews(context));
        }
        // Every update also re-arms the water sending job, reschedules the water reminder and
        // refreshes the voice query.
        EnvioDeAgua.Companion.schedulePeriodic(context);
        LembreteDeAgua.AguaHelper.reschedule(context);
        ConsultaDaVoz.Companion.refresh(context);
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * The slot is cleared before the builder runs, so repeated redraws never stack duplicate
         * rows. If the builder throws, the slot stays empty.
         */
        private void fillRow(RemoteViews frame, int slot, Function0<RemoteViews> supplier) {
            frame.removeAllViews(slot);
            try {
                frame.addView(slot, supplier.invoke());
            } catch (Exception e) {
                Log.w("VitaloWidgetDosTres", "Nao deu para montar uma linha do widget dos tres", e);
            }
        }

        public final void redraw(Context context) {
            // Builds the views once and pushes them to every placed instance.
            try {
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                ComponentName name = new ComponentName(context, WidgetDosTres.class);
                int[] ids = manager.getAppWidgetIds(name);
                // With no instance placed, it returns before building views that nothing would
                // show.
                if (ids.length == 0) {
                    return;
                }
                RemoteViews views = buildViews(context);
                for (int id : ids) {
                    manager.updateAppWidget(id, views);
                }
            } catch (Exception e) {
                // Failures are logged and swallowed, so callers such as WidgetDoPrato.refreshAll
                // carry on.
                Log.w("VitaloWidgetDosTres", "Nao deu para redesenhar o widget dos tres", e);
            }
        }

        public final boolean hasWidgets(Context context) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName name = new ComponentName(context, WidgetDosTres.class);
            int[] ids = manager.getAppWidgetIds(name);
            // True when at least one instance of this provider is placed.
            return ids.length != 0;
        }

        public final RemoteViews buildViews(Context context) {
            // The rows are filled top to bottom: plate, walks, water.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dos_tres);
            fillRow(views, R.id.dos_tres_prato, () -> WidgetDoPrato.Companion.buildButtonViews(context));
            fillRow(views, R.id.dos_tres_walks, () -> WidgetDoWalks.helper.buildCardViews(context));
            fillRow(views, R.id.dos_tres_agua, () -> WidgetDeAgua.Companion.buildRapidaWideView(context));
            return views;
        }
    }
}
