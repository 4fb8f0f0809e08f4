package com.pelmedor.health.voz;

import java.util.List;

/**
 * Regras do Registro por Voz: quando consultar o backend, o idioma do reconhecedor, o texto
 * aceito, o id de cada envio, o total de água de um registro e quando reenviar.
 */
public final class RetryPolicy {

    public static final RetryPolicy padrao = new RetryPolicy();

    /** A query of the voice flag runs at most once an hour. */
    private static final long INTERVALO_DA_CONSULTA_MS = 60L * 60L * 1000L;
    /** A record send gets at most this many runs: the first plus five retries. */
    private static final int MAXIMO_DE_TENTATIVAS = 6;

    /** A drink of a confirmed record: its code, as the backend sends it, and its amount. */
    public record Bebida(String bebida, int ml) {
    }

    private RetryPolicy() {
    }

    /**
     * True when signed in and the last query is an interval old, never ran (0) or lies in the
     * future (the clock was set back).
     */
    public boolean deveAgendar(long ultima, long agora, boolean logado) {
        if (!logado) return false;
        return ultima <= 0L || agora < ultima || agora - ultima >= INTERVALO_DA_CONSULTA_MS;
    }

    /** The recognizer's language tag for the app language ("pt" or "en"). */
    public String codigoDeIdioma(String idioma) {
        return "en".equals(idioma) ? "en-US" : "pt-BR";
    }

    /** The recognized text trimmed, or null when there is none or it is blank. */
    public String textoReconhecido(String texto) {
        if (texto == null) return null;
        String limpo = texto.trim();
        return limpo.isEmpty() ? null : limpo;
    }

    /** Voice records get a "v-" id, as the water widget's own get "w-". */
    public String gerarEnvioId(String uuid) {
        return "v-" + uuid;
    }

    /** The water millilitres of a record: only water counts, and a negative amount counts as 0. */
    public int totalMl(List<Bebida> bebidas) {
        int total = 0;
        for (Bebida bebida : bebidas) {
            if ("agua".equals(bebida.bebida())) total += Math.max(0, bebida.ml());
        }
        return total;
    }

    /**
     * A send that failed for the network (code 0), a timeout (408), a rate limit (429) or the
     * server (5xx) is retried while [tentativa] (1 for the first run) is below the maximum.
     */
    public boolean deveRetentar(int codigo, int tentativa) {
        boolean temporaria = codigo == 0 || codigo == 408 || codigo == 429 || codigo >= 500;
        return temporaria && tentativa < MAXIMO_DE_TENTATIVAS;
    }
}
