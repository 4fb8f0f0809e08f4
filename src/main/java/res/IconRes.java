package res;

import com.pelmedor.health.R;

/** Ids dos ícones do envio da água. */
public final class IconRes {
    private IconRes() {
    }

    public static final int icon = R.drawable.ic_notificacao;
}
