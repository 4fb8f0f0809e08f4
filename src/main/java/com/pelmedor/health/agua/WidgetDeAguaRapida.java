package com.pelmedor.health.agua;

/**
 * Widget rápido: botões +250 e +500 mL, reutilizando a lógica de registro do {@link WidgetDeAgua}.
 */
public final class WidgetDeAguaRapida extends WidgetDeAgua {
    /**
     * Makes onUpdate draw the two-button quick views.
     */
    @Override protected boolean isCompact() {
        return true;
    }
}
