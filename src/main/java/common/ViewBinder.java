package common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.widget.RemoteViews;

import kotlin.jvm.functions.Function1;

/**
 * Pinta as views de um widget com as cores de {@link WidgetPalette}; cada chamada escolhe a cor
 * pela função que recebe a paleta.
 */
public final class ViewBinder {
    private final WidgetPalette.Colors colors;

    public ViewBinder(Context context) {
        this.colors = WidgetPalette.colors(context);
    }

    public void tintBackground(RemoteViews views, int viewId, Function1<? super WidgetPalette.Colors, Integer> color) {
        int value = color.invoke(colors);
        // Android 12+ tints the background drawable and keeps its shape; before that the colour
        // replaces the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setColorStateList(viewId, "setBackgroundTintList", ColorStateList.valueOf(value));
        } else {
            views.setInt(viewId, "setBackgroundColor", value);
        }
    }

    public void tintImage(RemoteViews views, int viewId, Function1<? super WidgetPalette.Colors, Integer> color) {
        views.setInt(viewId, "setColorFilter", color.invoke(colors));
    }

    public void tintText(RemoteViews views, int viewId, Function1<? super WidgetPalette.Colors, Integer> color) {
        views.setTextColor(viewId, color.invoke(colors));
    }
}
