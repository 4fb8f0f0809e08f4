package preferencias

import android.content.Context

/**
 * Preferencias do relogio: a chave e o usuario gravados por `pelmedor://relogio`, a ultima
 * resposta do servidor a "posso enviar?" e a hora do ultimo aviso para ligar o relogio.
 */
class RelogioPrefs(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("pelmedor_relogio", Context.MODE_PRIVATE)

    fun gravar(chave: String, usuario: String) =
        prefs.edit().putString("chave", chave).putString("usuario", usuario).apply()

    /** Desliga o relogio: esquece a chave, o usuario, a resposta guardada e o ultimo aviso. */
    fun limpar() = prefs.edit().clear().apply()
    fun token(): String? = prefs.getString("chave", null)
    fun userId(): String? = prefs.getString("usuario", null)
    fun clearToken() = prefs.edit().remove("chave").apply()
    fun lastNoticeAt(): Long = prefs.getLong("ultimo_aviso", 0L)
    fun setLastNoticeAt(quando: Long) = prefs.edit().putLong("ultimo_aviso", quando).apply()
    fun saveAnswer(resposta: String) = prefs.edit().putString("resposta", resposta).apply()
    fun cachedAnswer(): String? = prefs.getString("resposta", null)
}
