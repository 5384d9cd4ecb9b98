/*
 * Runs the conchero's side of the app on one screen: a sign-up and log-in form, then a panel with
 * the saldo, a trip map, pending and active trips, bank linking with withdrawals, and a list of
 * movements. entrar keeps the conchero JSON in the conchero field and in Session, builds the panel
 * and starts TripWatchService, and salir undoes all of that. Each saldo change re-reads the record
 * with Api.get, writes the new saldo with Api.update, logs a movimiento and then calls refresh.
 * When a later step fails, an earlier write is reversed. The ocupado flag keeps sign-up, aceptar,
 * completar and retirar from overlapping.
 */
package com.welladex.app

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import org.json.JSONObject
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

/** Panel del conchero: fondo, viajes pendientes, activo, completar con mapa y ganancias. */
class ConcheroActivity : Activity() {

    /**
     * The single column inside the root scroll view. buildAuth and buildMain both clear and refill
     * it, so every panel view below is recreated on each entrar.
     */
    private lateinit var col: LinearLayout
    /**
     * The conchero record as the backend last returned it, or null while the form is shown. Every
     * action takes its $id from here.
     */
    private var conchero: JSONObject? = null
    /**
     * Assigned only in buildMain and buildBankCard. renderProfile, loadPendingYActivo and
     * cargarInfoDeposito write into these views, so they must not run before buildMain.
     */
    private lateinit var pendingBox: LinearLayout
    private lateinit var activeBox: LinearLayout
    private lateinit var movsBox: LinearLayout
    private lateinit var saldoText: TextView
    private lateinit var fondoNote: TextView
    private lateinit var depositInfo: TextView
    private lateinit var bankMsg: TextView
    /**
     * Assigned in buildMain and nullable so that onResume, onPause and mostrarRuta skip the map
     * while only the form exists.
     */
    private var map: MapView? = null
    // A sign-up or a saldo operation (aceptar, completar, retirar) is under way: taps meanwhile are
    // ignored, so nothing is created twice and the next one reads the saldo that this one wrote.
    private var ocupado = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.rootScroll(this)
        col = Ui.column(this)
        root.addView(col)
        setContentView(root)

        // A conchero saved in Session skips the form and opens the panel directly.
        val saved = Session.conchero(this)
        if (saved == null) buildAuth() else entrar(saved)
    }

    /**
     * The osmdroid MapView has to follow the activity's resume and pause. Both calls do nothing
     * before a panel has been built.
     */
    override fun onResume() { super.onResume(); map?.onResume() }
    override fun onPause() { super.onPause(); map?.onPause() }

    private fun buildAuth() {
        col.removeAllViews()
        col.addView(Ui.title(this, "Conchero"))
        col.addView(Ui.text(this,
            "El registro exige tu cédula o licencia. Tu cuenta nace pendiente hasta que el dueño confirme tu depósito de fondo de RD$200.", 13f, Ui.MUTED))

        val nombre = Ui.input(this, "Nombre completo")
        val usuario = Ui.input(this, "@usuario")
        val cedula = Ui.input(this, "Cédula o licencia")
        val parada = Ui.input(this, "Parada (opcional)")
        val telefono = Ui.input(this, "Teléfono (opcional)", InputType.TYPE_CLASS_PHONE)
        val error = Ui.text(this, "", 13f, Ui.DANGER)
        val reg = Ui.button(this, "Registrarme")
        val login = Ui.button(this, "Ya tengo cuenta", false)
        Ui.add(col, nombre, usuario, cedula, parada, telefono, reg, login, error)

        reg.setOnClickListener {
            val n = nombre.text.toString().trim(); val u = usuario.text.toString().trim(); val ced = cedula.text.toString().trim()
            // Validation runs before the ocupado check, so an incomplete form shows its message
            // even while a request is under way.
            if (n.isEmpty() || u.isEmpty() || ced.isEmpty()) { error.text = "El registro exige nombre, @usuario y cédula o licencia."; return@setOnClickListener }
            if (ocupado) return@setOnClickListener
            // Cleared on every way out of the chain below: a taken name, a failed list, or the
            // create callback, whether it succeeds or fails.
            ocupado = true
            Api.list("concheros") { r1 ->
                r1.onSuccess { all ->
                    if (Api.buscarPorUsuario(all, u) != null) { ocupado = false; error.text = "Ese @usuario ya existe. Toca «Ya tengo cuenta»." }
                    else Api.create("concheros", JSONObject()
                        .put("nombre", n).put("usuario", u).put("cedula_o_licencia", ced)
                        .put("parada", parada.text.toString().trim()).put("telefono", telefono.text.toString().trim())
                        .put("banco", "").put("cuenta_banco", "")
                        .put("saldo", 0).put("fondo_activo", false).put("estado", "pendiente")) { r2 ->
                        ocupado = false
                        // The record returned by create, carrying its backend $id, becomes the
                        // session. The account starts with saldo 0, fondo_activo false and estado
                        // pendiente, as sent above.
                        r2.onSuccess { Ui.toast(this, "Cuenta creada. Quedas pendiente hasta confirmar tu fondo de RD$200."); entrar(it) }.onFailure { e -> error.text = "Error: ${e.message}" }
                    }
                }.onFailure { e -> ocupado = false; error.text = "Error: ${e.message}" }
            }
        }
        login.setOnClickListener {
            // Entering needs only a @usuario that exists in the concheros list. The other fields
            // are not read here, and ocupado is not set.
            val u = usuario.text.toString().trim()
            if (u.isEmpty()) { error.text = "Escribe tu @usuario para entrar."; return@setOnClickListener }
            Api.list("concheros") { r ->
                r.onSuccess { all ->
                    val found = Api.buscarPorUsuario(all, u)
                    if (found == null) error.text = "No encontré ese @usuario. Regístrate primero." else entrar(found)
                }.onFailure { e -> error.text = "Error: ${e.message}" }
            }
        }
    }

    private fun entrar(c: JSONObject) {
        conchero = c
        Session.saveConchero(this, c)
        // Order matters here. conchero must be set first because buildMain returns early on null,
        // and buildMain must create the views before refresh writes into them.
        buildMain()
        refresh()
        // Started on every entrar, including right after a sign-up, and stopped only by salir.
        TripWatchService.start(this)
    }

    private fun salir() {
        // Stops the watch service, then clears the stored and the in-memory conchero before
        // showing the form again.
        TripWatchService.stop(this)
        Session.clearConchero(this)
        conchero = null
        buildAuth()
    }

    private fun buildMain() {
        col.removeAllViews()
        // With no conchero the column stays empty, so callers must set the field first.
        val c = conchero ?: return

        // Header
        val head = Ui.card(this)
        // The estado string is shown exactly as the backend stores it, for example pendiente or
        // activo.
        head.addView(Ui.text(this, "Conchero · ${c.optString("estado")}", 12f, Ui.MUTED))
        head.addView(Ui.title(this, "${c.optString("nombre")} (@${c.optString("usuario")})", 18f))
        head.addView(Ui.smallButton(this, "Salir", false, true).apply {
            setOnClickListener { salir() }
        })
        col.addView(head)

        // Fondo y saldo
        val fondo = Ui.card(this)
        fondo.addView(Ui.text(this, "Mi saldo (fondo + ganancias, una sola olla)", 12f, Ui.MUTED))
        // Shows the saldo of the record in hand. renderProfile overwrites it once refresh brings a
        // fresh copy.
        saldoText = Ui.text(this, Rules.fmt(c.optInt("saldo")), 30f, Ui.ACCENT, true)
        fondo.addView(saldoText)
        fondoNote = Ui.text(this, "", 13f, Ui.MUTED)
        fondo.addView(fondoNote)
        depositInfo = Ui.text(this, "", 13f, Ui.AMBER)
        fondo.addView(depositInfo)
        col.addView(fondo)
        // depositInfo stays empty until the config call answers.
        cargarInfoDeposito(c)

        // Mapa del viaje
        val mapCard = Ui.card(this); mapCard.addView(Ui.title(this, "Mapa del viaje", 16f))
        val mv = MapHelper.nuevoMapa(this)
        mv.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 240))
        mapCard.addView(mv)
        mapCard.addView(Ui.text(this,
            "Al tocar «Ver ruta» en un viaje: dónde estás tú, dónde espera el pasajero (o el negocio del mandado) y el camino.", 12f, Ui.MUTED))
        // mv.onResume is called here because the activity's onResume may already have run before
        // this map existed.
        col.addView(mapCard); map = mv; mv.onResume()

        // Pendientes
        val pend = Ui.card(this); pend.addView(Ui.title(this, "Viajes pendientes"))
        // Reloads the profile, the trips and the movements together.
        pend.addView(Ui.smallButton(this, "↻ Actualizar", false).apply { setOnClickListener { refresh() } })
        pendingBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        pend.addView(pendingBox); col.addView(pend)

        // Activo
        val act = Ui.card(this); act.addView(Ui.title(this, "Mi viaje activo"))
        activeBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        act.addView(activeBox); col.addView(act)

        // Banco + retiros
        buildBankCard()

        // Movimientos
        val m = Ui.card(this); m.addView(Ui.title(this, "Mis movimientos"))
        movsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        m.addView(movsBox); col.addView(m)
    }

    private fun cargarInfoDeposito(c: JSONObject) {
        Api.config { r -> r.onSuccess { cfg ->
            val cuenta = cfg["cuenta_banco"].orEmpty().trim()
            val banco = cfg["banco_nombre"] ?: ""
            val titular = cfg["cuenta_titular"] ?: ""
            depositInfo.text = if (cuenta.isEmpty()) ""
            else "Pa' depositar tu fondo de RD$200: transfiere a $banco · Cuenta $cuenta · A nombre de $titular con tu @${c.optString("usuario")} de referencia y avísale al dueño."
        } }
    }

    private fun buildBankCard() {
        val c = conchero ?: return
        val card = Ui.card(this)
        card.addView(Ui.title(this, "Mi banco y retiros"))
        card.addView(Ui.text(this,
            "Vincula tu cuenta una sola vez. Retiras sin mínimo y el retiro se aprueba de una vez.", 12f, Ui.MUTED))
        card.addView(Ui.label(this, "Banco"))
        // Only these three banks can be chosen, and the saved banco must match one of these
        // strings exactly.
        val bancos = listOf("Banreservas", "BHD", "Banco Popular")
        val spinner = Spinner(this)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, bancos).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        spinner.setBackgroundColor(Ui.SURFACE2)
        // indexOf gives -1 for an empty or unknown banco, and takeIf then skips setSelection, so
        // the spinner stays on the first bank.
        bancos.indexOf(c.optString("banco")).takeIf { it >= 0 }?.let { spinner.setSelection(it) }
        card.addView(spinner)
        val inCuenta = Ui.input(this, "Número de cuenta", InputType.TYPE_CLASS_NUMBER)
        inCuenta.setText(c.optString("cuenta_banco"))
        card.addView(inCuenta)
        card.addView(Ui.button(this, "Guardar mi cuenta", false).apply {
            setOnClickListener {
                // The spinner and the input are read at tap time, not when the card is built.
                val banco = bancos[spinner.selectedItemPosition]
                val cuenta = inCuenta.text.toString().trim()
                // bankMsg is assigned only at the end of this method. These listeners can use it
                // because they run after the card is complete.
                if (cuenta.isEmpty()) { bankMsg.setTextColor(Ui.DANGER); bankMsg.text = "Escribe tu número de cuenta."; return@setOnClickListener }
                val cur = conchero ?: return@setOnClickListener
                // Only banco and cuenta_banco are sent. The returned record replaces conchero, so
                // Retirar sees the linked account without a refresh.
                Api.update("concheros", cur.optString("\$id"), JSONObject().put("banco", banco).put("cuenta_banco", cuenta)) { r ->
                    r.onSuccess { updated ->
                        conchero = updated; Session.saveConchero(this@ConcheroActivity, updated)
                        bankMsg.setTextColor(Ui.ACCENT); bankMsg.text = "Cuenta vinculada ✔ Ya puedes retirar cuando quieras."
                    }.onFailure { e -> bankMsg.setTextColor(Ui.DANGER); bankMsg.text = "Error: ${e.message}" }
                }
            }
        })
        val inMonto = Ui.input(this, "Monto a retirar (RD$)", InputType.TYPE_CLASS_NUMBER)
        card.addView(inMonto)
        card.addView(Ui.button(this, "Retirar").apply {
            setOnClickListener {
                val cur = conchero ?: return@setOnClickListener
                // The bank fields come from the in-memory record, which Guardar updates, so an
                // account linked a moment ago counts at once.
                val banco = cur.optString("banco"); val cuentaB = cur.optString("cuenta_banco")
                if (banco.isEmpty() || cuentaB.isEmpty()) {
                    bankMsg.setTextColor(Ui.DANGER); bankMsg.text = "Primero vincula tu banco y tu cuenta."; return@setOnClickListener
                }
                // Empty or non-numeric input becomes 0 and is rejected below, so the smallest
                // accepted amount is 1.
                val monto = inMonto.text.toString().trim().toIntOrNull() ?: 0
                if (monto <= 0) { bankMsg.setTextColor(Ui.DANGER); bankMsg.text = "Escribe un monto válido."; return@setOnClickListener }
                if (ocupado) return@setOnClickListener
                ocupado = true
                // Re-leemos saldo fresco antes de aprobar
                Api.get("concheros", cur.optString("\$id")) { r0 ->
                    r0.onSuccess { fresh ->
                        val saldo = fresh.optInt("saldo")
                        // The amount is checked against the fresh saldo. For example, saldo 150
                        // with monto 200 is refused, while monto 150 is allowed and leaves 0.
                        if (monto > saldo) { ocupado = false; bankMsg.setTextColor(Ui.DANGER); bankMsg.text = "No tienes saldo suficiente. Tu saldo es ${Rules.fmt(saldo)}."; return@get }
                        // Retiro de una vez: se registra ya aprobado y se debita al instante
                        Api.create("retiros", JSONObject().put("conchero_id", cur.optString("\$id"))
                            .put("monto", monto).put("banco", fresh.optString("banco"))
                            .put("estado", "aprobado")) { r1 ->
                            r1.onSuccess { retiro ->
                                Api.update("concheros", cur.optString("\$id"), JSONObject().put("saldo", saldo - monto)) { r2 ->
                                    ocupado = false
                                    // ocupado is released only once the debit answers, so the next
                                    // saldo operation reads the value written here.
                                    r2.onSuccess { updated ->
                                        conchero = updated; Session.saveConchero(this@ConcheroActivity, updated)
                                        // Logged only after the debit succeeded, with a negative
                                        // monto. No callback is passed, so its outcome is not
                                        // checked.
                                        Api.registrarMovimiento(cur.optString("\$id"), "retiro", -monto,
                                            "Retiro a ${fresh.optString("banco")} (aprobado de una vez)", "")
                                        inMonto.setText("")
                                        bankMsg.setTextColor(Ui.ACCENT)
                                        bankMsg.text = "Retiro de ${Rules.fmt(monto)} aprobado ✔ El tiempo de caída lo pone tu banco, no la app."
                                        Ui.toast(this@ConcheroActivity, "Retiro aprobado ✔")
                                        refresh()
                                    }.onFailure { e ->
                                        // Sin el débito el retiro no vale: queda anulado
                                        Api.update("retiros", retiro.optString("\$id"), JSONObject().put("estado", "anulado")) { }
                                        // The anulado update passes an empty callback. ocupado was
                                        // already cleared when the debit answered.
                                        bankMsg.setTextColor(Ui.DANGER); bankMsg.text = "Error: ${e.message}"
                                    }
                                }
                            }.onFailure { e -> ocupado = false; bankMsg.setTextColor(Ui.DANGER); bankMsg.text = "Error: ${e.message}" }
                        }
                    }.onFailure { e -> ocupado = false; bankMsg.setTextColor(Ui.DANGER); bankMsg.text = "Error: ${e.message}" }
                }
            }
        })
        // Created after the buttons but added last, so the messages appear under both the account
        // and the withdrawal controls.
        bankMsg = Ui.text(this, "", 13f, Ui.ACCENT); card.addView(bankMsg)
        col.addView(card)
    }

    private fun refresh() {
        val c = conchero ?: return
        Api.get("concheros", c.optString("\$id")) { r ->
            r.onSuccess { fresh -> conchero = fresh; Session.saveConchero(this, fresh); renderProfile() }
            // These two loads run when the get answers even if it failed, and then use whatever
            // conchero is in hand. Only a success replaces the record and redraws the profile.
            loadPendingYActivo(); loadMovimientos()
        }
    }

    private fun renderProfile() {
        val c = conchero ?: return
        saldoText.text = Rules.fmt(c.optInt("saldo"))
        fondoNote.text = if (c.optBoolean("fondo_activo"))
            "Fondo activo ✔ · Puedes recibir viajes en efectivo y digitales."
        else "Fondo inactivo · Solo podrás tomar viajes digitales cuando tu cuenta esté activa."
        // A non-activo estado puts the pending notice in front of the fondo line. For example, a
        // pendiente account without a fondo shows the notice followed by the inactive-fondo text.
        if (c.optString("estado") != "activo") fondoNote.text = "⏳ Tu cuenta está pendiente: todavía no puedes recibir viajes. " + fondoNote.text
    }

    /**
     * Only the exact value efectivo counts as cash. Any other forma_pago, including a missing one,
     * is handled as digital.
     */
    private fun esEfectivo(v: JSONObject) = v.optString("forma_pago") == "efectivo"

    /** Verifica si puede tomar el viaje. En efectivo el saldo debe cubrir la comisión que se cobra al aceptar. */
    private fun puedeAceptar(c: JSONObject, v: JSONObject): Pair<Boolean, String> {
        // The checks run in order and the first failure supplies the message: estado, then for
        // cash trips fondo_activo, then saldo against the commission. If comisionDe returns 15 and
        // saldo is 10, the trip is refused, while saldo 15 passes. Digital trips need only estado
        // activo.
        if (c.optString("estado") != "activo") return false to "Tu cuenta no está activa."
        if (esEfectivo(v)) {
            val comision = Rules.comisionDe(v.optInt("precio_estimado"))
            if (!c.optBoolean("fondo_activo")) return false to "Sin fondo activo: solo viajes digitales."
            val saldo = c.optInt("saldo")
            if (saldo < comision) return false to "Tu saldo (${Rules.fmt(saldo)}) no cubre la comisión de este viaje en efectivo (${Rules.fmt(comision)}). Recarga tu fondo."
        }
        return true to ""
    }

    private fun loadPendingYActivo() {
        val c = conchero ?: return
        // Trips and pasajeros are both read in full and filtered here. A failed pasajeros list
        // only drops the "De parte de" lines, while a failed viajes list shows its error in
        // pendingBox alone.
        Api.list("viajes") { r ->
            r.onSuccess { all ->
                Api.list("pasajeros") { pr ->
                val pasMap = (pr.getOrNull() ?: emptyList()).associateBy { it.optString("\$id") }
                // Every pendiente trip is listed for any conchero. Active ones are only the
                // aceptado trips whose conchero_id is this conchero's $id.
                val pendientes = all.filter { it.optString("estado") == "pendiente" }
                val activos = all.filter {
                    it.optString("estado") == "aceptado" && it.optString("conchero_id") == c.optString("\$id")
                }
                // Each box is cleared right before it is refilled, so every answer replaces the
                // list instead of adding to it.
                pendingBox.removeAllViews()
                if (pendientes.isEmpty()) pendingBox.addView(Ui.text(this, "No hay viajes pendientes.", 13f, Ui.MUTED))
                else pendientes.forEach { pendingBox.addView(pendingCard(it, pasMap[it.optString("pasajero_id")], c)) }

                activeBox.removeAllViews()
                if (activos.isEmpty()) activeBox.addView(Ui.text(this, "No tienes un viaje aceptado ahora.", 13f, Ui.MUTED))
                else activos.forEach { activeBox.addView(activeCard(it, pasMap[it.optString("pasajero_id")])) }
                }
            }.onFailure { e -> pendingBox.removeAllViews(); pendingBox.addView(Ui.text(this, "Error: ${e.message}", 13f, Ui.DANGER)) }
        }
    }

    private fun pendingCard(v: JSONObject, pasajero: JSONObject?, c: JSONObject): LinearLayout {
        val card = Ui.card(this)
        val esMandado = v.optString("tipo") == "mandado"
        card.addView(Ui.text(this,
            "${if (esMandado) "📦 MANDADO · " else "🚶 Viaje · "}${Rules.fmt(v.optInt("precio_estimado"))} estimado · ${v.optString("forma_pago")}",
            15f, Ui.TEXT, true))
        // The commission shown comes from the same Rules.comisionDe call that aceptar charges on
        // cash trips.
        card.addView(Ui.text(this,
            "Distancia: ${v.optDouble("distancia_km")} km · Comisión (10%): ${Rules.fmt(Rules.comisionDe(v.optInt("precio_estimado")))}", 13f, Ui.MUTED))
        if (v.optString("descripcion").isNotEmpty())
            card.addView(Ui.text(this, "A buscar: ${v.optString("descripcion")}", 13f, Ui.TEXT))
        if (pasajero != null)
            card.addView(Ui.text(this, "De parte de: ${pasajero.optString("nombre")} (@${pasajero.optString("usuario")})", 13f, Ui.ACCENT))

        // Judged on the conchero passed in, the record held when the list loaded. aceptar checks
        // again on freshly read data.
        val (ok, motivo) = puedeAceptar(c, v)
        card.addView(Ui.smallButton(this, "🗺️ Ver ruta", false).apply {
            setOnClickListener { mostrarRuta(v, aceptadoYaEnRuta = false) }
        })
        if (ok) card.addView(Ui.smallButton(this, if (esMandado) "Aceptar mandado" else "Aceptar viaje").apply {
            setOnClickListener { aceptar(v.optString("\$id")) }
        }) else {
            card.addView(Ui.smallButton(this, "No disponible", false).apply { isEnabled = false })
            card.addView(Ui.text(this, motivo, 12f, Ui.DANGER))
        }
        return card
    }

    /** Tarjeta de viaje activo: mapa + completar con espera en minutos. */
    private fun activeCard(v: JSONObject, pasajero: JSONObject?): LinearLayout {
        val card = Ui.card(this)
        val esMandado = v.optString("tipo") == "mandado"
        card.addView(Ui.text(this,
            "${if (esMandado) "📦 MANDADO · " else "🚶 Viaje · "}${Rules.fmt(v.optInt("precio_estimado"))} estimado · ${v.optString("forma_pago")} · aceptado",
            15f, Ui.TEXT, true))
        card.addView(Ui.text(this, "Distancia: ${v.optDouble("distancia_km")} km · Al completar se suma RD$4 por minuto de espera.", 13f, Ui.MUTED))
        if (v.optString("descripcion").isNotEmpty())
            card.addView(Ui.text(this, "A buscar: ${v.optString("descripcion")}", 13f, Ui.TEXT))
        if (pasajero != null)
            card.addView(Ui.text(this, "De parte de: ${pasajero.optString("nombre")} (@${pasajero.optString("usuario")})", 13f, Ui.ACCENT))
        card.addView(Ui.smallButton(this, "🗺️ Ver ruta completa", false).apply {
            setOnClickListener { mostrarRuta(v, aceptadoYaEnRuta = true) }
        })
        card.addView(Ui.label(this, "Minutos de espera"))
        val inEspera = Ui.input(this, "0", InputType.TYPE_CLASS_NUMBER); inEspera.setText("0")
        card.addView(inEspera)
        card.addView(Ui.smallButton(this, "Completar viaje").apply {
            // The box starts at 0, and a blank or non-numeric entry is also sent as 0 minutes.
            setOnClickListener { completar(v.optString("\$id"), inEspera.text.toString().toIntOrNull() ?: 0) }
        })
        return card
    }

    /**
     * Mapa del viaje: tú + origen (recogida/negocio) + destino si ya lo tomaste.
     */
    private fun mostrarRuta(v: JSONObject, aceptadoYaEnRuta: Boolean) {
        // Does nothing until buildMain has created the map.
        val mv = map ?: return
        // optDouble yields NaN for a missing coordinate, and that NaN is passed on to the marker
        // and the route as it is.
        val origen = v.optDouble("origen_lat") to v.optDouble("origen_lng")
        val destino = v.optDouble("destino_lat") to v.optDouble("destino_lng")
        val esMandado = v.optString("tipo") == "mandado"
        MapHelper.posicionActual(this) { yo ->
            mv.overlays.clear()
            yo?.let { MapHelper.marcador(mv, it.first, it.second, "Tú estás aquí") }
            MapHelper.marcador(mv, origen.first, origen.second,
                if (esMandado) "Aquí se recoge el mandado (el negocio)" else "Aquí te espera el pasajero")
            if (aceptadoYaEnRuta)
                MapHelper.marcador(mv, destino.first, destino.second,
                    if (esMandado) "Casa del cliente (aquí se entrega)" else "Destino del pasajero")

            // Ruta real por las calles: tú -> recogida -> (destino si ya lo tomaste)
            val puntos = mutableListOf<Pair<Double, Double>>()
            yo?.let { puntos += it }
            puntos += origen
            if (aceptadoYaEnRuta) puntos += destino
            // With no position and no destination only the origin is left, so no route is drawn.
            // yo plus the origin gives 2 points, and yo, origin and destination give 3.
            if (puntos.size >= 2) {
                MapHelper.ruta(mv, puntos) // al instante (recta hasta que OSRM responda)
                Api.osrm(puntos) { rr ->
                    if (rr != null) {
                        // Only Polyline overlays are removed, so the markers stay while the OSRM
                        // street route replaces the straight one. A null answer keeps the straight
                        // line.
                        mv.overlays.removeAll { it is Polyline }
                        MapHelper.ruta(mv, rr.puntos)
                        mv.invalidate()
                    }
                }
            }
            mv.invalidate()
        }
    }

    private fun aceptar(viajeId: String) {
        val c = conchero ?: return
        // Ignored while another saldo operation is running.
        if (ocupado) return
        ocupado = true
        // Re-leemos el conchero fresco para validar saldo/estado en el momento
        Api.get("concheros", c.optString("\$id")) { fr ->
            fr.onSuccess { concheroFresco ->
                conchero = concheroFresco; Session.saveConchero(this, concheroFresco)
                Api.get("viajes", viajeId) { vr ->
                    vr.onSuccess { viaje ->
                        if (viaje.optString("estado") != "pendiente") { ocupado = false; Ui.toast(this, "Ese viaje ya no está pendiente."); refresh(); return@onSuccess }
                        val (ok, motivo) = puedeAceptar(concheroFresco, viaje)
                        if (!ok) { ocupado = false; Ui.toast(this, motivo); return@onSuccess }

                        val comision = Rules.comisionDe(viaje.optInt("precio_estimado"))
                        // For example, precio_estimado 200 with comisionDe returning 20 gives neto
                        // 180. Both values are stored on the trip when it is marked.
                        val neto = viaje.optInt("precio_estimado") - comision

                        // devolver undoes what was done before, when the trip can't be marked
                        fun marcarAceptado(devolver: () -> Unit = { ocupado = false }) {
                            // The default devolver only releases ocupado, which is enough for
                            // digital trips, since nothing was charged for them.
                            Api.update("viajes", viajeId, JSONObject()
                                .put("conchero_id", concheroFresco.optString("\$id"))
                                .put("estado", "aceptado")
                                .put("comision_dueno", comision).put("neto_conchero", neto)) { r2 ->
                                r2.onSuccess {
                                    ocupado = false
                                    Ui.toast(this, "Viaje aceptado ✔ Comisión del dueño asegurada bajo candado.")
                                    // Once accepted, the route also shows the destination.
                                    mostrarRuta(viaje, aceptadoYaEnRuta = true)
                                    refresh()
                                }.onFailure { e -> devolver(); Ui.toast(this, "Error: ${e.message}") }
                            }
                        }
                        // For cash trips the saldo is debited first and the trip is marked second.
                        // If marking fails, the lambda given to marcarAceptado writes nuevoSaldo +
                        // comision back, which is the saldo read above.
                        if (esEfectivo(viaje)) {
                            // COMISIÓN COBRADA AL MOMENTO: se descuenta ya al aceptar el efectivo
                            val nuevoSaldo = concheroFresco.optInt("saldo") - comision
                            // For example, saldo 50 with comision 20 writes 30, and a refund
                            // writes 50 again.
                            Api.update("concheros", concheroFresco.optString("\$id"), JSONObject().put("saldo", nuevoSaldo)) { r2 ->
                                r2.onSuccess { act ->
                                    conchero = act; Session.saveConchero(this, act)
                                    Api.registrarMovimiento(concheroFresco.optString("\$id"), "comision_efectivo", -comision,
                                        "Comisión 10% cobrada al aceptar viaje en efectivo", viajeId)
                                    marcarAceptado {
                                        // El viaje no quedó tomado: se devuelve la comisión
                                        Api.update("concheros", concheroFresco.optString("\$id"), JSONObject().put("saldo", nuevoSaldo + comision)) { r3 ->
                                            ocupado = false
                                            // ocupado stays set until the refund answers. The
                                            // refund movimiento is logged only if the refund
                                            // succeeds, with the same tipo and a positive monto.
                                            r3.onSuccess {
                                                Api.registrarMovimiento(concheroFresco.optString("\$id"), "comision_efectivo", comision,
                                                    "Comisión devuelta: el viaje no se pudo aceptar", viajeId)
                                                refresh()
                                            }.onFailure { e -> Ui.toast(this, "Error: ${e.message}") }
                                        }
                                    }
                                }.onFailure { e -> ocupado = false; Ui.toast(this, "Error: ${e.message}") }
                            }
                        } else marcarAceptado()
                    }.onFailure { e -> ocupado = false; Ui.toast(this, "Error: ${e.message}") }
                }
            }.onFailure { e -> ocupado = false; Ui.toast(this, "Error: ${e.message}") }
        }
    }

    private fun completar(viajeId: String, esperaMin: Int) {
        val c = conchero ?: return
        if (ocupado) return
        ocupado = true
        // The trip is read again to confirm it is still aceptado and assigned to this conchero.
        Api.get("viajes", viajeId) { vr ->
            vr.onSuccess { viaje ->
                if (viaje.optString("estado") != "aceptado" || viaje.optString("conchero_id") != c.optString("\$id")) {
                    ocupado = false; Ui.toast(this, "Ese viaje ya no está activo para ti."); refresh(); return@onSuccess
                }
                // The final price is recalculated from distance_km and the minutes entered on the
                // card; precio_estimado is not used.
                val precioFinal = Rules.calcularPrecio(viaje.optDouble("distancia_km"), esperaMin)
                val comisionFinal = Rules.comisionDe(precioFinal)
                val netoFinal = precioFinal - comisionFinal

                // Traemos saldo fresco para no chocar (el efectivo ya cobró comisión al aceptar)
                Api.get("concheros", c.optString("\$id")) { fr ->
                    fr.onSuccess { f ->
                        var nuevoSaldo = f.optInt("saldo")
                        if (esEfectivo(viaje)) {
                            // Ajuste: si la espera subió la comisión, descontamos la diferencia
                            val yaCobrado = viaje.optInt("comision_dueno")
                            // Suppose 20 was charged at aceptar and comisionFinal comes to 24
                            // after the wait. Then ajuste is 4 and 4 more is debited. A lower
                            // final commission gives a negative ajuste, which credits the
                            // difference.
                            val ajuste = comisionFinal - yaCobrado
                            if (ajuste != 0) {
                                nuevoSaldo -= ajuste
                                // This movimiento is logged before guardarCompletado writes the
                                // saldo.
                                Api.registrarMovimiento(c.optString("\$id"), "comision_efectivo", -ajuste,
                                    "Ajuste de comisión al completar (precio final ${Rules.fmt(precioFinal)})", viajeId)
                            }
                            // For cash trips netoFinal is not added to the saldo; only the
                            // adjustment moves it. The saldo read from f is passed as antes so it
                            // can be restored.
                            guardarCompletado(viajeId, nuevoSaldo, precioFinal, comisionFinal, netoFinal, f.optInt("saldo"), "comision_efectivo")
                        } else {
                            // Digital trips add netoFinal. For example, precioFinal 240 with a
                            // commission of 24 adds 216.
                            nuevoSaldo += netoFinal
                            Api.registrarMovimiento(c.optString("\$id"), "ingreso_viaje", netoFinal,
                                "Pago digital del viaje (90% de ${Rules.fmt(precioFinal)})", viajeId)
                            guardarCompletado(viajeId, nuevoSaldo, precioFinal, comisionFinal, netoFinal, f.optInt("saldo"), "ingreso_viaje")
                        }
                    }.onFailure { e -> ocupado = false; Ui.toast(this, "Error: ${e.message}") }
                }
            }.onFailure { e -> ocupado = false; Ui.toast(this, "Error: ${e.message}") }
        }
    }

    // antes y tipo: el saldo previo y el tipo de su movimiento, pa' deshacerlo si el viaje no queda completado
    private fun guardarCompletado(viajeId: String, saldo: Int, precioFinal: Int, comFinal: Int, netoFinal: Int, antes: Int, tipo: String) {
        // Without a conchero it only releases ocupado.
        val c = conchero ?: run { ocupado = false; return }
        // The saldo is written first and the trip is marked completado second, so the restore
        // below is the only step that reverses money.
        Api.update("concheros", c.optString("\$id"), JSONObject().put("saldo", saldo)) { r1 ->
            r1.onSuccess { fresh ->
                conchero = fresh; Session.saveConchero(this, fresh)
                Api.update("viajes", viajeId, JSONObject().put("estado", "completado")
                    .put("precio_final", precioFinal).put("comision_dueno", comFinal).put("neto_conchero", netoFinal)) { r2 ->
                    r2.onSuccess {
                        ocupado = false
                        Ui.toast(this, "Viaje completado ✔ Precio final: ${Rules.fmt(precioFinal)}"); refresh()
                    }.onFailure { e ->
                        Ui.toast(this, "Error: ${e.message}")
                        // El viaje sigue aceptado: el saldo vuelve a como estaba, pa' que completarlo otra vez no lo cuente dos veces
                        Api.update("concheros", c.optString("\$id"), JSONObject().put("saldo", antes)) { r3 ->
                            ocupado = false
                            r3.onSuccess { back ->
                                conchero = back; Session.saveConchero(this, back)
                                // A reversing movimiento is logged only when the saldo actually
                                // moved. antes - saldo flips the sign, so antes 100 and saldo 316
                                // log -216 under the same tipo.
                                if (antes != saldo) Api.registrarMovimiento(c.optString("\$id"), tipo, antes - saldo,
                                    "Se deshace: el viaje no se pudo completar", viajeId)
                                refresh()
                            }.onFailure { e3 -> Ui.toast(this, "Error: ${e3.message}") }
                        }
                    }
                }
            }.onFailure { e -> ocupado = false; Ui.toast(this, "Error: ${e.message}") }
        }
    }

    private fun loadMovimientos() {
        val c = conchero ?: return
        Api.list("movimientos") { r ->
            r.onSuccess { all ->
                val mine = all.filter { it.optString("conchero_id") == c.optString("\$id") }.sortedByDescending { it.optString("\$createdAt") }
                movsBox.removeAllViews()
                if (mine.isEmpty()) movsBox.addView(Ui.text(this, "Sin movimientos todavía.", 13f, Ui.MUTED))
                else mine.forEach { mv ->
                    val item = Ui.card(this)
                    // Zero counts as positive and shows with + in the accent colour. Negative
                    // amounts show a minus sign and their absolute value.
                    val monto = mv.optInt("monto"); val pos = monto >= 0
                    item.addView(Ui.text(this, "${mv.optString("tipo")}   ${if (pos) "+" else "−"}${Rules.fmt(kotlin.math.abs(monto))}", 14f, if (pos) Ui.ACCENT else Ui.DANGER, true))
                    if (mv.optString("descripcion").isNotEmpty()) item.addView(Ui.text(this, mv.optString("descripcion"), 12f, Ui.MUTED))
                    movsBox.addView(item)
                }
            }.onFailure { e -> movsBox.removeAllViews(); movsBox.addView(Ui.text(this, "Error: ${e.message}", 13f, Ui.DANGER)) }
        }
    }
}
