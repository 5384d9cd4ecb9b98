/*
 * Builds the owner's screen entirely in code: a commission total, a form for the app's bank
 * account, a numbered registration counter and a list of concheros with a button to confirm their
 * fondo deposit. onCreate builds every view first and then starts two independent loads, cargar
 * and cargarConfig. cargar fetches concheros, pasajeros and viajes one after another and hands all
 * three lists to pintar, which clears and refills each section on every reload. The save form
 * writes three config keys in one background job. confirmarFondo reads a conchero's current saldo,
 * writes back saldo plus the fondo, logs a movement and reloads. The guardando flag and the
 * confirmando set make repeated taps do nothing while their request is running.
 */
package com.welladex.app

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

// Panel del dueño: ve los concheros y sus saldos, y confirma los depósitos de
// fondo. Su comisión vive aparte (comision_dueno) y nunca se mezcla con el
// saldo retirable.
class DuenoActivity : Activity() {

    /**
     * Lateinit views are all assigned in onCreate, or in buildConfigCard which onCreate calls,
     * before either load starts, so every network callback finds them set.
     */
    private lateinit var col: LinearLayout
    private lateinit var comisionText: TextView
    private lateinit var comisionDetalle: TextView
    private lateinit var driversBox: LinearLayout
    private lateinit var regTotales: TextView
    private lateinit var regConcheros: LinearLayout
    private lateinit var regPasajeros: LinearLayout
    private lateinit var configMsg: TextView
    /**
     * These are assigned once in buildConfigCard; cargarConfig reaches them with safe calls.
     */
    private var inBanco: EditText? = null
    private var inCuenta: EditText? = null
    private var inTitular: EditText? = null
    // Concheros whose fondo is being confirmed: a second tap is ignored, so it is credited once.
    // An id stays after success, as the reloaded list no longer offers the button.
    private val confirmando = mutableSetOf<String>()
    // A save of the app's account is under way: a second tap is ignored, so no key is created twice.
    private var guardando = false

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val sc = Ui.rootScroll(this)
        col = Ui.column(this)
        // The column goes inside the scroll view, so the whole panel scrolls as one page however
        // many rows pintar adds.
        sc.addView(col); setContentView(sc)

        col.addView(Ui.title(this, "Panel del dueño"))
        col.addView(Ui.text(this,
            "Tu comisión del 10% va bajo candado: nunca entra al saldo retirable del conchero.",
            13f, Ui.MUTED))
        // This button reruns only cargar. It reloads the three lists and the commission but leaves
        // the bank form as it is.
        val btnRefresh = Ui.smallButton(this, "↻ Actualizar todo", false)
        btnRefresh.setOnClickListener { cargar() }
        col.addView(btnRefresh)

        // Tarjeta: comisión acumulada del dueño.
        val comCard = Ui.card(this)
        comCard.addView(Ui.text(this, "Mi comisión acumulada (10%, bajo candado)", 12f, Ui.MUTED))
        comisionText = Ui.text(this, "RD\$0", 30f, Ui.ACCENT, bold = true)
        comCard.addView(comisionText)
        comisionDetalle = Ui.text(this, "—", 12f, Ui.MUTED)
        comCard.addView(comisionDetalle)
        col.addView(comCard)

        // Tarjeta: cuenta bancaria de la app (pa' donde van las transferencias
        // y los depósitos de fondo del conchero). Vive en el servidor, una sola
        // vez: la ven pasajeros y concheros leyéndola de ahí.
        buildConfigCard()

        // Tarjeta: contador de registros — cada conchero y cliente con su
        // número de registro, fecha y hora de entrada al sistema.
        val regCard = Ui.card(this)
        regCard.addView(Ui.title(this, "Contador de registros", 17f))
        regCard.addView(Ui.text(this,
            "Cada persona que se registra queda contada y numerada, con su fecha y hora.",
            12f, Ui.MUTED))
        regTotales = Ui.text(this, "Cargando…", 14f, Ui.TEXT, bold = true)
        regCard.addView(regTotales)
        regCard.addView(Ui.title(this, "Concheros registrados", 15f))
        regConcheros = LinearLayout(this); regConcheros.orientation = LinearLayout.VERTICAL
        regCard.addView(regConcheros)
        regCard.addView(Ui.title(this, "Clientes registrados", 15f))
        regPasajeros = LinearLayout(this); regPasajeros.orientation = LinearLayout.VERTICAL
        regCard.addView(regPasajeros)
        col.addView(regCard)

        // Tarjeta: lista de concheros con su saldo.
        val list = Ui.card(this)
        list.addView(Ui.title(this, "Concheros"))
        driversBox = LinearLayout(this); driversBox.orientation = LinearLayout.VERTICAL
        list.addView(driversBox)
        col.addView(list)

        // Both loads fill separate views, so it does not matter which reply arrives first.
        cargar()
        cargarConfig()
    }

    /**
     * The card is appended to col at the moment this runs, which is why onCreate calls it between
     * the commission card and the registration card.
     */
    private fun buildConfigCard() {
        val card = Ui.card(this)
        card.addView(Ui.title(this, "Cuenta bancaria de En Ruta RD", 17f))
        card.addView(Ui.text(this,
            "Esta es la cuenta que ven los pasajeros pa' transferir y los concheros pa' depositar su fondo. Vive en el servidor, no en la app: la escribes una vez y queda fija.",
            12f, Ui.MUTED))
        inBanco = Ui.input(this, "Banco (ej.: BHD)")
        inCuenta = Ui.input(this, "Número de cuenta", InputType.TYPE_CLASS_NUMBER)
        inTitular = Ui.input(this, "A nombre de (titular)")
        card.addView(Ui.label(this, "Banco")); card.addView(inBanco!!)
        card.addView(Ui.label(this, "Número de cuenta")); card.addView(inCuenta!!)
        card.addView(Ui.label(this, "A nombre de")); card.addView(inTitular!!)
        val btn = Ui.button(this, "Guardar cuenta")
        card.addView(btn)
        configMsg = Ui.text(this, "", 13f, Ui.ACCENT); card.addView(configMsg)
        col.addView(card)
        btn.setOnClickListener {
            // Taps are ignored until the callback below clears the flag, in both success and
            // failure.
            if (guardando) return@setOnClickListener
            guardando = true
            val banco = inBanco!!.text.toString().trim()
            val cuenta = inCuenta!!.text.toString().trim()
            val titular = inTitular!!.text.toString().trim()
            configMsg.setTextColor(Ui.MUTED); configMsg.text = "Guardando…"
            // The three keys are written one after another inside a single job, and the form
            // reports only once, after the whole job finishes. The returned true is never read.
            Api.async(work = {
                Api.configSetSync("banco_nombre", banco)
                Api.configSetSync("cuenta_banco", cuenta)
                Api.configSetSync("cuenta_titular", titular)
                true
            }) { r ->
                guardando = false
                r.onSuccess {
                    configMsg.setTextColor(Ui.ACCENT)
                    configMsg.text = "Cuenta guardada ✔ Ya la ven pasajeros y concheros."
                    Ui.toast(this, "Cuenta de la app guardada ✔")
                }
                r.onFailure { e -> configMsg.setTextColor(Ui.DANGER); configMsg.text = "Error: ${e.message}" }
            }
        }
    }

    /**
     * A key missing from the config map gives an empty field. A failed load has no handler, so the
     * fields stay as they were.
     */
    private fun cargarConfig() {
        Api.config { r ->
            r.onSuccess { c ->
                inBanco?.setText(c["banco_nombre"] ?: "")
                inCuenta?.setText(c["cuenta_banco"] ?: "")
                inTitular?.setText(c["cuenta_titular"] ?: "")
            }
        }
    }

    /**
     * The calls are nested so that pintar runs only when all three lists are available. A
     * concheros or viajes failure is shown in driversBox, and a pasajeros failure in regConcheros.
     * Views not touched by the error keep their old content.
     */
    private fun cargar() {
        Api.list("concheros") { cr ->
            cr.onSuccess { drivers ->
                Api.list("pasajeros") { pr ->
                    pr.onSuccess { pasajeros ->
                        Api.list("viajes") { tr ->
                            tr.onSuccess { trips -> pintar(drivers, pasajeros, trips) }
                            tr.onFailure { e -> errorEn(driversBox, e) }
                        }
                    }
                    pr.onFailure { e -> errorEn(regConcheros, e) }
                }
            }
            cr.onFailure { e -> errorEn(driversBox, e) }
        }
    }

    /**
     * The box is cleared before the message is added, so it shows only the error line.
     */
    private fun errorEn(box: LinearLayout, e: Throwable) {
        box.removeAllViews()
        box.addView(Ui.text(this, "Error: ${e.message}", 13f, Ui.DANGER))
    }

    private fun pintar(drivers: List<JSONObject>, pasajeros: List<JSONObject>, trips: List<JSONObject>) {
        // Only accepted or completed trips count. For example, three such trips with
        // comision_dueno 30, 0 and 45 give a total of 75 and conCobro 2. Trips in any other state
        // are ignored even if they carry a commission.
        val mio = trips.filter {
            it.optString("estado") == "aceptado" || it.optString("estado") == "completado"
        }
        // optInt returns 0 when the key is missing, so such trips add nothing and are not counted
        // in conCobro.
        val totalComision = mio.sumOf { it.optInt("comision_dueno") }
        val conCobro = mio.count { it.optInt("comision_dueno") != 0 }
        comisionText.text = Rules.fmt(totalComision)
        comisionDetalle.text = "De $conCobro viaje(s) con comisión cobrada al aceptar."

        // Contador de registros, cada uno numerado con su fecha y hora de alta,
        // ordenados del más viejo al más nuevo.
        val cs = drivers.sortedBy { it.optString("\$createdAt") }
        val ps = pasajeros.sortedBy { it.optString("\$createdAt") }
        regTotales.text = "Concheros: ${cs.size} · Clientes: ${ps.size} · Total registrados: ${cs.size + ps.size}"

        regConcheros.removeAllViews()
        if (cs.isEmpty()) {
            regConcheros.addView(Ui.text(this, "Todavía no hay concheros registrados.", 13f, Ui.MUTED))
        } else {
            // The #n number is the row's position in this sorted list. It is not stored anywhere.
            cs.forEachIndexed { i, c ->
                val row = Ui.card(this)
                row.addView(Ui.text(this,
                    "#${i + 1} · ${c.optString("nombre")} (@${c.optString("usuario")}) · ${c.optString("estado")}",
                    14f, Ui.TEXT, bold = true))
                row.addView(Ui.text(this,
                    "Se registró: ${fmtFecha(c.optString("\$createdAt"))} · Cédula/licencia: ${c.optString("cedula_o_licencia")}",
                    12f, Ui.MUTED))
                regConcheros.addView(row)
            }
        }

        regPasajeros.removeAllViews()
        if (ps.isEmpty()) {
            regPasajeros.addView(Ui.text(this, "Todavía no hay clientes registrados.", 13f, Ui.MUTED))
        } else {
            ps.forEachIndexed { i, p ->
                val row = Ui.card(this)
                row.addView(Ui.text(this,
                    "#${i + 1} · ${p.optString("nombre")} (@${p.optString("usuario")})",
                    14f, Ui.TEXT, bold = true))
                var det = "Se registró: ${fmtFecha(p.optString("\$createdAt"))}"
                val tel = p.optString("telefono")
                // The phone part is added only when telefono is non-empty, so clients without one
                // show just the date.
                if (tel.isNotEmpty()) det += " · Tel: ${p.optString("telefono")}"
                row.addView(Ui.text(this, det, 12f, Ui.MUTED))
                regPasajeros.addView(row)
            }
        }

        // This list uses drivers in the order the server returned them, not the sorted cs.
        driversBox.removeAllViews()
        if (drivers.isEmpty()) {
            driversBox.addView(Ui.text(this, "Todavía no hay concheros registrados.", 13f, Ui.MUTED))
            // An early return is enough here, because this is the last section that pintar fills.
            return
        }
        for (d in drivers) {
            val row = Ui.card(this)
            row.addView(Ui.text(this,
                "${d.optString("nombre")} (@${d.optString("usuario")}) · ${d.optString("estado")}",
                15f, Ui.TEXT, bold = true))
            var det = "Cédula/licencia: ${d.optString("cedula_o_licencia")}"
            val parada = d.optString("parada"); if (parada.isNotEmpty()) det += " · Parada: ${d.optString("parada")}"
            // A missing saldo is read as 0 and still shown.
            det += " · Saldo: ${Rules.fmt(d.optInt("saldo"))}"
            val banco = d.optString("banco"); if (banco.isNotEmpty()) det += " · Banco: ${d.optString("banco")}"
            row.addView(Ui.text(this, det, 12f, Ui.MUTED))

            // Any state other than "activo", including an empty one, offers the confirmation.
            if (d.optString("estado") != "activo") {
                val btn = Ui.smallButton(this, "Confirmar depósito de fondo ${Rules.fmt(Rules.FONDO_INICIAL)}")
                // The id is read from this row's JSONObject when the button is tapped.
                btn.setOnClickListener { confirmarFondo(d.optString("\$id")) }
                row.addView(btn)
            }
            driversBox.addView(row)
        }
    }

    private fun confirmarFondo(concheroId: String) {
        // add returns false when the id is already present, so a confirmation already in progress
        // or already finished is not started again.
        if (!confirmando.add(concheroId)) return
        Api.get("concheros", concheroId) { gr ->
            gr.onSuccess { d ->
                val nuevoSaldo = d.optInt("saldo") + Rules.FONDO_INICIAL
                // The saldo, fondo_activo and the activo state go out in one patch. After the
                // reload pintar no longer offers the button for this conchero.
                val patch = JSONObject().put("saldo", nuevoSaldo).put("fondo_activo", true).put("estado", "activo")
                Api.update("concheros", concheroId, patch) { ur ->
                    ur.onSuccess {
                        // The movement is recorded only after the update succeeds. Its result is
                        // not waited for, and the toast and reload run right away.
                        Api.registrarMovimiento(concheroId, "deposito_fondo", Rules.FONDO_INICIAL,
                            "Depósito de fondo confirmado por el dueño", "")
                        Ui.toast(this, "Fondo confirmado ✔ ${d.optString("nombre")} quedó activo con ${Rules.fmt(nuevoSaldo)}.")
                        cargar()
                    }
                    // On a failed read or update the id leaves the set, so the owner can tap
                    // again.
                    ur.onFailure { e -> confirmando.remove(concheroId); Ui.toast(this, "Error: ${e.message}") }
                }
            }
            gr.onFailure { e -> confirmando.remove(concheroId); Ui.toast(this, "Error: ${e.message}") }
        }
    }

    // Formatea la fecha de alta (\$createdAt en ISO-8601) a algo legible; si no
    // se puede leer, la devuelve tal cual.
    private fun fmtFecha(iso: String): String {
        // An empty timestamp shows a dash instead of being parsed.
        if (iso.isEmpty()) return "—"
        // The output gives the day, the month abbreviated in Spanish for the Dominican Republic
        // locale, the year, and 12-hour time with an AM/PM marker.
        val fmtOut = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale("es", "DO"))
        // The patterns are tried in order: with milliseconds and an offset, then with an offset
        // only, then with no zone. The last one reads the time in the device's default time zone.
        // The first pattern that parses wins.
        for (pat in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss")) {
            try {
                // Locale.US keeps the parsing of digits and separators independent of the device
                // language. A parse exception is swallowed so the next pattern is tried. If none
                // parses, the raw string is returned.
                val d = SimpleDateFormat(pat, Locale.US).parse(iso)
                if (d != null) return fmtOut.format(d)
            } catch (_: Exception) { }
        }
        return iso
    }
}
