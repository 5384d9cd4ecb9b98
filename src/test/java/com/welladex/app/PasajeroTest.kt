/*
 * Robolectric tests that drive PasajeroActivity through the labels and hints it shows, then check
 * the screen text with shown and the stored rows with Api. Each test begins with setUp, which
 * calls Harness.start and creates the single passenger row ana. Tests that need a logged-in
 * passenger store that row with Session.savePasajero before the activity is opened. The tests
 * cover sign-up and login, a trip paid by transfer, an errand, and the list of the passenger's own
 * requests.
 */
package com.welladex.app

import com.welladex.app.Harness.click
import com.welladex.app.Harness.row
import com.welladex.app.Harness.shown
import com.welladex.app.Harness.type
import com.welladex.app.Harness.until
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PasajeroTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var ana: org.json.JSONObject

    @Before fun setUp() {
        Harness.start()
        // Ana is the only passenger at the start of each test, so the first row count in the
        // sign-up test is 1.
        ana = row(Api.T_PASAJEROS, "nombre" to "Ana Pérez", "usuario" to "ana", "telefono" to "8095550101")
    }

    /**
     * Builds and sets up a new activity on each call, so a second call shows what a fresh screen
     * reads from Session.
     */
    private fun open() = Robolectric.buildActivity(PasajeroActivity::class.java).setup().get()

    /**
     * The destructuring below relies on this order: request type, origin, destination and payment.
     * On the type spinner, index 1 gives the errand form.
     */
    private fun spinners(a: PasajeroActivity) = Harness.all<Spinner>(a)

    @Test fun signUpRefusesTakenUserThenLogsInAndOut() {
        val a = open()
        // The test expects " ANA ", with spaces and capitals, to clash with the existing "ana",
        // and no row to be added.
        type(a, "Nombre completo", "Otra Ana"); type(a, "@usuario", " ANA ")
        click(a, "Registrarme")
        until { "Ese @usuario ya existe" in shown(a) }
        assertEquals(1, Api.listSync(Api.T_PASAJEROS).size)
        type(a, "@usuario", "luis"); type(a, "Nombre completo", "Luis")
        // Two taps, yet the count below must be 2, so the second tap must not create a duplicate
        // passenger.
        click(a, "Registrarme"); click(a, "Registrarme")
        until { "Luis (@luis)" in shown(a) }
        Harness.settle()
        assertEquals(2, Api.listSync(Api.T_PASAJEROS).size)
        assertEquals("luis", Session.pasajero(ctx)!!.optString("usuario"))
        click(a, "Salir")
        // Salir must clear the passenger stored in Session.
        assertEquals(null, Session.pasajero(ctx))
        type(a, "@usuario", "ana"); click(a, "Ya tengo cuenta")
        until { "Ana Pérez (@ana)" in shown(a) }
        // A newly opened activity still shows Ana, so the login lives in Session and not only in
        // the first screen.
        assertTrue("Ana Pérez (@ana)" in shown(open()))
    }

    @Test fun viajeByTransferShowsTheAppAccountAndSavesThePricedRow() {
        // These config values are the ones the transfer hint must show, in that order.
        Api.configSetSync("banco_nombre", "BHD"); Api.configSetSync("cuenta_banco", "7001"); Api.configSetSync("cuenta_titular", "En Ruta")
        Session.savePasajero(ctx, ana)
        val a = open()
        val (_, origen, destino, pago) = spinners(a)
        // The test assumes that spinner indices 2 and 3 are Rules.PUNTOS[2] and [3], which are
        // used below for the expected row.
        origen.setSelection(2); destino.setSelection(3)
        until { "Dónde te recogen" in shown(a) }
        // The bank account stays hidden until transfer is chosen as payment.
        assertTrue("Cuenta 7001" !in shown(a))
        pago.setSelection(1)
        until { "Transfiere a BHD · Cuenta 7001 · A nombre de En Ruta" in shown(a) }
        // Two taps, but single() below requires exactly one trip row.
        click(a, "Pedir"); click(a, "Pedir")
        until { "Pedido enviado" in shown(a) }
        Harness.settle()
        val o = Rules.PUNTOS[2]; val d = Rules.PUNTOS[3]
        // The expected distance is computed the way the app is expected to compute it, with
        // haversine rounded by redondearKm. The price then comes from calcularPrecio with 0 as its
        // second argument.
        val km = Rules.redondearKm(Rules.haversineKm(o.lat, o.lng, d.lat, d.lng))
        val v = Api.listSync(Api.T_VIAJES).single()
        // A trip saves an empty descripcion.
        assertEquals(listOf("viaje", ana.getString("\$id"), "pendiente", "transferencia", Rules.calcularPrecio(km, 0), km, o.lat, o.lng, d.lat, d.lng, ""),
            listOf("tipo", "pasajero_id", "estado", "forma_pago", "precio_estimado", "distancia_km", "origen_lat", "origen_lng", "destino_lat", "destino_lng", "descripcion").map { v.get(it) })
        assertTrue("Precio estimado: ${Rules.fmt(Rules.calcularPrecio(km, 0))}" in shown(a))
        assertEquals(3, Harness.all<org.osmdroid.views.MapView>(a).single().overlays.size)
    }

    @Test fun mandadoNeedsWhatToFetch() {
        Session.savePasajero(ctx, ana)
        val a = open()
        spinners(a)[0].setSelection(1)
        until { "Negocio donde se recoge el mandado" in shown(a) }
        click(a, "Pedir")
        // This is checked without until, so the missing-description message must appear as soon as
        // Pedir is tapped.
        assertTrue("Escribe qué hay que buscar." in shown(a))
        type(a, "¿Qué hay que buscar? (ej.: 2 libras de arroz)", "Un galón de agua")
        click(a, "Pedir")
        until { "Pedido enviado" in shown(a) }
        val v = Api.listSync(Api.T_VIAJES).single()
        // No payment was chosen here, so efectivo is the default.
        assertEquals(listOf("mandado", "Un galón de agua", "efectivo"), listOf(v["tipo"], v["descripcion"], v["forma_pago"]))
    }

    @Test fun ownRequestsShowTheirState() {
        row(Api.T_VIAJES, "pasajero_id" to ana.getString("\$id"), "tipo" to "viaje", "estado" to "aceptado", "precio_estimado" to 90)
        row(Api.T_VIAJES, "pasajero_id" to ana.getString("\$id"), "tipo" to "mandado", "estado" to "completado", "precio_estimado" to 140, "precio_final" to 160)
        // This row belongs to another passenger, so neither its estado nor its price may appear.
        row(Api.T_VIAJES, "pasajero_id" to "otro", "tipo" to "viaje", "estado" to "pendiente", "precio_estimado" to 70)
        Session.savePasajero(ctx, ana)
        val a = open()
        // The completed errand must show precio_final (160), not its estimate (140).
        until { "Precio final: RD$160" in shown(a) }
        assertTrue("aceptado\n🚶 Viaje · RD$90" in shown(a))
        assertTrue("pendiente" !in shown(a) && "RD$70" !in shown(a))
    }
}
