/*
 * Gathers the string resource ids for the reminder notifications in one holder that cannot be
 * instantiated, grouped per reminder as channel name, channel description, title and text.
 */
package recursos;

import com.pelmedor.health.R;

/** Ids das strings dos lembretes e do relogio. */
public final class StringIds {
    /**
     * The private constructor leaves the class as a plain constant holder.
     */
    private StringIds() {
    }

    /**
     * Water reminder group: channel name and description first, then notification title and text.
     */
    public static final int canalAgua = R.string.canal_agua;
    public static final int descricaoCanalAgua = R.string.descricao_canal_agua;
    public static final int tituloAgua = R.string.titulo_agua;
    public static final int textoAgua = R.string.texto_agua;
    /**
     * Daily-tip group, in the same order as the water group.
     */
    public static final int canalDica = R.string.canal_dica;
    public static final int descricaoCanalDica = R.string.descricao_canal_dica;
    public static final int tituloDica = R.string.titulo_dica;
    public static final int textoDica = R.string.texto_dica;
    /**
     * Dose group, in the same order as the water group.
     */
    public static final int canalDose = R.string.canal_dose;
    public static final int descricaoCanalDose = R.string.descricao_canal_dose;
    public static final int tituloDose = R.string.titulo_dose;
    public static final int textoDose = R.string.texto_dose;
    /**
     * The break group has a channel name, title and text but no channel description.
     */
    public static final int canalPausa = R.string.canal_pausa;
    public static final int tituloPausa = R.string.titulo_pausa;
    public static final int textoPausa = R.string.texto_pausa;
    /**
     * The watch group has only a channel name and description, with no title or text.
     */
    public static final int canalRelogioNome = R.string.canal_relogio_nome;
    public static final int canalRelogioDescricao = R.string.canal_relogio_descricao;
}
