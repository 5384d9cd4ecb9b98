/*
 * Runs a foreground service that checks the "viajes" listing every 10 seconds and posts one
 * notification for each trip that newly appears with estado "pendiente". The companion's start and
 * stop set the session watch flag and then start or stop the service. onCreate promotes the
 * service to foreground, and onStartCommand creates the single-thread scheduler once. Each cycle
 * compares the current pending ids with the set kept from the previous cycle. The first cycle only
 * records that set, so trips already pending are not announced.
 */
package com.welladex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Servicio en primer plano que vigila la colección "viajes" cada 10 segundos y avisa
 * cuando aparece un viaje pendiente nuevo. Se detiene solo cuando la vigilancia
 * está desactivada en la sesión.
 */
class TripWatchService : Service() {

    /**
     * A null value means no cycle has been scheduled yet. This lets repeated onStartCommand calls
     * reuse the one running scheduler.
     */
    private var scheduler: ScheduledExecutorService? = null
    /**
     * The set is replaced each cycle by the ids pending right now. A trip that leaves "pendiente"
     * and later comes back is therefore announced again.
     */
    private var knownPendingIds: MutableSet<String>? = null // null = primer ciclo (no avisar histórico)

    override fun onCreate() {
        super.onCreate()
        // On Android O and later, start() uses startForegroundService, which requires the service
        // to call startForeground soon after starting.
        startForegroundConTipo(notificacionPersistente())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor().also {
                // The initial delay is 0 and there are 10 s between the end of one cycle and the
                // start of the next. Because there is a single thread, cycles never overlap, so
                // knownPendingIds is only touched from that thread.
                it.scheduleWithFixedDelay({ vigilar() }, 0, 10, TimeUnit.SECONDS)
            }
        }
        return START_STICKY // si Android lo cierra por memoria, intenta levantarlo otra vez
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scheduler?.shutdownNow()
        scheduler = null
        super.onDestroy()
    }

    // ── Vigilancia ───────────────────────────────────────────────────────────
    private fun vigilar() {
        // The flag is checked on every cycle. If the system restarts the service (START_STICKY)
        // after stop() cleared the flag, the service stops itself on its first cycle.
        if (!Session.watchEnabled(this)) { stopSelf(); return }
        try {
            val viajes = Api.listSync("viajes")
            val pendientes = viajes.filter { it.optString("estado") == "pendiente" }
            val ids = pendientes.map { it.optString("\$id") }.toMutableSet()
            val previos = knownPendingIds
            if (previos == null) {
                knownPendingIds = ids // primera vuelta: solo memorizar, sin avisar
                return
            }
            // Example: the previous set is {a, b} and the trips pending now are b and c, so nuevos
            // is [c] and the stored set becomes {b, c}.
            val nuevos = pendientes.filter { !previos.contains(it.optString("\$id")) }
            // The set is stored before posting, so an exception while notifying does not repeat
            // the same trips next cycle.
            knownPendingIds = ids
            if (nuevos.isEmpty()) return
            // Passengers are fetched only when there is something to announce. If that listing
            // fails, the trips are still announced, with the generic name.
            val pasajeros = try { Api.listSync("pasajeros") } catch (e: Exception) { emptyList() }
            for (v in nuevos) avisar(v, pasajeros)
        } catch (e: Exception) {
            Log.d(TAG, "Ciclo de vigilancia sin conexión: ${e.message}")
        }
    }

    private fun avisar(viaje: JSONObject, pasajeros: List<JSONObject>) {
        val esMandado = viaje.optString("tipo") == "mandado"
        // The passenger is matched by its "$id" against the trip's "pasajero_id". With no match,
        // or an empty passenger list, the text uses "el cliente".
        val pax = pasajeros.firstOrNull { it.optString("\$id") == viaje.optString("pasajero_id") }
        val cliente = pax?.optString("nombre") ?: "el cliente"
        val gana = Rules.fmt(viaje.optInt("precio_estimado"))
        val titulo = if (esMandado) "🔔 ¡Te llegó un MANDADO nuevo!" else "🔔 ¡Te llegó un viaje nuevo!"
        val cuerpo = if (esMandado)
            "Mandado de $gana. Hay que buscar: ${viaje.optString("descripcion", "—")} · De parte de: $cliente"
        else
            "Viaje de $gana · ${viaje.optDouble("distancia_km")} km " +
                "· Pago: ${viaje.optString("forma_pago")} · De parte de: $cliente"

        val open = Intent(this, ConcheroActivity::class.java)
        // A request code derived from the trip id gives each trip its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes an existing one that uses the same code.
        val pi = PendingIntent.getActivity(
            this, viaje.optString("\$id").hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = buildNotif(CHANNEL_VIAJES)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setStyle(Notification.BigTextStyle().bigText(cuerpo))
            .setVibrate(longArrayOf(0, 250, 120, 250))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .apply { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) setPriority(Notification.PRIORITY_HIGH) }
            .build()
        // If no NotificationManager is available, the trip is not announced, yet it is already
        // recorded as known.
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // The notification id is derived from the trip id, so posting the same trip again replaces
        // its notification.
        nm.notify(viaje.optString("\$id").hashCode(), notif)
        Log.d(TAG, "Aviso publicado: $titulo")
    }

    // ── Notificaciones ───────────────────────────────────────────────────────
    private fun startForegroundConTipo(notif: Notification) {
        try {
            // The three-argument startForeground with a service type exists from API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                var tipo = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {
                    // Con permiso de ubicación el servicio se declara de tipo ubicación
                    tipo = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                }
                startForeground(NOTIF_SERVICIO, notif, tipo)
            } else {
                startForeground(NOTIF_SERVICIO, notif)
            }
        } catch (e: Exception) {
            Log.e(TAG, "startForeground falló: ${e.message}")
            // The fallback retries without a type. Failures are only logged, so the service keeps
            // running and schedules cycles either way.
            try { startForeground(NOTIF_SERVICIO, notif) } catch (e2: Exception) {
                Log.e(TAG, "startForeground (respaldo) falló: ${e2.message}")
            }
        }
    }

    private fun notificacionPersistente(): Notification {
        val open = Intent(this, ConcheroActivity::class.java)
        val pi = PendingIntent.getActivity(
            this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return buildNotif(CHANNEL_SERVICIO)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle("En Ruta RD")
            .setContentText("Vigilando viajes nuevos…")
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    /**
     * The channel id is used only on O and later, where channels exist.
     */
    private fun buildNotif(channelId: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channelId)
        else Notification.Builder(this)

    companion object {
        private const val TAG = "TripWatchService"
        private const val NOTIF_SERVICIO = 1001
        const val CHANNEL_SERVICIO = "servicio"
        const val CHANNEL_VIAJES = "viajes"

        fun start(ctx: Context) {
            // The flag is set before the intent is sent, so the first cycle does not stop the
            // service.
            Session.setWatchEnabled(ctx, true)
            val intent = Intent(ctx, TripWatchService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
            else ctx.startService(intent)
        }

        fun stop(ctx: Context) {
            // The flag is cleared first, so a cycle already running, or a restart after stopping,
            // ends the service.
            Session.setWatchEnabled(ctx, false)
            ctx.stopService(Intent(ctx, TripWatchService::class.java))
        }
    }
}
