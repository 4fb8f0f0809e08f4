/*
 * Holds the string resource ids used by voice logging as constants in a holder that cannot be
 * instantiated; every value comes from the generated R class, so renaming or deleting one of the
 * voz_ strings breaks compilation here rather than failing at runtime.
 */
package recursos;

import com.pelmedor.health.R;

/** Ids das strings do Registro por Voz. */
public final class StringRes {
    /**
     * The private constructor leaves the class as a plain constant holder.
     */
    private StringRes() {
    }

    /**
     * Two unavailability messages, one for access and one for recognition.
     */
    public static final int acessoIndisponivel = R.string.voz_acesso_indisponivel;
    public static final int pedidoDeFala = R.string.voz_pedido_de_fala;
    public static final int reconhecimentoIndisponivel = R.string.voz_reconhecimento_indisponivel;
    /**
     * The sending title and text are separate ids, so each can be worded on its own.
     */
    public static final int tituloEnviando = R.string.voz_titulo_enviando;
    public static final int enviandoTexto = R.string.voz_enviando_texto;
    public static final int tituloDaVoz = R.string.voz_titulo;
    public static final int perguntaPadrao = R.string.voz_pergunta_padrao;
    /**
     * A default error text and a separate one for connection failures.
     */
    public static final int erroPadrao = R.string.voz_erro_padrao;
    public static final int erroDeConexao = R.string.voz_erro_de_conexao;
    public static final int textoOuvido = R.string.voz_texto_ouvido;
    public static final int resumoEntendido = R.string.voz_resumo_entendido;
    public static final int avisoDeAlimentos = R.string.voz_aviso_de_alimentos;
    public static final int alimentosEnviados = R.string.voz_alimentos_enviados;
    /**
     * The last five ids are single words shown to the user as choices.
     */
    public static final int confirmar = R.string.voz_confirmar;
    public static final int tentarDeNovo = R.string.voz_tentar_de_novo;
    public static final int reenviar = R.string.voz_reenviar;
    public static final int cancelar = R.string.voz_cancelar;
    public static final int ok = R.string.voz_ok;
}
