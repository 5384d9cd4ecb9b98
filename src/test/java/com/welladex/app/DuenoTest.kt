/*
 * Checks the owner's panel: the commission total, the app's bank account settings, the registry of
 * concheros and clients, and confirming a fondo deposit. open waits until the loading text is
 * gone, so every check sees loaded data.
 */
package com.welladex.app

import com.welladex.app.Harness.click
import com.welladex.app.Harness.row
import com.welladex.app.Harness.shown
import com.welladex.app.Harness.type
import com.welladex.app.Harness.until
import com.welladex.stubs.StubServer
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DuenoTest {
    @Before fun setUp() = Harness.start()

    private fun open() = Robolectric.buildActivity(DuenoActivity::class.java).setup().get()
        .also { a -> until { "Cargando…" !in shown(a) } }

    @Test fun commissionCountsOnlyAcceptedAndCompletedTrips() {
        // Only aceptado and completado count, giving 14 + 30 = 44 from two trips. The aceptado row
        // with 0 commission is not counted as a trip, and the pendiente row's 50 is ignored.
        for ((estado, comision) in listOf("aceptado" to 14, "completado" to 30, "aceptado" to 0, "pendiente" to 50))
            row(Api.T_VIAJES, "estado" to estado, "comision_dueno" to comision)
        assertTrue("RD$44\nDe 2 viaje(s) con comisión cobrada al aceptar." in shown(open()))
    }

    @Test fun appBankAccountLoadsAndSavesEachKeyOnce() {
        // Preloaded so the form shows the stored "1" before it is overwritten.
        Api.configSetSync("cuenta_banco", "1")
        val a = open()
        until { "1" in shown(a) }
        type(a, "Banco (ej.: BHD)", "BHD"); type(a, "Número de cuenta", "7001"); type(a, "A nombre de (titular)", "En Ruta")
        // Double tap; afterwards exactly three config rows exist, one per key.
        click(a, "Guardar cuenta"); click(a, "Guardar cuenta")
        until { "Cuenta guardada ✔ Ya la ven pasajeros y concheros." in shown(a) }
        Harness.settle()
        assertEquals(mapOf("banco_nombre" to "BHD", "cuenta_banco" to "7001", "cuenta_titular" to "En Ruta"), Api.configSync())
        assertEquals(3, Api.listSync(Api.T_CONFIG).size)
    }

    @Test fun registryNumbersBySignUpDate() {
        // Pinned to UTC so the printed sign-up time of the fixed timestamp does not depend on the
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        row(Api.T_PASAJEROS, "nombre" to "Ana", "usuario" to "ana")
        row(Api.T_PASAJEROS, "nombre" to "Luis", "usuario" to "luis", "telefono" to "809")
        // Gives Luis's row a fixed sign-up time, which ranks him #1 ahead of Ana.
        StubServer.tables[Api.T_PASAJEROS]!![1].put("\$createdAt", "2026-01-05T13:30:00.000+00:00")
        row(Api.T_CONCHEROS, "nombre" to "Pedro", "usuario" to "pedro", "estado" to "activo", "cedula_o_licencia" to "031-1")
        val s = shown(open())
        // Concheros and clients are counted and numbered separately, each starting at #1.
        assertTrue("Concheros: 1 · Clientes: 2 · Total registrados: 3" in s)
        assertTrue("#1 · Pedro (@pedro) · activo\nSe registró: " in s && "Cédula/licencia: 031-1" in s)
        assertTrue("#1 · Luis (@luis)\nSe registró: 05 ene. 2026, 01:30" in s && "m. · Tel: 809" in s && "#2 · Ana (@ana)" in s)
    }

    @Test fun confirmsAFondoDeposit() {
        val d = row(Api.T_CONCHEROS, "nombre" to "Pedro", "usuario" to "pedro", "estado" to "pendiente", "saldo" to 15,
            "parada" to "Parque", "banco" to "BHD", "cedula_o_licencia" to "031-1")
        val a = open()
        assertTrue("Cédula/licencia: 031-1 · Parada: Parque · Saldo: RD$15 · Banco: BHD" in shown(a))
        // Double tap, yet the deposit lands once: saldo 15 + 200 = 215, the account turns activo
        // with a fondo, and a single deposito_fondo movement of 200 is written.
        click(a, "Confirmar depósito de fondo RD$200"); click(a, "Confirmar depósito de fondo RD$200")
        until { "Confirmar depósito" !in shown(a) }
        Harness.settle()
        val p = Api.getSync(Api.T_CONCHEROS, d.getString("\$id"))
        assertEquals(listOf(215, true, "activo"), listOf(p["saldo"], p["fondo_activo"], p["estado"]))
        assertEquals(listOf("deposito_fondo" to 200), Api.listSync(Api.T_MOVIMIENTOS).map { it["tipo"] to it["monto"] })
    }
}
