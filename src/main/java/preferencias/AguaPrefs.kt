/*
 * Reads and writes the water reminder settings in the pelmedor_agua preferences, opened from the
 * application context; by default the reminder is off and the interval is 90 minutes.
 */
package preferencias

import android.content.Context

/** Preferencias do lembrete de agua: ligado e intervalo em minutos. */
class AguaPrefs(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("pelmedor_agua", Context.MODE_PRIVATE)

    fun ativo(): Boolean = prefs.getBoolean("ativo", false)
    fun setAtivo(ativo: Boolean) = prefs.edit().putBoolean("ativo", ativo).apply()
    fun intervalo(): Long = prefs.getLong("intervalo", 90L)
    fun setIntervalo(minutos: Long) = prefs.edit().putLong("intervalo", minutos).apply()
}
