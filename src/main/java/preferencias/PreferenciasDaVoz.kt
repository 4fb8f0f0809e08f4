package preferencias

import android.content.Context

/** Preferencias do Registro por Voz: ligado no backend e a hora da ultima consulta (millis). */
class PreferenciasDaVoz(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("pelmedor_voz", Context.MODE_PRIVATE)

    fun estaLigado(): Boolean = prefs.getBoolean("ligado", false)
    fun definirLigado(ligado: Boolean) = prefs.edit().putBoolean("ligado", ligado).apply()
    fun obterUltimaConsulta(): Long = prefs.getLong("ultima_consulta", 0L)
    fun salvarUltimaConsulta(millis: Long) = prefs.edit().putLong("ultima_consulta", millis).apply()
}
