/*
 * Keeps the daily-tip settings in a private SharedPreferences file named pelmedor_dica, one getter
 * and setter per key; unset strings read as null and the on switch as false.
 */
package preferencias

import android.content.Context

/** Preferencias da dica do dia: ligada, hora "HH:mm", data-fim e o ultimo dia avisado. */
class DicaPrefs(context: Context) {
    /**
     * The application context is used, so holding this object does not keep an activity alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences("pelmedor_dica", Context.MODE_PRIVATE)

    fun ativo(): Boolean = prefs.getBoolean("ativo", false)
    /**
     * Each setter writes with apply: the new value is visible at once in memory and reaches disk
     * asynchronously.
     */
    fun setAtivo(ativo: Boolean) = prefs.edit().putBoolean("ativo", ativo).apply()
    fun hora(): String? = prefs.getString("hora", null)
    fun setHora(hora: String) = prefs.edit().putString("hora", hora).apply()
    fun dataFim(): String? = prefs.getString("data_fim", null)
    fun setDataFim(dataFim: String) = prefs.edit().putString("data_fim", dataFim).apply()
    fun ultimoAviso(): String? = prefs.getString("ultimo_aviso", null)
    fun setUltimoAviso(dia: String) = prefs.edit().putString("ultimo_aviso", dia).apply()
}
