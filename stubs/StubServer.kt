// Stand-in for the two servers the app talks to, which can't be had here: the Appwrite TablesDB
// REST API (rows of each table, kept in memory) and the OSRM router (a route straight through the
// given points). Serves only what com.welladex.app.Api calls, on this machine's loopback.
package com.welladex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    /** table name → rows in creation order */
    val tables = mutableMapOf<String, MutableList<JSONObject>>()
    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx")
    private val rowsPath = Regex("/v1/tablesdb/[^/]+/tables/([^/]+)/rows(?:/([^/]+))?")

    /** Starts on a free loopback port and returns the port. */
    fun start(): Int {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val (code, body) = try { answer(ex) } catch (e: Exception) { 400 to error(e.toString()) }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server.address.port
    }

    private fun error(message: String) = JSONObject().put("message", message)

    @Synchronized
    private fun answer(ex: HttpExchange): Pair<Int, JSONObject> {
        val path = ex.requestURI.path
        if (path.startsWith("/route/v1/driving/")) return 200 to route(path.substringAfterLast('/'))
        val m = rowsPath.matchEntire(path) ?: return 404 to error("Route not found: $path")
        val rows = tables.getOrPut(m.groupValues[1]) { mutableListOf() }
        val id = m.groupValues[2]
        val body = ex.requestBody.bufferedReader().readText().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val now = OffsetDateTime.now(ZoneOffset.UTC).format(iso)
        if (id.isEmpty()) return when (ex.requestMethod) {
            "GET" -> 200 to JSONObject().put("total", rows.size).put("rows", JSONArray(rows.drop(query(ex, "offset") ?: 0).take(query(ex, "limit") ?: Int.MAX_VALUE)))
            "POST" -> {
                val row = JSONObject(body.getJSONObject("data").toString())
                    .put("\$id", UUID.randomUUID().toString().replace("-", "").take(20))
                    .put("\$createdAt", now).put("\$updatedAt", now)
                rows += row
                201 to row
            }
            else -> 405 to error("Method not allowed")
        }
        val row = rows.firstOrNull { it.optString("\$id") == id }
            ?: return 404 to error("Row with the requested ID could not be found.")
        return when (ex.requestMethod) {
            "GET" -> 200 to row
            "PATCH" -> {
                val data = body.getJSONObject("data")
                data.keys().forEach { row.put(it, data.get(it)) }
                200 to row.put("\$updatedAt", now)
            }
            else -> 405 to error("Method not allowed")
        }
    }

    /** The value of the queries[] parameter with this method (`limit`, `offset`), or null when none is given. */
    private fun query(ex: HttpExchange, method: String): Int? = (ex.requestURI.rawQuery ?: "").split('&')
        .filter { it.startsWith("queries") }
        .map { JSONObject(URLDecoder.decode(it.substringAfter('='), "UTF-8")) }
        .firstOrNull { it.optString("method") == method }
        ?.getJSONArray("values")?.getInt(0)

    /** One route through the given "lng,lat;lng,lat…" points; distance in metres over great circles. */
    private fun route(coords: String): JSONObject {
        val pts = coords.split(';').map { p -> p.split(',').map { it.toDouble() } }
        val metres = pts.zipWithNext().sumOf { (a, b) -> greatCircle(a[1], a[0], b[1], b[0]) }
        val geometry = JSONObject().put("type", "LineString").put("coordinates", JSONArray(pts.map { JSONArray(it) }))
        val r = JSONObject().put("distance", metres).put("geometry", geometry)
        return JSONObject().put("code", "Ok").put("routes", JSONArray().put(r))
    }

    private fun greatCircle(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val h = sin(Math.toRadians(lat2 - lat1) / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lng2 - lng1) / 2).let { it * it }
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }
}
