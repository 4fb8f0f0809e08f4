package com.pelmedor.health.run;

/** Qual cartão da pilha de esportes fica na frente. */
public final class ChildIndex {
    public static final ChildIndex INSTANCE = new ChildIndex();

    private ChildIndex() {
    }

    /**
     * O primeiro da lista (o último esporte usado) fica na frente; a pilha vazia mostra o seu
     * aviso de vazio, e o índice fica em 0.
     */
    public final int indexOf(int quantos) {
        return 0;
    }
}
