package com.pelmedor.health.prato

import android.content.Context
import androidx.work.WorkManager
import bilingual.LocaleManager
import com.pelmedor.health.R

/**
 * O que o widget sabe da ultima foto: quando foi tirada ([AcompanhamentoDoEnvio.iniciar]), se
 * ainda esta subindo (o trabalho de subida de [EnvioDoPrato] ainda nao terminou) e como
 * terminou (o aviso que [AvisosDoPrato] deu para ela).
 */
object ShipmentState {
    private const val PREFS = "prato_envio"

    class Shipment(val timeMillis: Long, val detail: String)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** A ultima foto que ja subiu; null sem foto ou enquanto ela sobe. */
    fun lastShipment(context: Context): Shipment? {
        val prefs = prefs(context)
        if (prefs.getString("envio", null) == null || isSending(context)) return null
        val detalhe = when (prefs.getString("resultado", null)) {
            "pronto" -> LocaleManager.format(context, R.string.prato_estado_pronto, prefs.getInt("calorias", 0))
            "sem_comida" -> LocaleManager.text(context, R.string.prato_estado_sem_comida)
            "falhou" -> LocaleManager.text(context, R.string.prato_estado_falhou)
            "desistiu" -> LocaleManager.text(context, R.string.prato_estado_desistiu)
            else -> LocaleManager.text(context, R.string.prato_estado_analisando)
        }
        return Shipment(prefs.getLong("hora", 0L), detalhe)
    }

    /** A subida da ultima foto (o trabalho unico "prato_<envio>") ainda nao terminou. */
    fun isSending(context: Context): Boolean {
        val envio = prefs(context).getString("envio", null) ?: return false
        return runCatching {
            WorkManager.getInstance(context).getWorkInfosForUniqueWork("prato_$envio").get()
                .any { !it.state.isFinished }
        }.getOrDefault(false)
    }

    fun comecar(context: Context, envio: String, hora: Long) {
        prefs(context).edit().clear().putString("envio", envio).putLong("hora", hora).apply()
    }

    /** Guarda como o envio terminou; o de uma foto mais antiga que a ultima nao muda nada. */
    fun concluir(context: Context, envio: String, resultado: String, calorias: Int = 0) {
        val prefs = prefs(context)
        if (prefs.getString("envio", null) != envio) return
        prefs.edit().putString("resultado", resultado).putInt("calorias", calorias).apply()
    }
}
