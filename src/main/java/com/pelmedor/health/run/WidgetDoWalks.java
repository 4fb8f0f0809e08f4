/*
 * Draws a home-screen widget that either offers a sport to start or, while a recording is active,
 * shows that recording's controls. Both system callbacks rebuild views through the static helper,
 * which picks the run views when GravadorDoRun reports an active recording, a single list layout
 * before Android 12, and otherwise a map from sizes to layouts. The preferences file
 * "pelmedor_widget_walks" holds the last sport, a use count per sport and the last-use time;
 * recordSportUse writes them and then redraws every widget. List rows come from
 * ServicoDaPilhaDoWalks through a remote adapter, so each rebuild is followed by
 * notifyAppWidgetViewDataChanged to make that adapter reload.
 */
package com.pelmedor.health.run;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.pelmedor.health.juntos.WidgetDosTres;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import common.AppComponents;
import common.ViewBinder;

import bilingual.LocaleManager;

import preferencias.RunPrefs;

import kotlin.Pair;

public final class WidgetDoWalks extends AppWidgetProvider {

    /**
     * The one helper instance, since the helper's constructor is private; several helper methods
     * call each other through this field rather than directly.
     */
    public static final WidgetWalksHelper helper = new WidgetWalksHelper();

    /* esporte -> (nome, icone) */
    private static final Map<String, Pair<Integer, Integer>> sports = new LinkedHashMap<>();

    static {
        // "caminhada" is the fallback in getLastSport and resolveSportIcon, so this entry must
        // stay or resolveSportIcon would dereference a null spec.
        sports.put("caminhada", new Pair<>(StringRes.sportWalk, IconRes.icWalk));
        sports.put("corrida", new Pair<>(StringRes.sportRun, IconRes.icRun));
        sports.put("ciclismo", new Pair<>(StringRes.sportCycling, IconRes.icCycling));
        sports.put("trilha", new Pair<>(StringRes.sportHiking, IconRes.icHiking));
        sports.put("trail_run", new Pair<>(StringRes.sportTrailRun, IconRes.icTrailRun));
        sports.put("cadeira_de_rodas", new Pair<>(StringRes.sportWheelchair, IconRes.icWheelchair));
        sports.put("handbike", new Pair<>(StringRes.sportHandbike, IconRes.icHandbike));
        sports.put("mountain_bike", new Pair<>(StringRes.sportMountainBike, IconRes.icMountainBike));
        sports.put("bicicleta_eletrica", new Pair<>(StringRes.sportEBike, IconRes.icEBike));
        sports.put("patins", new Pair<>(StringRes.sportSkating, IconRes.icSkating));
        sports.put("skate", new Pair<>(StringRes.sportSkateboard, IconRes.icSkateboard));
        sports.put("remo", new Pair<>(StringRes.sportRowing, IconRes.icRowing));
        sports.put("natacao_aguas_abertas", new Pair<>(StringRes.sportOpenWaterSwim, IconRes.icOpenWaterSwim));
    }

    /**
     * Returns the map itself, so a caller that changes it changes what every widget build sees.
     */
    public static final Map<String, Pair<Integer, Integer>> getSports() {
        return sports;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Each id gets freshly built views, then one notify call covers all ids so every list
        // adapter reloads its rows; without it the rows would keep stale data.
        for (int i : ids) {
            manager.updateAppWidget(i, helper.buildWidgetViews(context, i));
        }
        manager.notifyAppWidgetViewDataChanged(ids, ViewIds.sportList);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
        // Sized layouts depend on the sizes in the widget's options, so a resize rebuilds this one
        // widget and reloads its list.
        manager.updateAppWidget(appWidgetId, helper.buildWidgetViews(context, appWidgetId));
        manager.notifyAppWidgetViewDataChanged(new int[]{appWidgetId}, ViewIds.sportList);
    }

    public static final class WidgetWalksHelper {
        private WidgetWalksHelper() {
        }

        /**
         * A stored key that is missing or no longer in the sports map yields "caminhada"; for
         * example a stored "xadrez" gives "caminhada".
         */
        public final String getLastSport(Context context) {
            String last = context.getSharedPreferences("pelmedor_widget_walks", Context.MODE_PRIVATE).getString("ultimo_esporte", null);
            return (last != null && WidgetDoWalks.getSports().containsKey(last)) ? last : "caminhada";
        }

        /* esporte desconhecido cai em caminhada */
        public final Pair<String, Integer> resolveSportIcon(Context context, String tipo) {
            // An unknown or null tipo gets no spec, so the walk spec replaces it and the name and
            // icon are never null.
            Pair<Integer, Integer> spec = WidgetDoWalks.getSports().get(tipo);
            if (spec == null) {
                spec = WidgetDoWalks.getSports().get("caminhada");
            }
            // component1 is the name string resource and component2 the icon resource; only the
            // name is resolved to text here.
            int nome = spec.component1();
            int icone = spec.component2();
            return new Pair<>(LocaleManager.text(context, nome), icone);
        }

        /* hoje, ontem ou ha N dias desde o ultimo uso */
        public final String getLastUseLabel(Context context) {
            // With no stored time the value is 0; when daysBetween returns null this method
            // returns null, which hides the chip in bindSharedActions and drops the suffix in
            // buildSummaryViews.
            long quando = context.getSharedPreferences("pelmedor_widget_walks", Context.MODE_PRIVATE).getLong("ultimo_em", 0L);
            Integer days = DayDiff.INSTANCE.daysBetween(quando, System.currentTimeMillis(), ZoneId.systemDefault());
            if (days == null) {
                return null;
            }
            int dias = days;
            // Example: 0 days gives the "today" string, 1 gives "yesterday", and 5 formats
            // semanaDias with 5.
            if (dias == 0) {
                return LocaleManager.text(context, StringRes.semanaHoje);
            }
            if (dias == 1) {
                return LocaleManager.text(context, StringRes.ontem);
            }
            return LocaleManager.format(context, StringRes.semanaDias, days);
        }

        /* mais usados na frente; com programa salvo, so os do programa (se sobrar algum) */
        public final List<String> getAvailableSports(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("pelmedor_widget_walks", Context.MODE_PRIVATE);

            // Every registered sport gets a count read from "usos_<sport>", defaulting to 0 when
            // never recorded.
            List<String> registrados = SportsRegistry.INSTANCE.all();
            Map<String, Integer> contagens = new LinkedHashMap<>();
            for (String esporte : registrados) {
                contagens.put(esporte, prefs.getInt("usos_" + esporte, 0));
            }

            List<String> programa;
            // Any Throwable while reading the cached schedule counts as no schedule, so the widget
            // still renders the full list.
            try {
                WidgetPlan.CachedSchedule s = IniciarPeloWidgetActivity.Companion.cachedSchedule(new RunPrefs(context));
                programa = s != null ? s.entries() : null;
            } catch (Throwable e) {
                programa = null;
            }

            // SportsRegistry orders by last sport and counts; the loop then drops any sport this
            // widget has no name and icon for.
            List<String> ordenados = SportsRegistry.INSTANCE.orderedBy(getLastSport(context), contagens);
            List<String> disponiveis = new ArrayList<>();
            for (String esporte : ordenados) {
                if (WidgetDoWalks.getSports().containsKey(esporte)) {
                    disponiveis.add(esporte);
                }
            }
            // Example: available [corrida, caminhada, ciclismo] with schedule [ciclismo, remo]
            // becomes [ciclismo]; a schedule of [xadrez] shares nothing, so the full list is kept.
            if (programa != null && !programa.isEmpty()) {
                List<String> doPrograma = new ArrayList<>();
                for (String esporte : disponiveis) {
                    if (programa.contains(esporte)) {
                        doPrograma.add(esporte);
                    }
                }
                if (!doPrograma.isEmpty()) {
                    disponiveis = doPrograma;
                }
            }
            return disponiveis;
        }

        /**
         * Builds the one-row small and wide layouts; layout decides which view ids get text, tint,
         * icon and click handlers, so the ids touched must exist in that layout.
         */
        private final RemoteViews buildSummaryViews(Context context, int layout) {
            String tipo = getLastSport(context);
            Pair<String, Integer> iconSport = resolveSportIcon(context, tipo);
            String nome = iconSport.component1();
            int icone = iconSport.component2();
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
            // widget, outside any task. The "tipo" extra carries the sport to start.
            Intent abrir = new Intent(context, IniciarPeloWidgetActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("tipo", tipo);
            // Extras do not take part in intent equality, so every summary layout shares request
            // code 4830 and the last build's "tipo" replaces earlier ones.
            final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            final PendingIntent abrirEsporte = PendingIntent.getActivity(context, 4830, abrir, flags);
            // This formatted name becomes the start button's content description, not visible
            // text.
            String nomeEsporte = LocaleManager.format(context, StringRes.widgetSport, new Object[]{nome});
            String trocarEsporte = LocaleManager.text(context, StringRes.widgetSwitchSport);
            ViewBinder binder = new ViewBinder(context);
            String ultimoUso = LocaleManager.text(context, StringRes.widgetLastUse);
            // A label such as "yesterday" becomes "Yesterday" and is appended after " · "; a null
            // label leaves only the last-use text.
            String data = getLastUseLabel(context);
            String sufixo;
            if (data != null) {
                // The length check keeps charAt(0) from throwing on an empty label.
                if (data.length() > 0) {
                    /* primeira letra maiuscula no idioma do app */
                    String primeira = String.valueOf(kotlin.text.CharsKt.titlecase(data.charAt(0), LocaleManager.locale(context)));
                    data = primeira + data.substring(1);
                }
                sufixo = " · " + data;
            } else {
                sufixo = "";
            }
            String ultimoUsoComData = ultimoUso + sufixo;
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);
            views.setTextViewText(ViewIds.lastUseText, ultimoUsoComData);
            // Each lambda picks a color from the binder's palette; the wide layout draws the
            // switch icon muted while the others use the normal text color.
            binder.tintBackground(views, ViewIds.root, it -> it.getBackground());
            binder.tintText(views, ViewIds.lastUseText, it -> it.getText());
            binder.tintText(views, ViewIds.sportName, it -> it.getTextMuted());
            binder.tintImage(views, ViewIds.switchIcon, it -> layout == Layouts.walksWide ? it.getTextMuted() : it.getText());
            // Only the wide layout tints the chip and its text start button; the other layouts
            // tint the switch label and the icon-only small start button.
            if (layout == Layouts.walksWide) {
                binder.tintBackground(views, ViewIds.sportChip, it -> it.getSurfaceVariant());
                binder.tintImage(views, ViewIds.sportIcon, it -> it.getText());
                binder.tintBackground(views, ViewIds.switchButton, it -> it.getPrimary());
                binder.tintBackground(views, ViewIds.startButton, it -> it.getAccent());
                binder.tintText(views, ViewIds.startButton, it -> it.getOnAccent());
            } else {
                binder.tintText(views, ViewIds.switchLabel, it -> it.getText());
                binder.tintBackground(views, ViewIds.startButtonSmall, it -> it.getAccent());
                binder.tintImage(views, ViewIds.startIcon, it -> it.getOnAccent());
            }
            // The sport icon is set for every layout except walksSmall.
            if (layout != Layouts.walksSmall) {
                views.setImageViewResource(ViewIds.sportIcon, icone);
            }
            views.setTextViewText(ViewIds.sportName, nome);
            // The small layout's click target is startButtonSmall, which gets no text; other
            // layouts put the localized start label on startButton.
            if (layout == Layouts.walksSmall) {
                views.setContentDescription(ViewIds.startButtonSmall, nomeEsporte);
                views.setOnClickPendingIntent(ViewIds.startButtonSmall, abrirEsporte);
            } else {
                views.setTextViewText(ViewIds.startButton, LocaleManager.text(context, StringRes.widgetStart));
                views.setContentDescription(ViewIds.startButton, nomeEsporte);
                views.setOnClickPendingIntent(ViewIds.startButton, abrirEsporte);
            }
            // The wide switch button is described for accessibility only, while other layouts show
            // the same text in switchLabel.
            if (layout == Layouts.walksWide) {
                views.setContentDescription(ViewIds.switchButton, trocarEsporte);
            } else {
                views.setTextViewText(ViewIds.switchLabel, trocarEsporte);
            }
            // Opens the main activity with destination "walks-trocar"; every layout built here
            // shares request code 4831.
            views.setOnClickPendingIntent(ViewIds.switchButton, WidgetDoWalks.helper.getSwitchPendingIntent(context, "walks-trocar", 4831));
            return views;
        }

        /* lista para Android anterior ao 12 */
        private final RemoteViews buildListViews(Context context, int appWidgetId) {
            // Only the widget id goes to the list service, so the pre-Android 12 list has no
            // per-size card dimensions.
            Intent servico = new Intent(context, ServicoDaPilhaDoWalks.class).putExtra("appWidgetId", appWidgetId);

            // Putting the extras into the data makes intents for different widget ids unequal, so
            // each widget keeps its own list adapter instead of sharing the first one.
            servico.setData(Uri.parse(servico.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews views = new RemoteViews(context.getPackageName(), Layouts.walksList);
            views.setRemoteAdapter(ViewIds.sportList, servico);
            helper.bindCommonViews(context, views);
            return views;
        }

        private final RemoteViews bindCommonViews(Context context, RemoteViews remoteViews) {
            // The displayed child of the list view is chosen by ChildIndex from how many sports
            // are available, which re-reads preferences and the cached schedule on every build.
            remoteViews.setDisplayedChild(ViewIds.sportList, ChildIndex.INSTANCE.indexOf(getAvailableSports(context).size()));
            final Intent listIntent = new Intent(context, IniciarPeloWidgetActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            /* o template precisa ser mutavel para receber o esporte de cada item */
            final int mutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            // Request code 4832 and FLAG_UPDATE_CURRENT make all lists share one template pending
            // intent, refreshed on each build.
            final PendingIntent escolher = PendingIntent.getActivity(context, 4832, listIntent, mutableFlag | PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setPendingIntentTemplate(ViewIds.sportList, escolher);
            remoteViews.setTextViewText(ViewIds.switchLabel, LocaleManager.text(context, StringRes.widgetSwitchSport));
            remoteViews.setOnClickPendingIntent(ViewIds.switchButton, WidgetDoWalks.helper.getSwitchPendingIntent(context, "walks-trocar", 4831));
            return remoteViews;
        }

        /**
         * Extra binding used only for the card layout from buildSizedViews: header, switch and
         * last-use tints plus the last-use chip.
         */
        private final void bindSharedActions(Context context, RemoteViews remoteViews) {
            ViewBinder binder = new ViewBinder(context);
            binder.tintBackground(remoteViews, ViewIds.root, it -> it.getBackground());
            binder.tintImage(remoteViews, ViewIds.headerIcon, it -> it.getText());
            binder.tintText(remoteViews, ViewIds.lastUseText, it -> it.getText());
            binder.tintImage(remoteViews, ViewIds.switchIcon, it -> it.getText());
            binder.tintText(remoteViews, ViewIds.switchLabel, it -> it.getText());
            String dataDoUso = getLastUseLabel(context);
            // The chip is hidden when there is no last-use label.
            remoteViews.setViewVisibility(ViewIds.lastUseChip, dataDoUso == null ? View.GONE : View.VISIBLE);
            if (dataDoUso != null) {
                remoteViews.setTextViewText(ViewIds.lastUseChip, dataDoUso);
                // The chip text uses the accent color only when it is shown, since a hidden chip
                // receives no text.
                binder.tintText(remoteViews, ViewIds.lastUseChip, it -> it.getAccent());
            }
        }

        private final List<SizeF> readWidgetSizes(Context context, int appWidgetId) {
            // A widget id the manager does not know may give no options, and then no extra sizes
            // are added.
            Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);
            if (options == null) {
                return Collections.emptyList();
            }
            // The typed getParcelableArrayList overload needs API 33, so older releases use the
            // untyped one.
            List<SizeF> sizes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? options.getParcelableArrayList("appWidgetSizes", SizeF.class) : options.getParcelableArrayList("appWidgetSizes");
            if (sizes != null && !sizes.isEmpty()) {
                return sizes;
            }
            /* sem lista de tamanhos: usa retrato e paisagem pelos limites */
            List<SizeF> bounds = Arrays.asList(new SizeF((float) options.getInt("appWidgetMinWidth"), (float) options.getInt("appWidgetMaxHeight")), new SizeF((float) options.getInt("appWidgetMaxWidth"), (float) options.getInt("appWidgetMinHeight")));
            List<SizeF> validos = new ArrayList<>();
            for (SizeF size : bounds) {
                if (size.getWidth() > 0.0f && size.getHeight() > 0.0f) {
                    validos.add(size);
                }
            }
            return validos;
        }

        /* um layout por tamanho, no maximo 16 */
        public final RemoteViews buildWidgetViews(Context context, int appWidgetId) {
            // An active recording overrides the sport picker on every Android version.
            if (GravadorDoRun.Companion.isActive(new RunListener(context), System.currentTimeMillis())) {
                return helper.buildRunWidgetViews(context);
            }
            // Before Android 12 there is no size-keyed layout map, so the single list layout is
            // returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return helper.buildListViews(context, appWidgetId);
            }
            // Three fixed entries come first in dp: small 100×40, wide 230×40 and card 100×130;
            // reported sizes at least 100 wide and 130 tall then each get their own card layout.
            Map<SizeF, RemoteViews> views = new LinkedHashMap<>();
            SizeF smallSize = new SizeF(100.0f, 40.0f);
            views.put(smallSize, helper.buildSummaryViews(context, Layouts.walksSmall));

            SizeF wideSize = new SizeF(230.0f, 40.0f);
            views.put(wideSize, helper.buildSummaryViews(context, Layouts.walksWide));
            SizeF cardSize = new SizeF(100.0f, 130.0f);
            views.put(cardSize, helper.buildSizedViews(context, appWidgetId, cardSize));
            List<SizeF> sizes = helper.readWidgetSizes(context, appWidgetId);
            for (SizeF e : sizes) {
                // Stops once the map holds 16 entries, fixed ones included, so at most 13 reported
                // sizes are added.
                if (views.size() >= 16) {
                    break;
                }
                // Example: reported [120×150, 100×130, 80×300] adds 120×150, skips 100×130 as
                // equal to the card entry and skips 80×300 as too narrow, leaving 4 entries.
                if (!(e.getHeight() < 130.0f) && !(e.getWidth() < 100.0f)) {
                    boolean already = false;
                    for (SizeF known : views.keySet()) {
                        if (known.getWidth() == e.getWidth() && known.getHeight() == e.getHeight()) {
                            already = true;
                            break;
                        }
                    }
                    if (!already) {
                        views.put(e, helper.buildSizedViews(context, appWidgetId, e));
                    }
                }
            }
            ResponsiveSupport.ensure();
            return ResponsiveViews.build(views);
        }

        private final RemoteViews buildSizedViews(Context context, int appWidgetId, SizeF size) {
            // CardLayout turns the available size into card and list dimensions, which drive both
            // the service extras and the view sizes set below.
            CardLayout.Spec layoutSpec = CardLayout.Companion.forSize(size.getWidth(), size.getHeight());
            // The card dimensions and flags go to the list service as extras so rows can match
            // this size.
            Intent servico = new Intent(context, ServicoDaPilhaDoWalks.class).putExtra("appWidgetId", appWidgetId).putExtra("cartao_largura", layoutSpec.cardWidth()).putExtra("cartao_altura", layoutSpec.cardHeight()).putExtra("cartao_dica", layoutSpec.hint()).putExtra("cartao_icone", layoutSpec.icon()).putExtra("cartao_nome", layoutSpec.name());

            // The extras are folded into the data URI so each widget id and size gets its own
            // adapter rather than one shared.
            servico.setData(Uri.parse(servico.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews views = new RemoteViews(context.getPackageName(), Layouts.walksCards);
            views.setRemoteAdapter(ViewIds.sportList, servico);
            // These values are in dp.
            views.setViewLayoutWidth(ViewIds.card, layoutSpec.cardWidth(), TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(ViewIds.card, layoutSpec.cardHeight(), TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(ViewIds.sportList, layoutSpec.listWidth(), TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(ViewIds.sportList, layoutSpec.listHeight(), TypedValue.COMPLEX_UNIT_DIP);
            // Common bindings run before the shared actions; the two touch different concerns
            // except the switch label, which both handle.
            helper.bindCommonViews(context, views);
            helper.bindSharedActions(context, views);
            return views;
        }

        /**
         * Returns one layout with no size map: the small run card during a recording, else the
         * wide summary.
         */
        public final RemoteViews buildCardViews(Context context) {
            if (GravadorDoRun.Companion.isActive(new RunListener(context), System.currentTimeMillis())) {
                return helper.buildRunCard(context, Layouts.runSmall);
            }
            return helper.buildSummaryViews(context, Layouts.walksWide);
        }

        /* widget durante a gravacao */
        public final RemoteViews buildRunWidgetViews(Context context) {
            // The large card is built first because pre-Android 12 returns it alone.
            RemoteViews wideCard = buildRunCard(context, Layouts.runLarge);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return wideCard;
            }
            Map<SizeF, RemoteViews> tamanhos = new LinkedHashMap<>();
            RemoteViews smallCard = buildRunCard(context, Layouts.runSmall);
            ResponsiveSupport.ensure();
            // Sizes 100×40 and 230×40 both map to a small run card, each built separately, and
            // 100×130 maps to the large one.
            tamanhos.put(new SizeF(100.0f, 40.0f), smallCard);
            tamanhos.put(new SizeF(100.0f, 130.0f), wideCard);
            tamanhos.put(new SizeF(230.0f, 40.0f), buildRunCard(context, Layouts.runSmall));
            return ResponsiveViews.build(tamanhos);
        }

        private final RemoteViews buildRunCard(Context context, int layout) {
            RunListener state = new RunListener(context);
            // Paused only when the recorder's status string is "pausado"; any other status counts
            // as recording.
            boolean pausado = "pausado".equals(state.status());
            String tipo = state.sportType();
            // With no sport type on the recording the last picked sport supplies the name and
            // icon.
            Pair<String, Integer> iconSport = resolveSportIcon(context, tipo == null ? getLastSport(context) : tipo);
            String nome = iconSport.component1();
            int icone = iconSport.component2();
            long decorrido = GravadorDoRun.Companion.elapsedMillis(state, System.currentTimeMillis());
            String distancia = DistanceFormat.INSTANCE.format(state.distance(), LocaleManager.locale(context));
            // Auto-paused text needs both paused and isAutoPaused; paused alone gives the paused
            // text and anything else the recording text.
            String situacao = LocaleManager.text(context, pausado && state.isAutoPaused() ? StringRes.widgetAutoPaused : pausado ? StringRes.widgetPaused : StringRes.widgetRecording);
            String pausar = LocaleManager.text(context, pausado ? StringRes.widgetResume : StringRes.widgetPause);
            String terminar = LocaleManager.text(context, StringRes.widgetFinish);
            ViewBinder binder = new ViewBinder(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);
            binder.tintBackground(views, ViewIds.runRoot, it -> it.getBackground());
            binder.tintImage(views, ViewIds.sportIcon, it -> it.getText());
            binder.tintText(views, ViewIds.runStatus, it -> it.getText());
            binder.tintText(views, ViewIds.runTimer, it -> it.getTextMuted());
            binder.tintText(views, ViewIds.runDistance, it -> it.getAccent());
            binder.tintBackground(views, ViewIds.pauseButton, it -> it.getPrimary());
            binder.tintImage(views, ViewIds.pauseIcon, it -> it.getText());
            binder.tintBackground(views, ViewIds.finishButton, it -> it.getAccent());
            binder.tintImage(views, ViewIds.finishIcon, it -> it.getOnAccent());
            if (layout == Layouts.runLarge) {
                binder.tintText(views, ViewIds.pauseLabel, it -> it.getText());
                binder.tintText(views, ViewIds.finishLabel, it -> it.getOnAccent());
            }
            views.setImageViewResource(ViewIds.sportIcon, icone);
            // Only the large layout appends " · " and the sport name to the status.
            views.setTextViewText(ViewIds.runStatus, layout == Layouts.runLarge ? situacao + " · " + nome : situacao);
            views.setViewVisibility(ViewIds.recordingDot, pausado ? View.GONE : View.VISIBLE);
            /* cronometro parado enquanto pausado */
            views.setChronometer(ViewIds.runTimer, SystemClock.elapsedRealtime() - decorrido, null, !pausado);
            views.setTextViewText(ViewIds.runDistance, distancia);
            views.setContentDescription(ViewIds.pauseButton, pausar);
            views.setContentDescription(ViewIds.finishButton, terminar);
            if (layout == Layouts.runLarge) {
                views.setTextViewText(ViewIds.pauseLabel, pausar);
                views.setTextViewText(ViewIds.finishLabel, terminar);
            }
            // The icon shows the action a tap will take: play while paused, pause while recording.
            views.setImageViewResource(ViewIds.pauseIcon, pausado ? IconRes.icPlay : IconRes.icPause);
            // Paused state sends RETOMAR and recording sends PAUSAR to GravadorDoRun under request
            // code 4841, with finish on 4842.
            views.setOnClickPendingIntent(ViewIds.pauseButton, WidgetDoWalks.helper.getServicePendingIntent(context, pausado ? "com.pelmedor.health.run.RETOMAR" : "com.pelmedor.health.run.PAUSAR", 4841));
            views.setOnClickPendingIntent(ViewIds.finishButton, WidgetDoWalks.helper.getServicePendingIntent(context, "com.pelmedor.health.run.TERMINAR", 4842));
            // Tapping the card outside its buttons opens the main activity at "walks-trocar" with
            // its own request code 4843.
            views.setOnClickPendingIntent(ViewIds.runRoot, WidgetDoWalks.helper.getSwitchPendingIntent(context, "walks-trocar", 4843));
            return views;
        }

        private final Uri buildAppUri(String destino) {
            // The destination is percent-encoded into the "ir" query parameter; "walks-trocar" has
            // only unreserved characters and passes through unchanged.
            return Uri.parse("https://walks-app.example/app/?ir=" + Uri.encode(destino));
        }

        public final Intent buildOpenIntent(Context context, String destino) {
            // The explicit component sends this VIEW intent only to the main activity, and a new
            // task is required when starting from outside an activity.
            return new Intent().setComponent(AppComponents.INSTANCE.mainActivity(context)).setAction("android.intent.action.VIEW").setData(buildAppUri(destino)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        public final Intent buildSportIntent(String tipo) {
            // Holds only the "tipo" extra, the same key the start intent in buildSummaryViews uses
            // for the sport.
            return new Intent().putExtra("tipo", tipo);
        }

        /**
         * Runs only while a recording is active; it redraws the other widget family and swaps each
         * of this provider's widgets to run views, without a list reload since run layouts set no
         * adapter.
         */
        public final void refreshDistanceWidgets(Context context) {
            try {
                if (GravadorDoRun.Companion.isActive(new RunListener(context), System.currentTimeMillis())) {
                    WidgetDosTres.Companion.redraw(context);
                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                    int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, (Class<?>) WidgetDoWalks.class));
                    for (int i : widgetIds) {
                        widgetManager.updateAppWidget(i, buildRunWidgetViews(context));
                    }
                }
            } catch (Exception e) {
                // Failures are logged and swallowed so a distance update never throws into the
                // caller.
                Log.w("WalksWidget", "Nao deu para atualizar o km do widget", e);
            }
        }

        /**
         * Null or unknown sports are ignored; a known one becomes the last sport, its count rises
         * by one (for example 3 to 4) and the time is stamped, all in one apply, before every
         * widget is redrawn.
         */
        public final void recordSportUse(Context context, String esporte) {
            if (esporte != null) {
                if (WidgetDoWalks.getSports().containsKey(esporte)) {
                    try {
                        SharedPreferences prefs = context.getSharedPreferences("pelmedor_widget_walks", Context.MODE_PRIVATE);
                        prefs.edit().putString("ultimo_esporte", esporte).putInt("usos_" + esporte, prefs.getInt("usos_" + esporte, 0) + 1).putLong("ultimo_em", System.currentTimeMillis()).apply();
                        // Redrawing right after the write lets ordering and the last-use label
                        // reflect this use.
                        refreshAllWidgets(context);
                    } catch (Exception e) {
                        Log.w("WalksWidget", "Nao deu para anotar o esporte", e);
                    }
                }
            }
        }

        public final void refreshAllWidgets(Context context) {
            // The other widget family is redrawn before, and outside, the try below, so only this
            // provider's work is caught and logged.
            WidgetDosTres.Companion.redraw(context);
            try {
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, (Class<?>) WidgetDoWalks.class));
                // With no placed widgets there is nothing to build or notify.
                if (widgetIds.length != 0) {
                    for (int i : widgetIds) {
                        widgetManager.updateAppWidget(i, buildWidgetViews(context, i));
                    }
                    widgetManager.notifyAppWidgetViewDataChanged(widgetIds, ViewIds.sportList);
                }
            } catch (Exception e) {
                Log.w("WalksWidget", "Nao deu para redesenhar o widget", e);
            }
        }

        private final PendingIntent getSwitchPendingIntent(Context context, String destino, int requestCode) {
            // The destination lives in the data URI, so intents with different destinations stay
            // distinct even under the same request code.
            return PendingIntent.getActivity(context, requestCode, buildOpenIntent(context, destino), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        private final PendingIntent getServicePendingIntent(Context context, String acao, int requestCode) {
            // The action names the recorder command and "do_widget" marks the request as coming
            // from the widget.
            Intent servico = new Intent(context, GravadorDoRun.class).setAction(acao).putExtra("do_widget", true);

            // The command is started as a foreground service.
            return PendingIntent.getForegroundService(context, requestCode, servico, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }
}
