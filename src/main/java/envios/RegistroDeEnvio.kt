package envios

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import bilingual.LocaleManager
import com.pelmedor.health.relogio.AcaoDaAtividadeRecusada
import recursos.DrawableIds
import recursos.StringIds

/**
 * O registro de uma atividade do relogio que o servidor recusou: um aviso por envio, com o motivo
 * e os botoes que apagam a atividade ou a enviam de novo ([AcaoDaAtividadeRecusada]).
 */
class RegistroDeEnvio private constructor() {

    companion object {
        private const val CANAL = "pelmedor_walks_relogio"
        private const val AVISO = 4753
        private const val ACAO = "com.pelmedor.health.relogio."

        /** Mostra o aviso da recusa do [envio], com o [motivo] dado pelo servidor. */
        fun registrar(contexto: Context, envio: String, motivo: String) {
            val manager = contexto.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val canal = NotificationChannel(
                CANAL, LocaleManager.text(contexto, StringIds.canalRelogioNome), NotificationManager.IMPORTANCE_DEFAULT)
            canal.description = LocaleManager.text(contexto, StringIds.canalRelogioDescricao)
            manager.createNotificationChannel(canal)
            manager.notify(
                envio, AVISO,
                NotificationCompat.Builder(contexto, CANAL)
                    .setSmallIcon(DrawableIds.iconeNotificacao)
                    .setContentTitle(
                        LocaleManager.text(contexto, "O servidor recusou uma atividade do relógio", "The server refused a watch activity"))
                    .setContentText(motivo)
                    .addAction(0, LocaleManager.text(contexto, "Apagar", "Delete"), botao(contexto, envio, "APAGAR_RECUSADA"))
                    .addAction(0, LocaleManager.text(contexto, "Tentar de novo", "Try again"), botao(contexto, envio, "TENTAR_DE_NOVO"))
                    .build())
        }

        /** Tira o aviso do [envio]. */
        fun remover(contexto: Context, envio: String) {
            (contexto.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(envio, AVISO)
        }

        // The request code tells the envios apart, so each notice keeps its own extra.
        private fun botao(contexto: Context, envio: String, acao: String): PendingIntent =
            PendingIntent.getBroadcast(
                contexto, envio.hashCode(),
                Intent(contexto, AcaoDaAtividadeRecusada::class.java).setAction(ACAO + acao).putExtra("envio", envio),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
