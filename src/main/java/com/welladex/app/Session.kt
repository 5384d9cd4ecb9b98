/*
 * Keeps a passenger record and a conchero record as JSON strings, plus a boolean watch flag, in
 * one private SharedPreferences file. Readers parse the stored text back into a JSONObject. Writes
 * use apply(), so the new value can be read at once while the disk write finishes in the
 * background.
 */
package com.welladex.app

import android.content.Context
import org.json.JSONObject

/**
 * Sesión + preferencias simples persistidas.
 */
object Session {
    private const val PREFS = "enruta_session"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- Pasajero -----------------------------------------------------------
    fun savePasajero(ctx: Context, row: JSONObject) {
        prefs(ctx).edit().putString("pasajero", row.toString()).apply()
    }
    /**
     * A missing key and text that fails to parse both come back as null, so callers cannot tell a
     * corrupt record from no session.
     */
    fun pasajero(ctx: Context): JSONObject? =
        prefs(ctx).getString("pasajero", null)?.let { try { JSONObject(it) } catch (e: Exception) { null } }
    fun clearPasajero(ctx: Context) {
        prefs(ctx).edit().remove("pasajero").apply()
    }

    // ---- Conchero -----------------------------------------------------------
    fun saveConchero(ctx: Context, row: JSONObject) {
        prefs(ctx).edit().putString("conchero", row.toString()).apply()
    }
    fun conchero(ctx: Context): JSONObject? =
        prefs(ctx).getString("conchero", null)?.let { try { JSONObject(it) } catch (e: Exception) { null } }
    fun clearConchero(ctx: Context) {
        prefs(ctx).edit().remove("conchero").apply()
    }

    // ---- Vigilancia ---------------------------------------------------------
    fun watchEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("watch", false)
    fun setWatchEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("watch", on).apply()
    }
}
