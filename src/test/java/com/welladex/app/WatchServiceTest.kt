/*
 * Starts TripWatchService with watching enabled, then checks notifications on the "viajes"
 * channel. A trip that is already pending before the first cycle gives none. Each trip that turns
 * pending later gives one, even when the passenger table fails to answer. Switching watching off
 * makes the service stop itself.
 */
package com.welladex.app

import android.app.Notification
import android.app.NotificationManager
import com.welladex.app.Harness.row
import com.welladex.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WatchServiceTest {
    @Test fun notifiesEachTripThatTurnsPendingAfterTheFirstCycleUntilSwitchedOff() {
        Harness.start()
        val app = RuntimeEnvironment.getApplication()
        val ana = row(Api.T_PASAJEROS, "nombre" to "Ana")
        // This trip is already pending before the service starts, so it must not be announced.
        row(Api.T_VIAJES, "tipo" to "viaje", "estado" to "pendiente", "pasajero_id" to ana.getString("\$id"))
        val mandado = row(Api.T_VIAJES, "tipo" to "mandado", "estado" to "aceptado", "precio_estimado" to 90,
            "descripcion" to "agua", "pasajero_id" to ana.getString("\$id"))
        // This trip has no pasajero_id, so its text must fall back to "de parte de: el cliente".
        val viaje = row(Api.T_VIAJES, "tipo" to "viaje", "estado" to "aceptado", "precio_estimado" to 77, "distancia_km" to 1.47, "forma_pago" to "efectivo")
        Session.setWatchEnabled(app, true)
        val service = Robolectric.buildService(TripWatchService::class.java).create().startCommand(0, 1).get()
        val avisos = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId == "viajes" } }
        // Gives the service two seconds of running before checking that the trip already pending
        // raised nothing.
        Thread.sleep(2000)
        assertEquals(emptyList<Notification>(), avisos())
        for (v in listOf(mandado, viaje)) Api.updateSync(Api.T_VIAJES, v.getString("\$id"), JSONObject().put("estado", "pendiente"))
        Harness.until { avisos().size == 2 }
        // The errand text names the description and the passenger's name from the pasajeros table.
        // The trip text shows the distance and the payment.
        assertEquals(setOf("🔔 ¡Te llegó un MANDADO nuevo!" to "Mandado de RD$90. Hay que buscar: agua · De parte de: Ana",
            "🔔 ¡Te llegó un viaje nuevo!" to "Viaje de RD$77 · 1.47 km · Pago: efectivo · De parte de: el cliente"),
            avisos().map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.toSet())
        // Reading size now throws, and StubServer answers any list request on pasajeros with a 400
        // error. The next trip must still be notified.
        StubServer.tables[Api.T_PASAJEROS] = object : ArrayList<JSONObject>() { override val size: Int get() = error("down") }
        row(Api.T_VIAJES, "tipo" to "viaje", "estado" to "pendiente", "pasajero_id" to ana.getString("\$id"))
        Harness.until { avisos().size == 3 }
        Session.setWatchEnabled(app, false)
        // After watching is switched off, the service must call stopSelf.
        Harness.until { shadowOf(service).isStoppedBySelf }
    }
}
