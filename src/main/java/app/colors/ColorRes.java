package app.colors;

import com.pelmedor.health.R;

/** Ids das cores do app. */
public final class ColorRes {
    private ColorRes() {
    }

    public static final int magenta = R.color.magenta;
    public static final int azul = R.color.azul;
}
