package com.pelmedor.health.run;

import java.util.List;

/** O programa de treino como o widget o usa para filtrar os esportes. */
public final class WidgetPlan {
    private WidgetPlan() {
    }

    /** Os esportes do programa guardado no celular (RunPrefs). */
    public record CachedSchedule(List<String> entries) {
    }
}
