/*
 * Builds the remote-views factory for a collection widget. The widget id and five card layout
 * options are read from the intent extras into a Cartao value. That value is handed, with the
 * application context, to FabricaDeCartoes. Cartao is an immutable value whose equality, hash and
 * text form cover all five fields.
 */
package com.pelmedor.health.run;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

public final class ServicoDaPilhaDoWalks extends RemoteViewsService {

    /**
     * Has no members beyond a private constructor, so the static field below is its only instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();

    /**
     * Card size and the three display flags. Every field is final and set only in the constructor.
     */
    public static final class Cartao {

        public Cartao(int largura, int altura, boolean comDica, boolean comIcone, boolean comNome) {
            this.largura = largura;
            this.altura = altura;
            this.comDica = comDica;
            this.comIcone = comIcone;
            this.comNome = comNome;
        }

        public final int getAltura() {
            return this.altura;
        }

        public final boolean getComDica() {
            return this.comDica;
        }

        public final boolean getComIcone() {
            return this.comIcone;
        }

        public final boolean getComNome() {
            return this.comNome;
        }

        public final int getLargura() {
            return this.largura;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Cartao)) {
                return false;
            }
            Cartao cartao = (Cartao) obj;
            if (this.largura != cartao.largura) {
                return false;
            }
            if (this.altura != cartao.altura) {
                return false;
            }
            if (this.comDica != cartao.comDica) {
                return false;
            }
            if (this.comIcone != cartao.comIcone) {
                return false;
            }
            return this.comNome == cartao.comNome;
        }

        @Override
        public int hashCode() {
            // Folds the fields in declaration order with multiplier 31; Boolean.hashCode gives
            // 1231 for true and 1237 for false. Example: width 2, height 1, all flags false gives
            // ((((2·31+1)·31+1237)·31+1237)·31+1237) = 3105174.
            return (((((((Integer.hashCode(this.largura) * 31) + Integer.hashCode(this.altura)) * 31) + Boolean.hashCode(this.comDica)) * 31) + Boolean.hashCode(this.comIcone)) * 31) + Boolean.hashCode(this.comNome);
        }

        @Override
        public String toString() {
            return "Cartao(largura=" + this.largura + ", altura=" + this.altura + ", comDica=" + this.comDica + ", comIcone=" + this.comIcone + ", comNome=" + this.comNome + ')';
        }

        private final int altura;
        private final boolean comDica;
        private final boolean comIcone;
        private final boolean comNome;
        private final int largura;
    }

    @Override // android.widget.RemoteViewsService
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        Context applicationContext = getApplicationContext();
        // A missing widget id becomes 0.
        int appWidgetId = intent.getIntExtra("appWidgetId", 0);
        // Missing sizes default to 0, while missing flags default to true, so an intent without
        // extras shows hint, icon and name.
        Cartao cartao = new Cartao(intent.getIntExtra("cartao_largura", 0), intent.getIntExtra("cartao_altura", 0), intent.getBooleanExtra("cartao_dica", true), intent.getBooleanExtra("cartao_icone", true), intent.getBooleanExtra("cartao_nome", true));
        return new FabricaDeCartoes(applicationContext, appWidgetId, cartao);
    }
}
