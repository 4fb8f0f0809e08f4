/*
 * Renders the home-screen water-intake widgets and handles their button taps. Each render takes a
 * snapshot through Status.of from the local water store and the login state. From it the code
 * derives the total, the remaining amount, the status message and whether undo is allowed, then
 * binds these into a layout: eight preset buttons on the full widget, or two (250 and 500 mL) on
 * the rapid subclass. A preset tap returns as a broadcast that records a pending entry under a
 * client-made id, redraws every widget and enqueues the send job. An undo tap removes that entry
 * and cancels its job.
 */
package com.pelmedor.health.agua;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.WorkManager;

import com.pelmedor.health.R;
import com.pelmedor.health.juntos.WidgetDosTres;
import com.pelmedor.health.lembrete.LembreteDeAgua;
import com.pelmedor.health.voz.ConsultaDaVoz;

import common.AppComponents;
import common.ViewBinder;
import common.WidgetPalette;

import extras.WidgetExtras;

import bilingual.LocaleManager;

import kotlin.Pair;
import kotlin.text.StringsKt;

import session.AuthStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Widget de água: registra consumo pelos botões de quantidade e permite desfazer o último registro.
 */
public class WidgetDeAgua extends AppWidgetProvider {

    /**
     * Se true, o widget usa os layouts rápidos de dois botões.
     */
    protected boolean isCompact() {
        return false;
    }

    @Override
    public void onEnabled(Context context) {
        // Android calls this when the first instance of this provider is placed, so the periodic
        // send job starts as soon as any water widget exists.
        EnvioDeAgua.Companion.schedulePeriodic(context);
    }

    /**
     * The check covers both water providers and the combined widget, so removing the last full
     * widget does not stop sending while a rapid or combined widget remains.
     */
    @Override
    public void onDisabled(Context context) {
        // Só cancela o envio quando não resta nenhum widget de água instalado.
        if (!Companion.hasAnyWidget(context)) EnvioDeAgua.Companion.cancelPeriodic(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first lets the base provider dispatch the standard widget broadcasts
        // (update, enabled, disabled) before the custom actions are handled.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action == null) return;
        // Any other action, including the system widget broadcasts already handled by super, ends
        // here.
        if (!ACTION_REGISTRAR.equals(action) && !ACTION_DESFAZER.equals(action)) return;

        if (ACTION_REGISTRAR.equals(action)) {
            // A missing extra yields 0, which is not in amountOptions, so the tap is ignored. The
            // rapid widget's 250 and 500 pass because both are in the full list.
            int ml = intent.getIntExtra(EXTRA_ML, 0);
            if (Companion.amountOptions().contains(ml)) {
                // Defesa em profundidade: se o tap vazar com o widget em repouso, não enfileira.
                AuthStore auth = new AuthStore(context);
                // Login and lock are checked again at receipt time because the PendingIntent may
                // have been built while registering was still allowed.
                if (auth.isLoggedIn() && !new WaterNotifier(context).isLocked()) {
                    long createdAt = System.currentTimeMillis();
                    // Id gerado no cliente e repassado ao envio junto com o registro local.
                    String clientId = "w-" + UUID.randomUUID();
                    // The pending entry is stored before the redraw so Status.of already counts it
                    // through getPendingMl. For example, 1200 mL confirmed plus this 300 shows as
                    // 1.5 at once, before the send job runs.
                    new WaterNotifier(context).addPending(clientId, ml, createdAt);
                    Companion.updateAllWidgets(context);
                    // The same clientId and createdAt go to the send job, which keeps the stored
                    // entry and the job linked for undo.
                    EnvioDeAgua.Companion.enqueueSend(context, ml, clientId, createdAt);
                } else {
                    // When registering is blocked, the redraw still runs, so the widget switches
                    // to its signed-out or locked look and its buttons open the app.
                    Companion.updateAllWidgets(context);
                }
            }
        } else {
            String envioId = intent.getStringExtra(EXTRA_ENVIO_ID);
            if (envioId != null) {
                // The unique job is cancelled only when the local entry was actually removed; when
                // removal reports false, the send work is left alone.
                boolean removed = new WaterNotifier(context).remove(envioId);
                if (removed) {
                    WorkManager.getInstance(context).cancelUniqueWork(
                            EnvioDeAgua.Companion.workName(envioId));
                }
                Companion.updateAllWidgets(context);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // isCompact picks the layout family, so this same method serves WidgetDeAguaRapida
            // without being overridden. The view is rebuilt for each id, so each one reads a fresh
            // Status.
            RemoteViews views = isCompact() ? Companion.buildRapidaView(context) : Companion.buildMainView(context);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        // Reagenda envio, lembretes e consulta de voz a cada atualização.
        EnvioDeAgua.Companion.schedulePeriodic(context);
        LembreteDeAgua.AguaHelper.reschedule(context);
        ConsultaDaVoz.Companion.refresh(context);
    }

    public static final class Companion {
        private Companion() {}

        /**
         * SUAVE, PERIGO and SUCESSO map to muted, error and success text colours in bindMainViews.
         */
        private enum Tone { SUAVE, PERIGO, SUCESSO }

        /**
         * One immutable snapshot computed once per build, so every layout variant built in the
         * same call shows the same numbers and message.
         */
        private record Status(
                boolean canRegister,
                Integer totalMl,
                Integer goalMl,
                int dailyMl,
                Integer remainingMl,
                boolean goalReached,
                Integer lastMl,
                WaterNotifier.PendingEntry pendingEntry,
                String lastMessage,
                Pair<String, Tone> statusMessage,
                boolean showWarning,
                String totalText,
                String goalText) {

            static Status of(Context context) {
                WaterNotifier store = new WaterNotifier(context);
                boolean canRegister = new AuthStore(context).isLoggedIn() && !store.isLocked();
                Integer totalMl = store.getTotalMl();
                Integer goalMl = store.getGoalMl();
                int dailyMl = store.getPendingMl();
                Integer remainingMl = TimeFormatter.INSTANCE.remaining(totalMl, dailyMl, goalMl);
                boolean goalReached = TimeFormatter.INSTANCE.isGoalReached(remainingMl);
                Integer lastMl = store.getLastMl();
                WaterNotifier.PendingEntry pendingEntry = store.getLastEntry();
                // The undo entry is dropped when registering is blocked or canUndo rejects it for
                // its age and state. Undo is therefore offered only while both allow it.
                if (pendingEntry != null && (!canRegister || !TimeFormatter.INSTANCE.canUndo(
                        pendingEntry.getCreatedAt(), System.currentTimeMillis(), store.entryState(pendingEntry.getId()), false))) {
                    pendingEntry = null;
                }
                String lastMessage = store.getLastError();
                Pair<String, Tone> statusMessage;
                // The message follows a fixed priority: signed out, then the undoable entry,
                // unsent pending amount, stored error, goal reached, remaining amount, and
                // otherwise an empty string.
                if (!canRegister) statusMessage = new Pair<>(LocaleManager.text(context, R.string.water_signed_out), Tone.SUAVE);
                else if (pendingEntry != null) statusMessage = new Pair<>(LocaleManager.format(context, R.string.water_registered, pendingEntry.getMl()), Tone.SUAVE);
                else if (dailyMl > 0) statusMessage = new Pair<>(LocaleManager.format(context, R.string.water_sending, dailyMl), Tone.SUAVE);
                else if (lastMessage != null && !StringsKt.isBlank(lastMessage)) statusMessage = new Pair<>(lastMessage, Tone.PERIGO);
                else if (goalReached) statusMessage = new Pair<>(LocaleManager.text(context, R.string.water_goal_reached), Tone.SUCESSO);
                else if (remainingMl != null) statusMessage = new Pair<>(LocaleManager.format(context, R.string.water_remaining, remainingMl), Tone.SUAVE);
                else statusMessage = new Pair<>("", Tone.SUAVE);
                // && binds tighter than ||, so a warning shows when signed out, when an amount is
                // unsent with no undo entry, or when an error message exists.
                boolean showWarning = !canRegister || dailyMl > 0 && pendingEntry == null
                        || lastMessage != null && !StringsKt.isBlank(lastMessage);
                // Unsent mL are added to the total. With totalMl 1200, dailyMl 300 and goal 2000,
                // totalText is "1.5" and goalText is " / 2.0 L". With no positive goal, the unit
                // moves onto the total ("1.5 L") and goalText is null.
                String totalText = totalMl == null ? "—"
                        : formatVolume(context, totalMl + dailyMl) + (goalMl == null || goalMl <= 0 ? " L" : "");
                String goalText = totalMl == null || goalMl == null || goalMl <= 0 ? null
                        : " / " + formatVolume(context, goalMl) + " L";
                return new Status(canRegister, totalMl, goalMl, dailyMl, remainingMl, goalReached, lastMl,
                        pendingEntry, lastMessage, statusMessage, showWarning, totalText, goalText);
            }
        }

        public static final boolean hasAnyWidget(Context context) {
            return getWidgetIds(context, WidgetDeAgua.class).length != 0
                    || getWidgetIds(context, WidgetDeAguaRapida.class).length != 0
                    || WidgetDosTres.Companion.hasWidgets(context);
        }

        public static final RemoteViews buildMainView(Context context) {
            Status status = Status.of(context);
            ViewBinder binder = new ViewBinder(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_agua);
            bindMainViews(context, views, status, binder, R.layout.widget_agua);
            // The recommended amount is chosen from the last registered amount and the eight
            // options, and exactly the matching button gets the highlighted style.
            int recommended = TimeFormatter.INSTANCE.recommendedAmount(status.lastMl(), amountOptions());
            int requestCode = 4850;
            // quickAmounts and amountOptions are read by the same index, so both lists must keep
            // the same length and order. Request codes 4850 to 4857 keep each button's
            // PendingIntent distinct.
            for (int i = 0; i < amountOptions().size(); i++) {
                int ml = amountOptions().get(i);
                bindPresetButton(context, views, status, binder, quickAmounts.get(i), ml, ml == recommended, requestCode++, WidgetDeAgua.class);
            }
            return views;
        }

        public static final RemoteViews buildRapidaView(Context context) {
            Status status = Status.of(context);
            ViewBinder binder = new ViewBinder(context);
            int recommended = TimeFormatter.INSTANCE.recommendedAmount(status.lastMl(), fastAmountOptions());
            RemoteViews simple = buildRapidaViews(context, status, binder, recommended, R.layout.widget_agua_rapida);
            // Before Android 12 the host gets the single default layout. From Android 12 on, the
            // size-keyed map lets the host pick the small, default or wide layout that best fits
            // the widget's current size.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return simple;
            return new RemoteViews(Map.of(
                    new SizeF(100f, 40f), buildRapidaViews(context, status, binder, recommended, R.layout.widget_agua_rapida_pequena),
                    new SizeF(100f, 150f), simple,
                    new SizeF(230f, 40f), buildRapidaViews(context, status, binder, recommended, R.layout.widget_agua_rapida_larga)));
        }

        public static final RemoteViews buildRapidaWideView(Context context) {
            Status status = Status.of(context);
            ViewBinder binder = new ViewBinder(context);
            int recommended = TimeFormatter.INSTANCE.recommendedAmount(status.lastMl(), fastAmountOptions());
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_agua_rapida_larga);
            bindMainViews(context, views, status, binder, R.layout.widget_agua_rapida_larga);
            // Request codes 4870 and 4871 match those used by buildRapidaViews, so both builders
            // produce the same PendingIntents for the two buttons.
            bindPresetButton(context, views, status, binder, R.id.water_add_250, 250, recommended == 250, 4870, WidgetDeAguaRapida.class);
            bindPresetButton(context, views, status, binder, R.id.water_add_500, 500, recommended == 500, 4871, WidgetDeAguaRapida.class);
            return views;
        }

        private static RemoteViews buildRapidaViews(Context context, Status status, ViewBinder binder, int recommended, int layout) {
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);
            bindMainViews(context, views, status, binder, layout);
            bindPresetButton(context, views, status, binder, R.id.water_add_250, 250, recommended == 250, 4870, WidgetDeAguaRapida.class);
            bindPresetButton(context, views, status, binder, R.id.water_add_500, 500, recommended == 500, 4871, WidgetDeAguaRapida.class);
            return views;
        }

        /**
         * Registration intents differ only in their ml extra, and extras are ignored when matching
         * PendingIntents. A distinct requestCode per button therefore keeps FLAG_UPDATE_CURRENT
         * from overwriting one button's amount with another's.
         */
        private static void bindPresetButton(Context context, RemoteViews views, Status status, ViewBinder binder, int viewId, int ml, boolean recommended, int requestCode, Class<?> widgetProvider) {
            views.setTextViewText(viewId, "+" + ml);
            views.setContentDescription(viewId, LocaleManager.format(context, R.string.water_add_description, ml));
            views.setInt(viewId, "setBackgroundResource", recommended ? R.drawable.water_button_recommended : R.drawable.water_button);
            binder.tintBackground(views, viewId, colors -> recommended ? colors.getPrimary() : colors.getSurfaceVariant());
            binder.tintText(views, viewId, colors -> recommended ? colors.getOnPrimary() : colors.getText());
            // While registering is blocked, a tap opens the app instead of sending a broadcast
            // that onReceive would reject.
            views.setOnClickPendingIntent(viewId, status.canRegister()
                    ? buildRegisterIntent(context, ml, requestCode, widgetProvider)
                    : openAppIntent(context));
        }

        private static void bindMainViews(Context context, RemoteViews views, Status status, ViewBinder binder, int layout) {
            Pair<String, Tone> message = status.statusMessage();
            CharSequence statusMessage = message.getFirst();
            Tone tone = message.getSecond();
            binder.tintBackground(views, R.id.water_icon, WidgetPalette.Colors::getPrimary);
            binder.tintImage(views, R.id.water_bar, WidgetPalette.Colors::getSurfaceVariant);
            binder.tintImage(views, R.id.water_ring, colors ->
                    status.goalReached() ? colors.getSuccess() : colors.getPrimary());
            // The ring's drawable level comes from the remaining amount, so the ring fill tracks
            // progress toward the goal.
            views.setInt(R.id.water_ring, "setImageLevel", TimeFormatter.INSTANCE.ringLevel(status.remainingMl()));
            views.setTextViewText(R.id.water_total, status.totalText());
            binder.tintText(views, R.id.water_total, WidgetPalette.Colors::getText);
            views.setViewVisibility(R.id.water_goal, status.goalText() == null ? View.GONE : View.VISIBLE);
            if (status.goalText() != null) views.setTextViewText(R.id.water_goal, status.goalText());
            binder.tintText(views, R.id.water_goal, WidgetPalette.Colors::getTextMuted);
            views.setTextViewText(R.id.water_status, statusMessage);
            binder.tintText(views, R.id.water_status, colors -> tone == Tone.PERIGO ? colors.getError() : tone == Tone.SUCESSO ? colors.getSuccess() : colors.getTextMuted());
            // The small layout has room for only one line, so it shows the status text instead of
            // the reading only when a warning exists and the message is non-empty.
            if (layout == R.layout.widget_agua_rapida_pequena) {
                boolean warning = status.showWarning() && statusMessage.length() > 0;
                views.setViewVisibility(R.id.water_reading, warning ? View.GONE : View.VISIBLE);
                views.setViewVisibility(R.id.water_status, warning ? View.VISIBLE : View.GONE);
            } else {
                views.setViewVisibility(R.id.water_status, statusMessage.length() == 0 ? View.GONE : View.VISIBLE);
            }
            // The label text and tint are set only on the full and default rapid layouts.
            if (layout == R.layout.widget_agua || layout == R.layout.widget_agua_rapida) {
                views.setTextViewText(R.id.water_label, LocaleManager.text(context, R.string.water_label));
                binder.tintText(views, R.id.water_label, WidgetPalette.Colors::getPrimary);
            }
            WaterNotifier.PendingEntry pendingEntry = status.pendingEntry();
            views.setViewVisibility(R.id.water_undo, pendingEntry != null ? View.VISIBLE : View.GONE);
            if (pendingEntry != null) {
                views.setTextViewText(R.id.water_undo, LocaleManager.text(context, R.string.water_undo));
                views.setContentDescription(R.id.water_undo, LocaleManager.format(context, R.string.water_undo_description, pendingEntry.getMl()));
                binder.tintBackground(views, R.id.water_undo, WidgetPalette.Colors::getContainer);
                binder.tintText(views, R.id.water_undo, WidgetPalette.Colors::getPrimary);
                // Only one undo entry is shown at a time, so a single request code (4880) is
                // reused and FLAG_UPDATE_CURRENT replaces the entry id. The intent always targets
                // WidgetDeAgua, whose onReceive handles it.
                views.setOnClickPendingIntent(R.id.water_undo, buildUndoIntent(context, pendingEntry.getId()));
            }
            if (layout != R.layout.widget_agua_rapida_pequena) WidgetExtras.INSTANCE.bind(context, views, R.id.water_extras, binder);
            // The root's content description gathers the visible readings into one spoken sentence
            // from buildStatusText.
            views.setContentDescription(R.id.water_root, buildStatusText(context, status));
            views.setOnClickPendingIntent(R.id.water_root, openAppIntent(context));
        }

        /**
         * PendingIntent de broadcast que registra {@code ml} pelo provider indicado.
         */
        private static PendingIntent buildRegisterIntent(Context context, int ml, int requestCode, Class<?> widgetProvider) {
            Intent intent = new Intent(context, widgetProvider)
                    .setAction(ACTION_REGISTRAR)
                    .putExtra(EXTRA_ML, ml);
            // FLAG_UPDATE_CURRENT refreshes the extra on an existing PendingIntent with the same
            // request code, and FLAG_IMMUTABLE stops the host from changing the intent.
            return PendingIntent.getBroadcast(context, requestCode, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        private static PendingIntent buildUndoIntent(Context context, String envioId) {
            Intent intent = new Intent(context, WidgetDeAgua.class)
                    .setAction(ACTION_DESFAZER)
                    .putExtra(EXTRA_ENVIO_ID, envioId);
            return PendingIntent.getBroadcast(context, 4880, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * Joins the label-and-volume part and the status message with ". ", skipping blank parts.
         * For example, "label: 1.5 / 2.0 L" plus an empty message yields just the first part.
         */
        private static String buildStatusText(Context context, Status status) {
            String label = LocaleManager.text(context, R.string.water_label);
            List<String> parts = Arrays.asList(
                    label + ": " + status.totalText() + (status.goalText() == null ? "" : status.goalText()),
                    status.statusMessage().getFirst());
            List<String> visible = new ArrayList<>();
            for (String part : parts) if (!StringsKt.isBlank(part)) visible.add(part);
            return TextUtils.join(". ", visible);
        }

        /**
         * Abre o destino do detalhe do widget no app.
         */
        public static PendingIntent openAppIntent(Context context) {
            Intent launch = new Intent()
                    .setComponent(AppComponents.INSTANCE.mainActivity(context))
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://app-host.example/app/?ir=hidratacao"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getActivity(context, 4849, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        public static void refreshIfNeeded(Context context) {
            // Does nothing when no water or combined widget is installed, so work is not scheduled
            // for users without widgets.
            if (!hasAnyWidget(context)) return;
            updateAllWidgets(context);
            EnvioDeAgua.Companion.schedulePeriodic(context);
            // Com algum widget instalado, a abertura do app também reagenda os lembretes.
            LembreteDeAgua.AguaHelper.reschedule(context);
        }

        /**
         * Redraws every instance of both providers and the combined widget. This is the single
         * redraw path used after a registration or an undo.
         */
        public static void updateAllWidgets(Context context) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            for (int id : getWidgetIds(context, WidgetDeAgua.class)) manager.updateAppWidget(id, buildMainView(context));
            for (int id : getWidgetIds(context, WidgetDeAguaRapida.class)) manager.updateAppWidget(id, buildRapidaView(context));
            WidgetDosTres.Companion.redraw(context);
        }

        private static int[] getWidgetIds(Context context, Class<?> provider) {
            return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
        }

        /**
         * Converts to litres with one decimal in the app's chosen locale. For example, 1500 gives
         * "1.5", or "1,5" in a locale that uses a decimal comma.
         */
        private static String formatVolume(Context context, int ml) {
            double liters = ml / 1000.0;
            return String.format(LocaleManager.locale(context), "%.1f", liters);
        }

        private static final List<Integer> quickAmounts = Arrays.asList(R.id.water_add_25, R.id.water_add_50,
                R.id.water_add_100, R.id.water_add_150, R.id.water_add_250, R.id.water_add_350, R.id.water_add_500,
                R.id.water_add_750);
        /**
         * Also acts as the allow-list that onReceive checks before recording an amount.
         */
        private static final List<Integer> amountOptions = Arrays.asList(25, 50, 100, 150, 250, 350, 500, 750);
        private static final List<Integer> fastAmounts = Arrays.asList(250, 500);
        public static final List<Integer> amountOptions() {
            return amountOptions;
        }

        public static final List<Integer> fastAmountOptions() {
            return fastAmounts;
        }
    }

    public static final Companion Companion = new Companion();

    /**
     * These action and extra keys must match between the intent builders and onReceive, since a
     * tap is routed only by action string and extras.
     */
    public static final String ACTION_REGISTRAR = "com.pelmedor.health.agua.REGISTRAR";
    public static final String ACTION_DESFAZER = "com.pelmedor.health.agua.DESFAZER";
    public static final String EXTRA_ML = "ml";
    public static final String EXTRA_ENVIO_ID = "envio";
}
