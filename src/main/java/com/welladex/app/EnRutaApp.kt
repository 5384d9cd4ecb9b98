/*
 * Registers the app's two notification channels when the process starts, before any component can
 * post to them. The high-importance "viajes" channel plays the default notification sound and
 * vibrates. The low-importance "servicio" channel carries the persistent background notification.
 */
package com.welladex.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

// Application: crea los canales de notificación (sonido + vibración).
class EnRutaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        crearCanales()
    }

    private fun crearCanales() {
        // Notification channels exist only from Android O onward; earlier versions skip
        // registration entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NotificationManager::class.java) ?: return

        // Canal principal: suena y vibra cuando hay un viaje/mandado nuevo
        val viajes = NotificationChannel(
            "viajes",
            "Viajes nuevos",
            NotificationManager.IMPORTANCE_HIGH // heads-up en pantalla
        ).apply {
            description = "Avisos de viajes y mandados nuevos para el conchero"
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            enableVibration(true)
            // Timings are in milliseconds and alternate off and on: no delay, vibrate 250, pause
            // 120, vibrate 250.
            vibrationPattern = longArrayOf(0, 250, 120, 250)
        }
        // Creating a channel whose id already exists does not change its sound or vibration, so
        // edits to those settings don't reach an already-registered channel.
        mgr.createNotificationChannel(viajes)

        // Canal de fondo: notificación persistente mínima del servicio que vigila
        val servicio = NotificationChannel(
            "servicio",
            "Vigilancia de viajes",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Indica que En Ruta RD está vigilando viajes nuevos" }
        // IMPORTANCE_LOW shows this channel's notification without playing a sound.
        mgr.createNotificationChannel(servicio)
    }
}
