/*
 * Keeps the dose-reminder settings in a private SharedPreferences file named pelmedor_dose: the
 * switch, the day and time of the dose, and the day already notified.
 */
package preferencias

import android.content.Context

/** Preferencias do aviso de dose: ligado, dia "YYYY-MM-DD", hora "HH:mm" e o dia ja avisado. */
class DosePrefs(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("pelmedor_dose", Context.MODE_PRIVATE)

    fun ativo(): Boolean = prefs.getBoolean("ativo", false)
    fun setAtivo(ativo: Boolean) = prefs.edit().putBoolean("ativo", ativo).apply()
    fun dia(): String? = prefs.getString("dia", null)
    fun setDia(dia: String) = prefs.edit().putString("dia", dia).apply()
    fun hora(): String? = prefs.getString("hora", null)
    fun setHora(hora: String) = prefs.edit().putString("hora", hora).apply()
    fun diaAvisado(): String? = prefs.getString("dia_avisado", null)
    /**
     * Passing null here acts as removing dia_avisado, so diaAvisado reads null again afterwards.
     */
    fun setDiaAvisado(dia: String?) = prefs.edit().putString("dia_avisado", dia).apply()
}
