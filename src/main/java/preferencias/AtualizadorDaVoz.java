package preferencias;

import android.content.Context;

import com.pelmedor.health.agua.WidgetDeAgua;
import com.pelmedor.health.prato.WidgetDoPrato;

/**
 * Redesenha os widgets que mostram o botão do Registro por Voz (a faixa extra dos widgets de água
 * e o rodapé dos do prato) quando ele liga ou desliga.
 */
public final class AtualizadorDaVoz {
    private AtualizadorDaVoz() {
    }

    public static void atualizar(Context context) {
        // Each also redraws WidgetDosTres, whose rows are built by these widgets.
        WidgetDeAgua.Companion.updateAllWidgets(context);
        WidgetDoPrato.Companion.refreshAll(context);
    }
}
