package com.pelmedor.health.run;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Os esportes que o Walks grava, na ordem de apresentação. */
public final class SportsRegistry {
    public static final SportsRegistry INSTANCE = new SportsRegistry();

    private SportsRegistry() {
    }

    /** The sports of the widget's table, in its order. */
    public final List<String> all() {
        return new ArrayList<>(WidgetDoWalks.getSports().keySet());
    }

    /**
     * O último esporte usado primeiro; depois os mais usados, e, entre os de mesmo uso, a ordem
     * do registro. Um último esporte fora do registro não entra.
     */
    public final List<String> orderedBy(String ultimo, Map<String, Integer> usos) {
        List<String> ordem = all();
        // A ordenação é estável: empates ficam na ordem do registro.
        ordem.sort((a, b) -> Integer.compare(usosDe(usos, b), usosDe(usos, a)));
        if (ultimo != null && ordem.remove(ultimo)) {
            ordem.add(0, ultimo);
        }
        return ordem;
    }

    private static int usosDe(Map<String, Integer> usos, String esporte) {
        Integer n = usos.get(esporte);
        return n == null ? 0 : n;
    }
}
