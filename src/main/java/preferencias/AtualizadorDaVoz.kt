package preferencias

import android.content.Context
import com.pelmedor.health.agua.WidgetDeAgua

/** Redesenha os widgets que mostram o botao do Registro por Voz quando ele liga ou desliga. */
object AtualizadorDaVoz {
    @JvmStatic
    fun atualizar(context: Context) {
        // The voice button sits in the water widgets' extras area; this also redraws WidgetDosTres.
        WidgetDeAgua.Companion.updateAllWidgets(context)
    }
}
