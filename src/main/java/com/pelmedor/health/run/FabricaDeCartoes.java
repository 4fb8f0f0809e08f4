/*
 * Builds the cards of a Walks widget collection, one per sport that `WidgetDoWalks.helper` reports
 * as available. `onDataSetChanged` copies that list into `esportes`. `getCount` and `getViewAt`
 * both read from this one list, so a card's position always matches the sport it shows. Each card
 * is tinted through `ViewBinder`, filled with the sport's icon, name and hint, and given a fill-in
 * intent. The `cartao` passed in decides which of those three parts stay visible.
 */
package com.pelmedor.health.run;

import android.content.Context;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import bilingual.LocaleManager;

import common.ViewBinder;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

/**
 * Os cartões da pilha de esportes do widget do Walks, um por esporte disponível, na ordem de
 * {@link WidgetDoWalks.WidgetWalksHelper#getAvailableSports}. O toque num cartão completa o
 * modelo do widget com o esporte ({@code buildSportIntent}).
 */
public final class FabricaDeCartoes implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private final int appWidgetId;
    private final ServicoDaPilhaDoWalks.Cartao cartao;
    /**
     * Starts empty, so `getCount` reports 0 until the first `onDataSetChanged` fills it.
     */
    private List<String> esportes = new ArrayList<>();

    public FabricaDeCartoes(Context context, int appWidgetId, ServicoDaPilhaDoWalks.Cartao cartao) {
        this.context = context;
        this.appWidgetId = appWidgetId;
        this.cartao = cartao;
    }

    @Override
    public void onCreate() {
        // Loading happens in `onDataSetChanged`, so the first load and every later refresh take
        // the same path.
        onDataSetChanged();
    }

    @Override
    public void onDataSetChanged() {
        // A fresh copy keeps `esportes` fixed between refreshes, whatever the helper's list does
        // meanwhile.
        esportes = new ArrayList<>(WidgetDoWalks.helper.getAvailableSports(context));
    }

    @Override
    public void onDestroy() {
        // Emptying the list makes any count or card asked for after destroy come out as 0 or
        // blank.
        esportes = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return esportes.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews views = new RemoteViews(context.getPackageName(), Layouts.walksCardItem);
        // A position outside the list gets an unfilled card instead of an exception. For example,
        // with 3 sports, position 3 returns the bare layout.
        if (position < 0 || position >= esportes.size()) {
            return views;
        }
        String tipo = esportes.get(position);
        // The pair's first value is the display name and its second is the drawable id shown in
        // the icon view.
        Pair<String, Integer> esporte = WidgetDoWalks.helper.resolveSportIcon(context, tipo);
        String nome = esporte.getFirst();
        ViewBinder binder = new ViewBinder(context);
        binder.tintBackground(views, ViewIds.cardRoot, it -> it.getSurfaceVariant());
        binder.tintText(views, ViewIds.sportName, it -> it.getText());
        binder.tintText(views, ViewIds.cardHint, it -> it.getTextMuted());
        views.setImageViewResource(ViewIds.sportIcon, esporte.getSecond());
        views.setTextViewText(ViewIds.sportName, nome);
        views.setTextViewText(ViewIds.cardHint, LocaleManager.text(context, StringRes.cardHint));
        // 8 is GONE and 0 is VISIBLE: a small card drops the hint, then the name, then the icon.
        views.setViewVisibility(ViewIds.sportIcon, cartao.getComIcone() ? 0 : 8);
        views.setViewVisibility(ViewIds.sportName, cartao.getComNome() ? 0 : 8);
        views.setViewVisibility(ViewIds.cardHint, cartao.getComDica() ? 0 : 8);
        // The accessibility label puts the sport name into the `widgetSport` format string.
        views.setContentDescription(ViewIds.cardRoot, LocaleManager.format(context, StringRes.widgetSport, nome));
        // The fill-in intent only adds this sport to the collection's template intent, so a tap
        // without that template does nothing.
        views.setOnClickFillInIntent(ViewIds.cardRoot, WidgetDoWalks.helper.buildSportIntent(tipo));
        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null leaves the launcher to show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and not stable, so a reordered sport list redraws the cards instead of
        // matching them by id.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
