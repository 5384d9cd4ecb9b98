/*
 * Runs the passenger's side of the app in one activity whose single column is rebuilt in place.
 * With no saved passenger it shows sign-up and log-in; after entrar it shows the request form and
 * the passenger's own orders. Every spinner change runs estimar, which asks for a street route,
 * falls back to a straight-line distance, and redraws price and map. Tapping Pedir runs estimar
 * again and creates the trip row with that distance. The ocupado flag is shared by sign-up and
 * requesting, so a double tap creates only one row.
 */
package com.welladex.app

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import org.json.JSONObject
import org.osmdroid.views.MapView

/** Pantalla del pasajero: registro, pedir un viaje o un mandado con mapa y precio, y mis pedidos. */
class PasajeroActivity : Activity() {

    /**
     * Emptied with removeAllViews by both buildAuth and buildMain, so switching screens never
     * leaves views from the other one.
     */
    private lateinit var col: LinearLayout
    /**
     * The signed-in passenger row, null while the sign-in screen shows. buildMain and
     * cargarPedidos return at once while it is null, and its "$id" is what orders are tagged and
     * filtered with.
     */
    private var pasajero: JSONObject? = null
    /**
     * Assigned only in buildMain, so cargarPedidos must not run before buildMain has run once;
     * entrar keeps that order.
     */
    private lateinit var misBox: LinearLayout
    private lateinit var estimado: TextView
    /**
     * Null until buildMain makes a map; the lifecycle overrides and estimar reach it only through
     * ?., so they do nothing before then.
     */
    private var map: MapView? = null
    // A sign-up or a request is under way: a second tap is ignored, so nothing is created twice.
    private var ocupado = false

    /**
     * A passenger kept by Session from an earlier visit skips the sign-in form and goes straight
     * to entrar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.rootScroll(this)
        col = Ui.column(this)
        root.addView(col)
        setContentView(root)

        val saved = Session.pasajero(this)
        if (saved == null) buildAuth() else entrar(saved)
    }

    /**
     * osmdroid's MapView needs the activity's resume and pause passed on; with no map yet these
     * calls are skipped.
     */
    override fun onResume() { super.onResume(); map?.onResume() }
    override fun onPause() { super.onPause(); map?.onPause() }

    private fun buildAuth() {
        col.removeAllViews()
        col.addView(Ui.title(this, "Pasajero"))
        col.addView(Ui.text(this,
            "Regístrate una sola vez con tu @usuario y pide viajes o mandados cuando quieras.", 13f, Ui.MUTED))

        val nombre = Ui.input(this, "Nombre completo")
        val usuario = Ui.input(this, "@usuario")
        val telefono = Ui.input(this, "Teléfono (opcional)", InputType.TYPE_CLASS_PHONE)
        val error = Ui.text(this, "", 13f, Ui.DANGER)
        val reg = Ui.button(this, "Registrarme")
        val login = Ui.button(this, "Ya tengo cuenta", false)
        Ui.add(col, nombre, usuario, telefono, reg, login, error)

        // Validation comes before the ocupado check, so an empty field is reported even while a
        // request runs. ocupado is cleared on every exit: a duplicate, a failed list, and the
        // create callback whether it succeeds or fails. A second tap while the list loads returns
        // at once, so only one create is sent.
        reg.setOnClickListener {
            val n = nombre.text.toString().trim(); val u = usuario.text.toString().trim()
            if (n.isEmpty() || u.isEmpty()) { error.text = "El registro exige nombre y @usuario."; return@setOnClickListener }
            if (ocupado) return@setOnClickListener
            ocupado = true
            Api.list(Api.T_PASAJEROS) { r1 ->
                r1.onSuccess { all ->
                    if (Api.buscarPorUsuario(all, u) != null) { ocupado = false; error.text = "Ese @usuario ya existe. Toca «Ya tengo cuenta»." }
                    else Api.create(Api.T_PASAJEROS, JSONObject()
                        .put("nombre", n).put("usuario", u).put("telefono", telefono.text.toString().trim())) { r2 ->
                        ocupado = false
                        r2.onSuccess { Ui.toast(this, "Cuenta creada ✔"); entrar(it) }.onFailure { e -> error.text = "Error: ${e.message}" }
                    }
                }.onFailure { e -> ocupado = false; error.text = "Error: ${e.message}" }
            }
        }
        // Log-in writes nothing: it finds the row and hands it to entrar, or asks the user to sign
        // up first.
        login.setOnClickListener {
            val u = usuario.text.toString().trim()
            if (u.isEmpty()) { error.text = "Escribe tu @usuario para entrar."; return@setOnClickListener }
            Api.list(Api.T_PASAJEROS) { r ->
                r.onSuccess { all ->
                    Api.buscarPorUsuario(all, u)?.let { entrar(it) } ?: run { error.text = "No encontré ese @usuario. Regístrate primero." }
                }.onFailure { e -> error.text = "Error: ${e.message}" }
            }
        }
    }

    /**
     * Order matters: pasajero is set before buildMain reads it, and buildMain assigns misBox
     * before cargarPedidos fills it.
     */
    private fun entrar(p: JSONObject) {
        pasajero = p
        Session.savePasajero(this, p)
        buildMain()
        cargarPedidos()
    }

    /**
     * Clears the stored session as well as the field, so the next onCreate shows sign-in again.
     */
    private fun salir() {
        Session.clearPasajero(this)
        pasajero = null
        buildAuth()
    }

    /**
     * Items are plain strings, so selectedItem can be compared with or cast to String.
     */
    private fun spinner(items: List<String>) = Spinner(this).apply {
        adapter = ArrayAdapter(this@PasajeroActivity, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        setBackgroundColor(Ui.SURFACE2)
    }

    private fun buildMain() {
        col.removeAllViews()
        val p = pasajero ?: return

        // Header
        val head = Ui.card(this)
        head.addView(Ui.text(this, "Pasajero", 12f, Ui.MUTED))
        head.addView(Ui.title(this, "${p.optString("nombre")} (@${p.optString("usuario")})", 18f))
        head.addView(Ui.smallButton(this, "Salir", false, true).apply { setOnClickListener { salir() } })
        col.addView(head)

        // Pedir
        val card = Ui.card(this)
        card.addView(Ui.title(this, "Pedir un viaje o un mandado"))
        // esMandado relies on this order: position 1 is the errand, position 0 the ride.
        val tipo = spinner(listOf("🚶 Viaje", "📦 Mandado"))
        // Origin and destination list Rules.PUNTOS in the same order, so a spinner position
        // indexes PUNTOS directly, both when estimating and when creating the trip.
        val nombres = Rules.PUNTOS.map { it.nombre }
        val lblOrigen = Ui.label(this, "")
        val origen = spinner(nombres)
        val lblDestino = Ui.label(this, "")
        // The destination starts on the second place so that origin and destination differ; this
        // needs PUNTOS to hold at least two places.
        val destino = spinner(nombres).apply { setSelection(1) }
        val descripcion = Ui.input(this, "¿Qué hay que buscar? (ej.: 2 libras de arroz)")
        val pago = spinner(listOf("efectivo", "transferencia"))
        val cuentaApp = Ui.text(this, "", 13f, Ui.AMBER)
        estimado = Ui.text(this, "", 15f, Ui.ACCENT, true)
        val mv = MapHelper.nuevoMapa(this)
        mv.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 240))
        val pedir = Ui.button(this, "Pedir")
        val msg = Ui.text(this, "", 13f, Ui.DANGER)
        Ui.add(card, Ui.label(this, "¿Qué necesitas?"), tipo, lblOrigen, origen, lblDestino, destino, descripcion,
            Ui.label(this, "Forma de pago"), pago, cuentaApp, estimado, mv, pedir, msg)
        // Resumed here because buildMain can run while the activity is already resumed, as after a
        // log-in tap, when no further onResume reaches this new map.
        col.addView(card); map = mv; mv.onResume()

        // La cuenta de la app, pa' quien paga por transferencia
        Api.config { r -> r.onSuccess { cfg ->
            val cuenta = (cfg["cuenta_banco"] ?: "").trim()
            cuentaApp.text = if (cuenta.isEmpty()) ""
            else "Transfiere a ${cfg["banco_nombre"] ?: ""} · Cuenta $cuenta · A nombre de ${cfg["cuenta_titular"] ?: ""}"
        } }

        fun esMandado() = tipo.selectedItemPosition == 1
        // Re-run on every spinner change. It swaps the labels between ride and errand wording,
        // shows the description box only for errands and the account line only for transfer, and
        // asks for a fresh estimate, which also redraws the map.
        fun actualizar() {
            lblOrigen.text = if (esMandado()) "Negocio donde se recoge el mandado" else "Dónde te recogen"
            lblDestino.text = if (esMandado()) "Casa del cliente (aquí se entrega)" else "A dónde vas"
            descripcion.visibility = if (esMandado()) View.VISIBLE else View.GONE
            cuentaApp.visibility = if (pago.selectedItem == "transferencia") View.VISIBLE else View.GONE
            estimar(Rules.PUNTOS[origen.selectedItemPosition], Rules.PUNTOS[destino.selectedItemPosition], esMandado())
        }
        val alElegir = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = actualizar()
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Each spinner also answers once at the first layout, which fills labels, price and map.
        listOf(tipo, origen, destino, pago).forEach { it.onItemSelectedListener = alElegir }

        // Checks the errand text, reads the choices at tap time, claims ocupado, estimates again
        // to get km, then creates the trip as "pendiente". precio_estimado uses the same
        // calcularPrecio(km, 0) as the shown estimate, so for the same km the stored figure
        // matches the displayed one.
        pedir.setOnClickListener {
            val mandado = esMandado()
            val desc = if (mandado) descripcion.text.toString().trim() else ""
            if (mandado && desc.isEmpty()) { msg.setTextColor(Ui.DANGER); msg.text = "Escribe qué hay que buscar."; return@setOnClickListener }
            val o = Rules.PUNTOS[origen.selectedItemPosition]; val d = Rules.PUNTOS[destino.selectedItemPosition]
            // The cast holds because every item of pago is a String.
            val formaPago = pago.selectedItem as String
            // Checked after validation, so a missing description is still reported while a request
            // runs.
            if (ocupado) return@setOnClickListener
            ocupado = true
            // The row is built in estimar's km callback, so the stored distance is the one already
            // rounded by Rules.redondearKm.
            estimar(o, d, mandado) { km ->
                Api.create(Api.T_VIAJES, JSONObject()
                    .put("tipo", if (mandado) "mandado" else "viaje").put("pasajero_id", p.optString("\$id"))
                    .put("estado", "pendiente").put("forma_pago", formaPago)
                    .put("precio_estimado", Rules.calcularPrecio(km, 0)).put("distancia_km", km)
                    .put("origen_lat", o.lat).put("origen_lng", o.lng).put("destino_lat", d.lat).put("destino_lng", d.lng)
                    .put("descripcion", desc)) { r ->
                    ocupado = false
                    // ocupado was cleared just above, so the form is usable again whether the
                    // create succeeded or failed.
                    r.onSuccess {
                        msg.setTextColor(Ui.ACCENT); msg.text = "Pedido enviado ✔ Un conchero lo tomará pronto."
                        // Clearing the description keeps the same errand text from going out
                        // twice; the reload shows the new order.
                        descripcion.setText(""); cargarPedidos()
                    }.onFailure { e -> msg.setTextColor(Ui.DANGER); msg.text = "Error: ${e.message}" }
                }
            }
        }

        // Mis pedidos
        val mis = Ui.card(this); mis.addView(Ui.title(this, "Mis pedidos"))
        mis.addView(Ui.smallButton(this, "↻ Actualizar", false).apply { setOnClickListener { cargarPedidos() } })
        // A new box is made on each buildMain, so misBox always points at the list on screen.
        misBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        mis.addView(misBox); col.addView(mis)
    }

    /** Distancia por las calles (OSRM, o en línea recta si no responde), precio estimado y mapa. */
    private fun estimar(o: Rules.Punto, d: Rules.Punto, mandado: Boolean, listo: (Double) -> Unit = {}) {
        // Asks for a route through two points. A null answer means no route: km then falls back to
        // the haversine straight-line distance, and the drawn line to the two end points. Either
        // way km is rounded before it is shown and before it is passed to listo.
        Api.osrm(listOf(o.lat to o.lng, d.lat to d.lng)) { ruta ->
            val km = Rules.redondearKm(ruta?.km ?: Rules.haversineKm(o.lat, o.lng, d.lat, d.lng))
            estimado.text = "Distancia: $km km · Precio estimado: ${Rules.fmt(Rules.calcularPrecio(km, 0))}"
            map?.let { mv ->
                mv.overlays.clear()
                MapHelper.marcador(mv, o.lat, o.lng, if (mandado) "Aquí se recoge el mandado (el negocio)" else "Aquí te recogen")
                MapHelper.marcador(mv, d.lat, d.lng, if (mandado) "Casa del cliente (aquí se entrega)" else "Tu destino")
                MapHelper.ruta(mv, ruta?.puntos ?: listOf(o.lat to o.lng, d.lat to d.lng), MapHelper.COLOR_RUTA)
                mv.invalidate()
            }
            // Runs after the display update; the default does nothing, which is all actualizar
            // needs.
            listo(km)
        }
    }

    /**
     * Loads every trip and keeps those whose pasajero_id equals this passenger's "$id", newest
     * first by comparing $createdAt as strings. Each load empties misBox before adding, so
     * repeated taps on Actualizar do not duplicate cards.
     */
    private fun cargarPedidos() {
        val p = pasajero ?: return
        Api.list(Api.T_VIAJES) { r ->
            r.onSuccess { all ->
                val mios = all.filter { it.optString("pasajero_id") == p.optString("\$id") }.sortedByDescending { it.optString("\$createdAt") }
                misBox.removeAllViews()
                if (mios.isEmpty()) misBox.addView(Ui.text(this, "Todavía no has pedido nada.", 13f, Ui.MUTED))
                else mios.forEach { v ->
                    val item = Ui.card(this)
                    val estado = v.optString("estado")
                    // Any state other than the three named ones, including an empty one, gets the
                    // muted colour.
                    item.addView(Ui.badge(this, estado, when (estado) {
                        "pendiente" -> Ui.AMBER; "aceptado" -> Ui.BLUE; "completado" -> Ui.ACCENT; else -> Ui.MUTED
                    }))
                    // optInt yields 0 when precio_estimado is absent, so such a row shows a
                    // formatted zero.
                    item.addView(Ui.text(this,
                        "${if (v.optString("tipo") == "mandado") "📦 Mandado · " else "🚶 Viaje · "}${Rules.fmt(v.optInt("precio_estimado"))} estimado · ${v.optString("forma_pago")}",
                        14f, Ui.TEXT, true))
                    item.addView(Ui.text(this, "Distancia: ${v.optDouble("distancia_km")} km", 12f, Ui.MUTED))
                    // Pedir stores an empty descripcion for rides, so in practice only errands get
                    // this line.
                    if (v.optString("descripcion").isNotEmpty())
                        item.addView(Ui.text(this, "A buscar: ${v.optString("descripcion")}", 12f, Ui.MUTED))
                    // Only completed rows show precio_final; earlier states show just the
                    // estimate.
                    if (estado == "completado")
                        item.addView(Ui.text(this, "Precio final: ${Rules.fmt(v.optInt("precio_final"))}", 13f, Ui.ACCENT, true))
                    misBox.addView(item)
                }
            }.onFailure { e -> misBox.removeAllViews(); misBox.addView(Ui.text(this, "Error: ${e.message}", 13f, Ui.DANGER)) }
        }
    }
}
