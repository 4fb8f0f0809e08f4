package com.pelmedor.health.run;

import java.util.Locale;

/** A distância de uma gravação como o widget mostra: metros até 1 km, depois km com duas casas. */
public final class DistanceFormat {
    public static final DistanceFormat INSTANCE = new DistanceFormat();

    private DistanceFormat() {
    }

    /** {@code metros} como "850 m" ou "1,25 km" (separador decimal do idioma). */
    public final String format(double metros, Locale idioma) {
        double m = Double.isNaN(metros) || metros < 0 ? 0.0 : metros;
        // Abaixo de 999,5 m o arredondamento ainda dá metros; daí para cima, km.
        if (m < 999.5) {
            return String.format(idioma, "%d m", Math.round(m));
        }
        return String.format(idioma, "%.2f km", m / 1000.0);
    }
}
