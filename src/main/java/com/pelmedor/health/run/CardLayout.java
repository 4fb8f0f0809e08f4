package com.pelmedor.health.run;

/**
 * Medidas (em dp) do cartão de esportes para um tamanho de widget, e o que cabe nele: o ícone,
 * o nome e a dica.
 */
public final class CardLayout {
    public static final Companion Companion = new Companion();

    /** Margem do cartão em volta e a linha de cima (último uso e trocar esporte). */
    private static final int MARGEM = 8;
    private static final int CABECALHO = 32;
    /** Recuo da pilha dentro do cartão. */
    private static final int RECUO = 8;

    private CardLayout() {
    }

    public record Spec(int cardWidth, int cardHeight, int listWidth, int listHeight,
                       boolean hint, boolean icon, boolean name) {
    }

    public static final class Companion {
        private Companion() {
        }

        public final Spec forSize(float largura, float altura) {
            int cardWidth = Math.max(0, Math.round(largura) - 2 * MARGEM);
            int cardHeight = Math.max(0, Math.round(altura) - 2 * MARGEM - CABECALHO);
            int listWidth = Math.max(0, cardWidth - 2 * RECUO);
            int listHeight = Math.max(0, cardHeight - 2 * RECUO);
            // O ícone pede 48 dp de altura, o nome 64 de largura; a dica, um cartão grande.
            boolean icon = listHeight >= 48;
            boolean name = listWidth >= 64;
            boolean hint = listHeight >= 110 && listWidth >= 120;
            return new Spec(cardWidth, cardHeight, listWidth, listHeight, hint, icon, name);
        }
    }
}
