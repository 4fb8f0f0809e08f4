package app.res;

import com.pelmedor.health.R;

/** Ids dos icones dos avisos de sincronizacao. */
public final class DrawableIds {
    private DrawableIds() {
    }

    public static final int smallIcon = R.drawable.ic_notificacao;
}
