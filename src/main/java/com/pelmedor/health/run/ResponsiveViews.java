package com.pelmedor.health.run;

import android.util.SizeF;
import android.widget.RemoteViews;

import java.util.LinkedHashMap;
import java.util.Map;

/** Um RemoteViews que o launcher troca conforme o tamanho do widget (Android 12+). */
public final class ResponsiveViews {
    private ResponsiveViews() {
    }

    public static RemoteViews build(Map<SizeF, RemoteViews> porTamanho) {
        return new RemoteViews(new LinkedHashMap<>(porTamanho));
    }
}
