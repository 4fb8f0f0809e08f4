/*
 * Builds a snapshot of twelve widget colours from a Context. Eleven come from colour resources
 * read through ContextCompat, so the configuration of the given context picks the light or night
 * values. The primary comes from LauncherIconSwitcher.savedColorValue instead of a resource.
 * ViewBinder takes one snapshot in its constructor and passes it to the getter each call receives,
 * so a colour changed later shows only in a binder built after the change.
 */
package common;

import android.content.Context;

import androidx.core.content.ContextCompat;

import app.launcher.LauncherIconSwitcher;

import com.pelmedor.health.R;

/**
 * Cores dos widgets: a cor escolhida no app (magenta ou azul) sobre a superfície clara ou escura
 * do modo noturno do sistema (res/values-night).
 */
public final class WidgetPalette {
    public static final WidgetPalette INSTANCE = new WidgetPalette();

    private WidgetPalette() {
    }

    /**
     * Every colour is resolved again on each call and nothing is cached, so code that tints many
     * views should keep one result, as ViewBinder does.
     */
    public static Colors colors(Context context) {
        // The arguments are positional and all of them are ints, so swapping two here still
        // compiles but paints the wrong slots; keep the order of the Colors constructor.
        return new Colors(
                ContextCompat.getColor(context, R.color.widget_background),
                ContextCompat.getColor(context, R.color.widget_surface),
                ContextCompat.getColor(context, R.color.widget_surface_variant),
                ContextCompat.getColor(context, R.color.widget_container),
                LauncherIconSwitcher.savedColorValue(context),
                ContextCompat.getColor(context, R.color.widget_on_primary),
                ContextCompat.getColor(context, R.color.widget_accent),
                ContextCompat.getColor(context, R.color.widget_on_accent),
                ContextCompat.getColor(context, R.color.widget_text),
                ContextCompat.getColor(context, R.color.widget_text_muted),
                ContextCompat.getColor(context, R.color.widget_success),
                ContextCompat.getColor(context, R.color.widget_error));
    }

    public static final class Colors {
        private final int background;
        private final int surface;
        private final int surfaceVariant;
        private final int container;
        private final int primary;
        private final int onPrimary;
        private final int accent;
        private final int onAccent;
        private final int text;
        private final int textMuted;
        private final int success;
        private final int error;

        /**
         * The constructor is package-private, so only code in the common package can build a
         * palette, normally through colors(context).
         */
        Colors(int background, int surface, int surfaceVariant, int container, int primary, int onPrimary,
               int accent, int onAccent, int text, int textMuted, int success, int error) {
            this.background = background;
            this.surface = surface;
            this.surfaceVariant = surfaceVariant;
            this.container = container;
            this.primary = primary;
            this.onPrimary = onPrimary;
            this.accent = accent;
            this.onAccent = onAccent;
            this.text = text;
            this.textMuted = textMuted;
            this.success = success;
            this.error = error;
        }

        public int getBackground() { return background; }
        public int getSurface() { return surface; }
        public int getSurfaceVariant() { return surfaceVariant; }
        public int getContainer() { return container; }
        /** The colour picked in the app (magenta or azul). */
        public int getPrimary() { return primary; }
        public int getOnPrimary() { return onPrimary; }
        public int getAccent() { return accent; }
        public int getOnAccent() { return onAccent; }
        public int getText() { return text; }
        public int getTextMuted() { return textMuted; }
        public int getSuccess() { return success; }
        public int getError() { return error; }
    }
}
