/*
 * Runs Api through a create, update, get and list round trip, then checks Rules with fixed
 * numbers. Those numbers cover the price, commission, RD$ formatting, great-circle distance and
 * rounding to two decimals.
 */
package com.welladex.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesApiTest {
    @Test fun apiListsGetsCreatesAndUpdatesRows() {
        Harness.start()
        val id = Api.createSync(Api.T_VIAJES, JSONObject().put("estado", "pendiente")).getString("\$id")
        assertEquals("aceptado", Api.updateSync(Api.T_VIAJES, id, JSONObject().put("estado", "aceptado")).getString("estado"))
        assertEquals("aceptado", Api.getSync(Api.T_VIAJES, id).getString("estado"))
        assertEquals(listOf(id), Api.listSync(Api.T_VIAJES).map { it.getString("\$id") })
        // With 101 rows, listSync must return every row. The stub server honours any limit and
        // offset sent in the queries parameter.
        repeat(100) { Api.createSync(Api.T_VIAJES, JSONObject()) }
        assertEquals(101, Api.listSync(Api.T_VIAJES).size)
    }

    @Test fun priceCommissionAndFormat() {
        assertEquals(140, Rules.calcularPrecio(3.2, 5))
        // 10% of 140 is 14. In the next case 14.5 rounds up to 15.
        assertEquals(14, Rules.comisionDe(140))
        assertEquals(15, Rules.comisionDe(145))
        // Thousands are separated by commas after the RD$ prefix.
        assertEquals("RD$1,234,567", Rules.fmt(1234567))
    }

    @Test fun distanceAndRounding() {
        // One degree of latitude on a 6371 km sphere is about 111.195 km.
        assertEquals(111.195, Rules.haversineKm(0.0, 0.0, 1.0, 0.0), 0.001)
        val (parque, uasd) = Rules.PUNTOS[0] to Rules.PUNTOS[3]
        assertEquals(3.121, Rules.haversineKm(parque.lat, parque.lng, uasd.lat, uasd.lng), 0.001)
        assertEquals(3.14, Rules.redondearKm(3.14159), 0.0)
        // 3.146 rounds up to 3.15.
        assertEquals(3.15, Rules.redondearKm(3.146), 0.0)
    }
}
