/*
 * Checks the app shell under Robolectric: the launcher activity, its application class and both
 * notification channels, the three home buttons each opening a role screen, and the permission
 * request with its status line and settings shortcut.
 */
package com.welladex.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.NotificationManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import com.welladex.app.Harness.click
import com.welladex.app.Harness.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Read on each use, so it always returns the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun launcherStartsUnderEnRutaAppWithBothChannels() {
        // Resolves the launcher entry from the manifest instead of naming MainActivity, so the
        // manifest entry is checked too.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val a = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        assertTrue(a is MainActivity && a.application is EnRutaApp)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // "viajes" must be high importance with sound and vibration, while "servicio" stays low.
        val viajes = nm.getNotificationChannel("viajes")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, viajes.importance)
        assertTrue(viajes.sound != null && viajes.shouldVibrate())
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("servicio").importance)
    }

    @Test fun homeButtonsOpenEachRole() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue("En Ruta RD\n«Tu dinero, sin complicaciones»" in shown(a))
        // Reading nextStartedActivity after each click consumes that start, so each button is
        // matched to its own screen.
        mapOf("🚶  Soy pasajero — pedir un viaje o un mandado" to PasajeroActivity::class.java,
            "🏍️  Soy conchero — trabajar y ganar" to ConcheroActivity::class.java,
            "👑  Soy el dueño — panel de control" to DuenoActivity::class.java).forEach { (button, screen) ->
            click(a, button)
            assertEquals(screen.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
    }

    @Test fun asksPermissionsShowsEachAnswerAndOpensSettings() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctl.get()
        val asked = shadowOf(a).lastRequestedPermission
        // All three permissions must be asked in one request, in this order.
        assertEquals(listOf(POST_NOTIFICATIONS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Denies notifications and grants both location permissions; background location still
        // shows no, because it was never granted.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertTrue("Notificaciones: ✘ no · Ubicación precisa: ✔ sí · Ubicación en segundo plano: ✘ no" in shown(a))
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Pausing and resuming lets the screen re-read the grants, so the notification line turns
        // to yes without a new request.
        ctl.pause().resume()
        assertTrue("Notificaciones: ✔ sí" in shown(a))

        // The button opens this app's details page in Settings and shows a toast saying where to
        // allow location always.
        click(a, "Activar ubicación en segundo plano")
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.welladex.app", settings.dataString)
        assertEquals("En Ajustes: Permisos → Ubicación → Permitir siempre", ShadowToast.getTextOfLatestToast())
    }
}
