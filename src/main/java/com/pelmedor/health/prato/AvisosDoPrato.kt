/*
 * Ends each photo upload with one notice. The four public methods pick the result key, the
 * calories and the localized title and text, and all of them go through avisar. avisar first
 * records the result in ShipmentState and redraws the widget, and only then tries to post. The
 * widget therefore shows the outcome even when notifications are off or posting fails.
 */
package com.pelmedor.health.prato

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.launcher.LauncherIconSwitcher
import bilingual.LocaleManager
import com.pelmedor.health.R

/**
 * Os avisos com que [EnvioDoPrato] termina cada foto: um por envio (o mesmo envio troca o aviso
 * em vez de empilhar), cada um abrindo o app na tela do prato. Cada aviso tambem guarda em
 * [ShipmentState] como a foto terminou e redesenha o widget.
 */
object AvisosDoPrato {
    private const val CANAL = "prato_analise"
    private const val TAG = "prato"

    fun avisarFalha(context: Context, envio: String, mensagem: String) {
        // A failure stores 0 calories, and the given message is used as the text as it stands.
        avisar(context, envio, "falhou", 0, LocaleManager.text(context, R.string.prato_aviso_falha), mensagem)
    }

    fun avisarPronto(context: Context, envio: String, analiseId: String, pratos: List<String>, calorias: Int) {
        // An empty dish list uses the text without items, with only the calories filled in.
        // Otherwise the dishes are joined as in "rice, beans" before the calories.
        val texto = if (pratos.isEmpty()) {
            LocaleManager.format(context, R.string.prato_aviso_pronto_sem_itens, calorias)
        } else {
            LocaleManager.format(context, R.string.prato_aviso_pronto_texto, pratos.joinToString(", "), calorias)
        }
        Log.i("NutriPrato", "Analise $analiseId do envio $envio pronta")
        avisar(context, envio, "pronto", calorias, LocaleManager.text(context, R.string.prato_aviso_pronto), texto)
    }

    fun avisarSemComida(context: Context, envio: String) {
        avisar(
            context, envio, "sem_comida", 0,
            LocaleManager.text(context, R.string.prato_aviso_sem_comida),
            LocaleManager.text(context, R.string.prato_aviso_sem_comida_texto),
        )
    }

    fun avisarDesistencia(context: Context, envio: String) {
        avisar(
            context, envio, "desistiu", 0,
            LocaleManager.text(context, R.string.prato_aviso_desistencia),
            LocaleManager.text(context, R.string.prato_aviso_desistencia_texto),
        )
    }

    private fun avisar(context: Context, envio: String, resultado: String, calorias: Int, titulo: String, texto: String) {
        // concluir ignores an upload that is no longer the latest, so a late notice for an older
        // photo leaves the widget state alone.
        ShipmentState.concluir(context, envio, resultado, calorias)
        AcompanhamentoDoEnvio.redesenhar(context)
        try {
            val gerente = NotificationManagerCompat.from(context)
            // Returning here still keeps the stored result and the redraw done above.
            if (!gerente.areNotificationsEnabled()) {
                Log.i("NutriPrato", "Notificacoes desligadas: o envio $envio termina sem aviso.")
                return
            }
            // Creating a channel that already exists does not fail. It can refresh the name and
            // description in the current language.
            gerente.createNotificationChannel(
                NotificationChannel(CANAL, LocaleManager.text(context, R.string.prato_canal), NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = LocaleManager.text(context, R.string.prato_canal_descricao) },
            )
            // The request code comes from the upload id, so each upload gets its own PendingIntent
            // for opening the plate screen.
            val abrir = PendingIntent.getActivity(
                context,
                envio.hashCode(),
                Navegacao.padrao.intent(context, "prato"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val aviso = NotificationCompat.Builder(context, CANAL)
                .setSmallIcon(R.drawable.ic_notificacao)
                .setColor(LauncherIconSwitcher.savedColorValue(context))
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                .setAutoCancel(true)
                .setContentIntent(abrir)
                .build()
            // The tag plus the id's hash lets a later notice for the same upload replace the
            // earlier one, while notices for different uploads stack.
            gerente.notify(TAG, envio.hashCode(), aviso)
        } catch (e: SecurityException) {
            // Only SecurityException is caught here; other exceptions reach the caller, after the
            // result has already been stored.
            Log.w("NutriPrato", "Sem permissao para avisar do envio $envio", e)
        }
    }
}
