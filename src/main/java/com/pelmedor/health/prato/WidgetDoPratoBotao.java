package com.pelmedor.health.prato;

// The same widget as WidgetDoPrato, drawn without the sending status.
public final class WidgetDoPratoBotao extends WidgetDoPrato {
    /**
     * Never assigned, so it stays false: onUpdate draws without the sending status.
     */
    private boolean showStatus;

    @Override
    protected boolean showsStatus() {
        return showStatus;
    }
}
