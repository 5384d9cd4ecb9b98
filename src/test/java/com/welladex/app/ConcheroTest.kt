/*
 * Drives the conchero screen against the local server set up by Harness: sign-up, the rules on
 * pending trips, commission and income bookkeeping, map routes, bank linking and withdrawals. Each
 * test seeds rows with row, opens the activity, taps and types by visible text, then reads the
 * server state back synchronously. Double taps check that an action is recorded once. lock makes a
 * stored row refuse writes, to check that a half-done charge is reversed. The figures follow a
 * RD$140 cash trip with commission 14 and net 126.
 */
package com.welladex.app

import android.location.Location
import android.location.LocationManager
import android.widget.Spinner
import com.welladex.app.Harness.click
import com.welladex.app.Harness.row
import com.welladex.app.Harness.shown
import com.welladex.app.Harness.type
import com.welladex.app.Harness.until
import com.welladex.app.Harness.all
import com.welladex.stubs.StubServer
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConcheroTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var pedro: JSONObject
    /**
     * Read lazily, so it always refers to the Pedro row made by the latest panel call.
     */
    private val id get() = pedro.getString("\$id")

    @Before fun setUp() = Harness.start()

    private fun open() = Robolectric.buildActivity(ConcheroActivity::class.java).setup().get()

    /** Pedro, active with his fondo and RD$200 unless [f] says otherwise, on his panel once it has loaded. */
    private fun panel(vararg f: Pair<String, Any>): ConcheroActivity {
        // The *f pairs follow the defaults, and row builds its object with toMap, which keeps the
        // last value for a key, so f overrides a default. For example, panel("saldo" to 13) stores
        // saldo 13.
        pedro = row(Api.T_CONCHEROS, "nombre" to "Pedro", "usuario" to "pedro", "cedula_o_licencia" to "031-1", "estado" to "activo",
            "fondo_activo" to true, "saldo" to 200, "banco" to "", "cuenta_banco" to "", *f)
        Session.saveConchero(app, pedro)
        // Waits until the text after the "Mi viaje activo" heading is something other than the
        // bank section, meaning the active-trip part has been filled in.
        return open().also { a -> until { !shown(a).substringAfter("Mi viaje activo\n").startsWith("Mi banco") } }
    }

    /**
     * Default is a pending cash ride priced 140 over 3.2 km.
     */
    private fun trip(vararg f: Pair<String, Any>) = row(Api.T_VIAJES, "tipo" to "viaje", "estado" to "pendiente", "forma_pago" to "efectivo",
        "precio_estimado" to 140, "distancia_km" to 3.2, "origen_lat" to 19.3015, "origen_lng" to -70.2543, "destino_lat" to 19.2755, "destino_lng" to -70.2655, *f)

    /** The stand-in's row of [v] refuses every change, as a server write that fails. */
    private fun lock(v: JSONObject, table: String = Api.T_VIAJES) = StubServer.tables[table]!!.let { rows ->
        rows[rows.indexOfFirst { it.getString("\$id") == v.getString("\$id") }] = object : JSONObject(v.toString()) {
            // Every put on this copy throws, so the next write to the row fails with the
            // JSONException "locked" that the toasts below expect.
            override fun put(name: String, value: Any?): JSONObject = throw JSONException("locked")
        }
    }

    /**
     * Synchronous reads of a stored trip, Pedro's saldo, and every movement as (tipo, monto)
     * pairs.
     */
    private fun now(v: JSONObject) = Api.getSync(Api.T_VIAJES, v.getString("\$id"))
    private fun saldo() = Api.getSync(Api.T_CONCHEROS, id).getInt("saldo")
    private fun movimientos() = Api.listSync(Api.T_MOVIMIENTOS).map { it.getString("tipo") to it.getInt("monto") }

    @Test fun registersLogsInAndOutWithTheWatch() {
        // This existing "pedro" row is what trips the duplicate check below.
        row(Api.T_CONCHEROS, "nombre" to "Pedro", "usuario" to "pedro")
        val a = open()
        type(a, "Nombre completo", "Luis"); type(a, "@usuario", "luis")
        click(a, "Registrarme")
        assertTrue("El registro exige nombre, @usuario y cédula o licencia." in shown(a))
        // "Pedro" is refused as a duplicate of "pedro", so the @usuario lookup ignores letter
        // case.
        type(a, "Cédula o licencia", "031-2"); type(a, "@usuario", "Pedro")
        click(a, "Registrarme")
        until { "Ese @usuario ya existe. Toca «Ya tengo cuenta»." in shown(a) }
        type(a, "@usuario", "luis")
        // Double tap; single() below proves only one luis row was created.
        click(a, "Registrarme"); click(a, "Registrarme")
        until { "Conchero · pendiente\nLuis (@luis)" in shown(a) }
        Harness.settle()
        val luis = Api.listSync(Api.T_CONCHEROS).single { it["usuario"] == "luis" }
        // A new account starts pendiente, with saldo 0 and no fondo.
        assertEquals(listOf("pendiente", 0, false), listOf(luis["estado"], luis["saldo"], luis["fondo_activo"]))
        // Sign-up starts TripWatchService, and a fresh activity shows the same user from the saved
        // session.
        assertEquals(TripWatchService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue("Luis (@luis)" in shown(open()))

        click(a, "Salir")
        // Salir stops the service and clears both the session and the watch flag.
        assertEquals(TripWatchService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(Session.conchero(app) == null && !Session.watchEnabled(app))
        type(a, "@usuario", "pedro"); click(a, "Ya tengo cuenta")
        until { "Pedro (@pedro)" in shown(a) }
    }

    @Test fun panelShowsSaldoFondoAndWhereToDeposit() {
        Api.configSetSync("banco_nombre", "BHD"); Api.configSetSync("cuenta_banco", "7001"); Api.configSetSync("cuenta_titular", "En Ruta")
        val a = panel("saldo" to 1250)
        until { "Pa' depositar tu fondo de RD$200: transfiere a BHD · Cuenta 7001 · A nombre de En Ruta con tu @pedro" in shown(a) }
        // 1250 must print with a thousands comma.
        assertTrue("RD$1,250\nFondo activo ✔ · Puedes recibir viajes en efectivo y digitales." in shown(a))
    }

    @Test fun pendingTripsSayWhyTheyCantBeTaken() {
        // One cash trip and one transfer trip, so each panel shows two cards.
        trip(); trip("forma_pago" to "transferencia", "precio_estimado" to 90)
        fun cards(vararg f: Pair<String, Any>) = shown(panel(*f))
        cards("estado" to "pendiente").let {
            assertTrue("⏳ Tu cuenta está pendiente" in it)
            // A pending account blocks both cards with the same reason.
            assertEquals(2, Regex("Tu cuenta no está activa.").findAll(it).count())
        }
        cards("fondo_activo" to false).let {
            // Without a fondo the cash trip is unavailable, but the transfer trip can still be
            // accepted.
            assertTrue("No disponible\nSin fondo activo: solo viajes digitales." in it && "Aceptar viaje" in it)
        }
        // Saldo 13 is below the commission of 14 on the RD$140 cash trip.
        assertTrue("Tu saldo (RD$13) no cubre la comisión de este viaje en efectivo (RD$14). Recarga tu fondo." in cards("saldo" to 13))
    }

    @Test fun acceptingCashTakesTheCommissionOnceAndGivesItBackIfTheTripCantBeMarked() {
        val v = trip()
        val a = panel()
        until { "Aceptar viaje" in shown(a) }
        // Double tap; after settle only one commission has been charged.
        click(a, "Aceptar viaje"); click(a, "Aceptar viaje")
        until { now(v)["estado"] == "aceptado" }
        Harness.settle()
        val t = now(v)
        assertEquals(listOf("aceptado", id, 14, 126), listOf("estado", "conchero_id", "comision_dueno", "neto_conchero").map { t[it] })
        // 200 − 14 = 186.
        assertEquals(186, saldo())
        assertEquals(listOf("comision_efectivo" to -14), movimientos())

        // Accepting this trip charges −14, the trip update fails, and a +14 refund is written, so
        // saldo stays 186 with three movements.
        lock(trip())
        click(a, "↻ Actualizar")
        until { "Aceptar viaje" in shown(a) }
        click(a, "Aceptar viaje")
        until { ShadowToast.getTextOfLatestToast() == "Error: org.json.JSONException: locked" && movimientos().size == 3 }
        assertEquals(186, saldo())
        assertEquals(listOf("comision_efectivo" to -14, "comision_efectivo" to -14, "comision_efectivo" to 14), movimientos())
    }

    @Test fun acceptingDigitalKeepsSaldoAndATakenTripIsRefused() {
        val v = trip("forma_pago" to "transferencia")
        val a = panel()
        until { "Aceptar viaje" in shown(a) }
        // The trip is taken behind the screen's back; accepting the stale card reads the current
        // state and refuses.
        Api.updateSync(Api.T_VIAJES, v.getString("\$id"), JSONObject().put("estado", "aceptado"))
        click(a, "Aceptar viaje")
        until { ShadowToast.getTextOfLatestToast() == "Ese viaje ya no está pendiente." }
        Api.updateSync(Api.T_VIAJES, v.getString("\$id"), JSONObject().put("estado", "pendiente"))
        click(a, "↻ Actualizar")
        until { "Aceptar viaje" in shown(a) }
        click(a, "Aceptar viaje")
        until { now(v)["estado"] == "aceptado" }
        // A transfer trip charges no commission: saldo stays 200 and no movement is written.
        assertEquals(200, saldo())
        assertEquals(emptyList<Any>(), movimientos())
    }

    @Test fun verRutaMarksDriverPickupAndDestination() {
        // Fine location is granted so that the screen can place the driver at the simulated fix.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val a = panel()
        // A pending ride and an errand already accepted by Pedro.
        trip(); trip("estado" to "aceptado", "conchero_id" to id, "tipo" to "mandado")
        click(a, "↻ Actualizar")
        until { "Ver ruta completa" in shown(a) }
        val map = all<MapView>(a).single()
        fun ruta(button: String, vararg titles: String) {
            click(a, button)
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 19.30; longitude = -70.25 })
            // Markers appear in order: driver, pickup, then delivery for the errand. The line has
            // one point per marker.
            until { map.overlays.filterIsInstance<Marker>().map { it.title } == titles.toList() }
            until { map.overlays.filterIsInstance<Polyline>().singleOrNull()?.actualPoints?.size == titles.size }
        }
        // A pending ride's route reaches only the pickup; the accepted errand's full route adds
        // the delivery.
        ruta("🗺️ Ver ruta", "Tú estás aquí", "Aquí te espera el pasajero")
        ruta("🗺️ Ver ruta completa", "Tú estás aquí", "Aquí se recoge el mandado (el negocio)", "Casa del cliente (aquí se entrega)")
    }

    @Test fun completingAddsTheWaitToThePriceOnceAndUndoesItIfTheTripCantBeMarked() {
        val a = panel()
        for (pago in listOf("efectivo", "transferencia")) {
            // An accepted trip priced 120, with its commission of 12 already taken.
            val v = trip("estado" to "aceptado", "conchero_id" to id, "forma_pago" to pago, "precio_estimado" to 120, "comision_dueno" to 12)
            click(a, "↻ Actualizar")
            until { "Completar viaje" in shown(a) }
            // Typing 5 in the field hinted "0" raises the final price from 120 to 140, so
            // commission becomes 14 and net 126.
            type(a, "0", "5")
            click(a, "Completar viaje"); click(a, "Completar viaje")
            until { "No tienes un viaje aceptado ahora." in shown(a) }
            Harness.settle()
            // Cash charges only the extra 2 of commission; transfer credits the net 126.
            assertEquals(listOf("completado", 140, 14, 126), listOf("estado", "precio_final", "comision_dueno", "neto_conchero").map { now(v)[it] })
        }
        // 200 − 2 from the cash trip + 126 from the transfer trip = 324.
        assertEquals(200 - 2 + 126, saldo())
        assertEquals(listOf("comision_efectivo" to -2, "ingreso_viaje" to 126), movimientos())

        // Completing this locked trip credits 108 (120 less its 12 commission), then reverses it,
        // so saldo is unchanged.
        lock(trip("estado" to "aceptado", "conchero_id" to id, "forma_pago" to "transferencia", "precio_estimado" to 120))
        click(a, "↻ Actualizar")
        until { "Completar viaje" in shown(a) }
        click(a, "Completar viaje")
        until { ShadowToast.getTextOfLatestToast() == "Error: org.json.JSONException: locked" && movimientos().size == 4 }
        assertEquals(200 - 2 + 126, saldo())
        assertEquals(listOf("ingreso_viaje" to 108, "ingreso_viaje" to -108), movimientos().drop(2))
    }

    @Test fun linksABank() {
        val a = panel()
        click(a, "Guardar mi cuenta")
        assertTrue("Escribe tu número de cuenta." in shown(a))
        // The bank spinner's second item is BHD, as the saved row confirms.
        all<Spinner>(a).single().setSelection(1)
        type(a, "Número de cuenta", "9601")
        click(a, "Guardar mi cuenta")
        until { "Cuenta vinculada ✔ Ya puedes retirar cuando quieras." in shown(a) }
        assertEquals(listOf("BHD", "9601"), Api.getSync(Api.T_CONCHEROS, id).let { listOf(it["banco"], it["cuenta_banco"]) })
    }

    @Test fun withdrawsToALinkedBankWithinTheFreshSaldo() {
        fun ConcheroActivity.retirar(monto: String, msg: String) {
            type(this, "Monto a retirar (RD$)", monto); click(this, "Retirar"); until { msg in shown(this) }
        }
        panel().retirar("50", "Primero vincula tu banco y tu cuenta.")
        val a = panel("banco" to "BHD", "cuenta_banco" to "9601")
        a.retirar("0", "Escribe un monto válido.")
        // Saldo is changed on the server only; the refusal naming RD$50 shows the screen rereads
        // saldo before withdrawing.
        Api.updateSync(Api.T_CONCHEROS, id, JSONObject().put("saldo", 50))
        a.retirar("80", "No tienes saldo suficiente. Tu saldo es RD$50.")
        a.retirar("30", "Retiro de RD$30 aprobado ✔")
        val r = Api.listSync(Api.T_RETIROS).single()
        assertEquals(listOf(id, 30, "BHD", "aprobado"), listOf("conchero_id", "monto", "banco", "estado").map { r[it] })
        // 50 − 30 = 20, matched by one −30 movement.
        assertEquals(20, saldo())
        until { movimientos() == listOf("retiro" to -30) }
        // Two taps of 20: the first empties saldo and the second must record nothing, so only 30
        // and 20 exist and saldo ends at 0.
        type(a, "Monto a retirar (RD$)", "20"); click(a, "Retirar")
        a.retirar("20", "Retiro de RD$20 aprobado ✔")
        Harness.settle()
        assertEquals(listOf(30, 20), Api.listSync(Api.T_RETIROS).map { it["monto"] })
        assertEquals(0, saldo())
        Api.updateSync(Api.T_CONCHEROS, id, JSONObject().put("saldo", 40))
        // The locked conchero row makes the saldo write fail, and the withdrawal row already
        // created is marked anulado.
        lock(Api.getSync(Api.T_CONCHEROS, id), Api.T_CONCHEROS)
        a.retirar("40", "Error: org.json.JSONException: locked")
        until { Api.listSync(Api.T_RETIROS).last()["estado"] == "anulado" }
        // With every row gone the conchero lookup fails, and the server's message is shown.
        StubServer.tables.clear()
        a.retirar("5", "Error: Row with the requested ID could not be found.")
    }

    @Test fun movementsNewestFirstSignedAndColoured() {
        val a = panel()
        row(Api.T_MOVIMIENTOS, "conchero_id" to id, "tipo" to "deposito_fondo", "monto" to 200, "descripcion" to "Depósito")
        // The pause gives the two rows different $createdAt values, so newest-first order is
        // defined.
        Thread.sleep(5)
        row(Api.T_MOVIMIENTOS, "conchero_id" to id, "tipo" to "retiro", "monto" to -30)
        // Another conchero's movement must not appear.
        row(Api.T_MOVIMIENTOS, "conchero_id" to "otro", "tipo" to "retiro", "monto" to -1)
        click(a, "↻ Actualizar")
        until { "retiro   −RD$30\ndeposito_fondo   +RD$200\nDepósito" in shown(a) }
        // A negative amount uses the danger colour and a minus sign; a positive one uses the
        // accent colour and a plus.
        assertEquals(listOf(Ui.DANGER, Ui.ACCENT), listOf("retiro   −RD$30", "deposito_fondo   +RD$200").map { Harness.find(a, it).currentTextColor })
        assertTrue("RD$1\n" !in shown(a))
    }
}
