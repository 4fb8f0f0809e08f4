package aparencia;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Decide se as telas do app usam o tema escuro: o ajuste de modo noturno do app manda; sem ajuste,
 * segue o modo noturno do sistema.
 */
public final class Tema {

    public static final Tema padrao = new Tema();

    private Tema() {
    }

    public boolean ehTemaEscuro(int ajusteNoturno, boolean modoEscuroDoSistema) {
        if (ajusteNoturno == AppCompatDelegate.MODE_NIGHT_YES) return true;
        if (ajusteNoturno == AppCompatDelegate.MODE_NIGHT_NO) return false;
        return modoEscuroDoSistema;
    }
}
