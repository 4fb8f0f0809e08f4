package textos;

import com.pelmedor.health.R;

/** Ids das strings dos avisos do envio do prato. */
public final class StringRes {
    private StringRes() {
    }

    public static final int SEM_ACESSO = R.string.prato_sem_acesso;
    public static final int FOTO_SUMIU = R.string.prato_foto_sumiu;
    public static final int TENTATIVAS_ESGOTADAS = R.string.prato_tentativas_esgotadas;
    public static final int ANALISE_SEM_ID = R.string.prato_analise_sem_id;
}
