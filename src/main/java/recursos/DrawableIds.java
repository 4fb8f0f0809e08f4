/*
 * Exposes the notification icon's resource id under two names; both fields hold the same drawable.
 */
package recursos;

import com.pelmedor.health.R;

/** Ids dos icones das notificacoes. */
public final class DrawableIds {
    private DrawableIds() {
    }

    public static final int icone = R.drawable.ic_notificacao;
    public static final int iconeNotificacao = R.drawable.ic_notificacao;
}
