package sessao;

import envios.ValidadorDeEnvio;

/**
 * O portao dos envios do relogio: so deixa passar um envio cujo id e valido, porque o id vira o
 * nome do arquivo gravado no celular e o nome do trabalho que o envia.
 */
public final class SendGate {
    private static final SendGate GATE = new SendGate();

    private SendGate() {
    }

    public static SendGate gate() {
        return GATE;
    }

    public boolean allows(String envio) {
        return ValidadorDeEnvio.Companion.obter().valido(envio);
    }
}
