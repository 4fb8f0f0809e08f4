package preferencias;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferências do Walks: o programa de treino que o app deixou guardado no celular. */
public final class RunPrefs {
    private final SharedPreferences prefs;

    public RunPrefs(Context context) {
        this.prefs = context.getSharedPreferences("pelmedor_run_prefs", Context.MODE_PRIVATE);
    }

    /** Os esportes do programa separados por vírgula, ou null sem programa. */
    public final String schedule() {
        return prefs.getString("programa", null);
    }
}
