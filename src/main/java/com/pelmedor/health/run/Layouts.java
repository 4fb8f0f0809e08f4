package com.pelmedor.health.run;

import com.pelmedor.health.R;

/** Layouts do widget do Walks: escolha do esporte por tamanho e o cartão da gravação. */
public final class Layouts {
    private Layouts() {
    }

    public static final int walksSmall = R.layout.walks_pequeno;
    public static final int walksWide = R.layout.walks_largo;
    public static final int walksList = R.layout.walks_lista;
    public static final int walksCards = R.layout.walks_cartoes;
    public static final int walksCardItem = R.layout.walks_cartao;
    public static final int runSmall = R.layout.run_pequeno;
    public static final int runLarge = R.layout.run_grande;
}
