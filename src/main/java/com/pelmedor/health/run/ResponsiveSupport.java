package com.pelmedor.health.run;

import android.os.Build;

/** Layouts por tamanho (um RemoteViews por SizeF) só existem a partir do Android 12. */
public final class ResponsiveSupport {
    private ResponsiveSupport() {
    }

    public static void ensure() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw new UnsupportedOperationException("Layouts por tamanho pedem o Android 12 (API 31)");
        }
    }
}
