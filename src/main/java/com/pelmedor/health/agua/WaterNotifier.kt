package com.pelmedor.health.agua

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import session.AuthStore
import java.time.LocalDate

/**
 * Estado local da água que o widget, o envio e a voz leem e gravam: total e meta do dia vindos do
 * servidor, registros esperando envio (id, mL, hora do toque, estado), última quantidade, último
 * erro e o token recusado pelo servidor (com ele o widget fica em repouso até um novo pareamento).
 */
class WaterNotifier(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("pelmedor_agua_widget", Context.MODE_PRIVATE)

    /** PENDING: waits for the cool-down and can be undone; SENDING: being sent; DONE: settled or gone. */
    enum class State { PENDING, SENDING, DONE }

    data class PendingEntry(val id: String, val ml: Int, val createdAt: Long, val state: State)

    /** The server's total, only while it is today's. */
    val totalMl: Int?
        get() = if (prefs.contains("total_ml") && prefs.getString("data", null) == LocalDate.now().toString())
            prefs.getInt("total_ml", 0) else null

    val goalMl: Int?
        get() = if (prefs.contains("meta_ml")) prefs.getInt("meta_ml", 0) else null

    /** Millilitres stored here and not yet settled with the server. */
    val pendingMl: Int
        get() = entries().sumOf { it.ml }

    /** The amount of the last settled entry. */
    val lastMl: Int?
        get() = if (prefs.contains("ultimo_ml")) prefs.getInt("ultimo_ml", 0) else null

    /** The newest entry not yet settled. */
    val lastEntry: PendingEntry?
        get() = entries().lastOrNull()

    val lastError: String?
        get() = prefs.getString("erro", null)

    /** Locked while the server has refused the token the app still holds. */
    fun isLocked(): Boolean {
        val refused = prefs.getString("token_pendente", null) ?: return false
        return refused == AuthStore(appContext).token
    }

    fun entryState(id: String): State = entries().firstOrNull { it.id == id }?.state ?: State.DONE

    fun addPending(id: String, ml: Int, createdAt: Long) {
        synchronized(LOCK) { save(entries() + PendingEntry(id, ml, createdAt, State.PENDING)) }
    }

    /** Undo: drops the entry only while it still waits; true when it did. */
    fun remove(id: String): Boolean {
        synchronized(LOCK) {
            val all = entries()
            if (all.none { it.id == id && it.state == State.PENDING }) return false
            save(all.filterNot { it.id == id })
            return true
        }
    }

    /** Marks the entry as sending; false when it was undone or already settled. */
    fun beginSend(id: String): Boolean {
        synchronized(LOCK) {
            val all = entries()
            if (all.none { it.id == id }) return false
            save(all.map { if (it.id == id) it.copy(state = State.SENDING) else it })
            return true
        }
    }

    /** The entry is settled (sent, refused or given up): it leaves the pending list and [ml] becomes the last amount. */
    fun promoteToResult(id: String, ml: Int) {
        synchronized(LOCK) { save(entries().filterNot { it.id == id }) }
        prefs.edit().putInt("ultimo_ml", ml).apply()
    }

    /** The server's day: its total, goal (null: none) and date (null: today). */
    fun update(totalMl: Int, goalMl: Int?, date: String?) {
        val edit = prefs.edit()
            .putInt("total_ml", totalMl)
            .putString("data", date ?: LocalDate.now().toString())
        if (goalMl == null) edit.remove("meta_ml") else edit.putInt("meta_ml", goalMl)
        edit.apply()
    }

    fun setError(message: String?) {
        prefs.edit().putString("erro", message).apply()
    }

    /** The token the server refused (401); null once a request goes through. */
    fun setPending(token: String?) {
        prefs.edit().putString("token_pendente", token).apply()
    }

    fun setLastTouch(millis: Long) {
        prefs.edit().putLong("tocou_em", millis).apply()
    }

    private fun entries(): List<PendingEntry> {
        val array = JSONArray(prefs.getString("pendentes", "[]"))
        return (0 until array.length()).map {
            val o = array.getJSONObject(it)
            PendingEntry(o.getString("id"), o.getInt("ml"), o.getLong("em"), State.valueOf(o.getString("estado")))
        }
    }

    private fun save(list: List<PendingEntry>) {
        val array = JSONArray()
        list.forEach {
            array.put(JSONObject().put("id", it.id).put("ml", it.ml).put("em", it.createdAt).put("estado", it.state.name))
        }
        prefs.edit().putString("pendentes", array.toString()).apply()
    }

    private companion object {
        val LOCK = Any()
    }
}
