/*
 * Wraps the app's access to a remote TablesDB row store and an OSRM routing server using plain
 * HttpURLConnection calls. Every row call goes through request, which builds the rows URL, adds
 * paging queries when listing, wraps bodies in a data envelope and turns non-2xx replies into
 * exceptions. The Sync functions block the calling thread, while list, get, create, update, config
 * and osrm run them on one shared cached thread pool and deliver the outcome on the main looper.
 * Config is a key/value table read and upserted through the same row calls, and osrmSync turns a
 * chain of lat/lng points into road distance and geometry.
 */
package com.welladex.app

import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// Capa de datos hacia Appwrite
object Api {
    // -Denruta.endpoint / -Denruta.osrm point these at another server
    val ENDPOINT: String = System.getProperty("enruta.endpoint", "https://nyc.cloud.appwrite.io/v1")
    /**
     * Both endpoints are read once, when the object is initialized, so a system property set
     * afterwards has no effect.
     */
    val OSRM: String = System.getProperty("enruta.osrm", "https://router.project-osrm.org")
    const val PROJECT_ID = "YOUR_APPWRITE_PROJECT_ID"
    const val DATABASE_ID = "enruta"

    // nombres de tabla
    const val T_CONCHEROS = "concheros"
    const val T_VIAJES = "viajes"
    const val T_MOVIMIENTOS = "movimientos"
    const val T_PASAJEROS = "pasajeros"
    const val T_RETIROS = "retiros"
    const val T_CONFIG = "config"

    /**
     * The cached pool starts a thread per concurrent call and reuses idle ones; async and osrm
     * both submit to it.
     */
    private val exec = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Runs work off the main thread and posts done to the main looper; an Exception thrown by work
     * becomes Result.failure, so done still receives exactly one result when the call fails.
     */
    fun <T> async(work: () -> T, done: (Result<T>) -> Unit) {
        exec.execute {
            val r = try { Result.success(work()) } catch (e: Exception) { Result.failure<T>(e) }
            main.post { done(r) }
        }
    }

    // ---- módulo Tablas (TablesDB) ----
    private fun rowsUrl(table: String, rowId: String? = null): String {
        val base = "$ENDPOINT/tablesdb/$DATABASE_ID/tables/$table/rows"
        return if (rowId != null) "$base/$rowId" else base
    }

    /**
     * Shared HTTP path for every row call. A GET without rowId appends URL-encoded limit 100 and
     * offset queries, so offset 200 asks for the third page of rows.
     */
    private fun request(method: String, table: String, rowId: String? = null, data: JSONObject? = null, offset: Int = 0): JSONObject {
        var url = rowsUrl(table, rowId)
        if (method == "GET" && rowId == null) {
            val q = URLEncoder.encode("{\"method\":\"limit\",\"values\":[100]}", "UTF-8")
            val o = URLEncoder.encode("{\"method\":\"offset\",\"values\":[$offset]}", "UTF-8")
            url += "?queries[]=$q&queries[]=$o"
        }
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Appwrite-Project", PROJECT_ID)
            connectTimeout = 15000; readTimeout = 20000
        }
        if (data != null) {
            conn.doOutput = true
            // Create bodies carry rowId "unique()" next to data so the server assigns the id;
            // PATCH bodies send only the data object.
            val body = if (method == "POST") JSONObject().put("rowId", "unique()").put("data", data).toString()
                       else JSONObject().put("data", data).toString()
            OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(body) }
        }
        val code = conn.responseCode
        // Error replies are read from errorStream so the server's message can be surfaced; a null
        // stream yields empty text.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).use { r -> r.readText() } } ?: ""
        conn.disconnect()
        // An empty reply parses as an empty object instead of throwing.
        val json = if (text.isNotBlank()) JSONObject(text) else JSONObject()
        // A non-2xx reply throws with the server's message field, falling back to text such as
        // "HTTP 404" when the body has none.
        if (code !in 200..299) throw Exception(json.optString("message", "HTTP $code"))
        return json
    }

    // every row of the table, 100 a page
    fun listSync(table: String): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        do {
            // The offset is the count of rows already collected. Paging stops on the first page
            // shorter than 100, so 250 rows take three requests (100, 100, 50), and exactly 200
            // rows take a third, empty request.
            val rows = request("GET", table, offset = out.size).optJSONArray("rows") ?: JSONArray()
            out += (0 until rows.length()).map { rows.getJSONObject(it) }
        } while (rows.length() == 100)
        return out
    }

    fun getSync(table: String, rowId: String) = request("GET", table, rowId)

    fun createSync(table: String, data: JSONObject) = request("POST", table, data = data)

    fun updateSync(table: String, rowId: String, data: JSONObject) = request("PATCH", table, rowId, data)

    fun list(table: String, done: (Result<List<JSONObject>>) -> Unit) = async({ listSync(table) }, done)
    fun get(table: String, rowId: String, done: (Result<JSONObject>) -> Unit) = async({ getSync(table, rowId) }, done)
    fun create(table: String, data: JSONObject, done: (Result<JSONObject>) -> Unit) = async({ createSync(table, data) }, done)
    fun update(table: String, rowId: String, data: JSONObject, done: (Result<JSONObject>) -> Unit) = async({ updateSync(table, rowId, data) }, done)

    // registra un movimiento en el historial financiero del conchero
    fun registrarMovimiento(concheroId: String, tipo: String, montoFirmado: Int, descripcion: String, viajeId: String, done: (Result<JSONObject>) -> Unit = {}) {
        // montoFirmado is stored unchanged in monto, so the caller decides its sign. The default
        // no-op done lets callers ignore the result.
        create(T_MOVIMIENTOS, JSONObject()
            .put("conchero_id", concheroId).put("tipo", tipo).put("monto", montoFirmado)
            .put("descripcion", descripcion).put("viaje_id", viajeId), done)
    }

    // busca la fila cuyo usuario coincide, sin espacios ni distinción de mayúsculas
    fun buscarPorUsuario(rows: List<JSONObject>, usuario: String): JSONObject? {
        val u = usuario.trim().lowercase()
        // Returns the first match in list order; for example, "  Chofer1 " matches a stored
        // "chofer1".
        return rows.firstOrNull { it.optString("usuario").trim().lowercase() == u }
    }

    // ---- config (clave/valor) ----
    fun configSync(): Map<String, String> {
        val out = mutableMapOf<String, String>()
        // When two rows share a clave, the later row overwrites the earlier one in the map.
        for (r in listSync(T_CONFIG)) out[r.optString("clave")] = r.optString("valor")
        return out
    }
    fun config(done: (Result<Map<String, String>>) -> Unit) = async({ configSync() }, done)
    fun configSetSync(clave: String, valor: String) {
        // Upsert: the whole config table is read, and only valor of the first row with an exact,
        // case-sensitive clave is patched through its $id; with no match, a new row is created.
        val existente = listSync(T_CONFIG).firstOrNull { it.optString("clave") == clave }
        if (existente != null) updateSync(T_CONFIG, existente.optString("\$id"), JSONObject().put("valor", valor))
        else createSync(T_CONFIG, JSONObject().put("clave", clave).put("valor", valor))
    }

    // ---- ruteo OSRM → distancia (km) + polyline ----
    data class Ruta(val km: Double, val puntos: List<Pair<Double, Double>>)

    fun osrmSync(puntos: List<Pair<Double, Double>>): Ruta? {
        /**
         * OSRM expects longitude,latitude, while the pairs hold (lat, lng), so each pair is
         * swapped and the points are joined with ";".
         */
        val coords = puntos.joinToString(";") { "${it.second},${it.first}" }  // lng,lat
        val url = "$OSRM/route/v1/driving/$coords?overview=full&geometries=geojson"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000; readTimeout = 15000
        }
        val text = try {
            BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).use { it.readText() }
        } catch (e: Exception) { conn.disconnect(); return null }
        conn.disconnect()
        return try {
            val routes = JSONObject(text).optJSONArray("routes") ?: return null
            if (routes.length() == 0) return null
            val r = routes.getJSONObject(0)
            // Distance arrives in meters, so 12345 becomes 12.345 km; a missing distance yields
            // 0.0.
            val km = r.optDouble("distance", 0.0) / 1000.0
            val arr = r.getJSONObject("geometry").getJSONArray("coordinates")
            // GeoJSON coordinates come back as [lng, lat] and are swapped back into (lat, lng)
            // pairs.
            val pts = (0 until arr.length()).map { val c = arr.getJSONArray(it); Pair(c.getDouble(1), c.getDouble(0)) }
            Ruta(km, pts)
        } catch (e: Exception) { null }
    }

    fun osrm(puntos: List<Pair<Double, Double>>, done: (Ruta?) -> Unit) {
        exec.execute {
            // Works like async, but the result is a nullable Ruta instead of a Result, so callers
            // see any failure only as null.
            val ruta = try { osrmSync(puntos) } catch (e: Exception) { null }
            main.post { done(ruta) }
        }
    }
}
