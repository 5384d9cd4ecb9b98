package com.welladex.app

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Mapas OpenStreetMap (osmdroid), sin API key.
 */
object MapHelper {

    /**
     * Makes later calls no-ops; nuevoMapa calls init on every map it builds.
     */
    @Volatile private var iniciado = false

    /** Configura osmdroid una sola vez. */
    fun init(ctx: Context) {
        if (iniciado) return
        Configuration.getInstance().apply {
            // Identificador de la app ante el servidor de mosaicos.
            userAgentValue = ctx.packageName
            // Donde cachea los mosaicos.
            osmdroidTileCache = File(ctx.cacheDir, "osmdroid")
        }
        iniciado = true
    }

    /** Crea un mapa listo para meter en el layout, centrado en `centro` con `zoom`. */
    fun nuevoMapa(
        ctx: Context,
        centro: Pair<Double, Double> = 19.2985 to -70.256,
        zoom: Double = 14.0
    ): MapView {
        // Runs before the MapView is built so the user agent and tile cache are set before any
        // tile loads.
        init(ctx)
        return MapView(ctx).apply {
            setTileSource(TileSourceFactory.MAPNIK)   // tiles estándar OpenStreetMap
            setMultiTouchControls(true)               // pinch-zoom
            controller.setZoom(zoom)
            controller.setCenter(GeoPoint(centro.first, centro.second))
        }
    }

    /** Agrega un marcador con nombre. */
    fun marcador(map: MapView, lat: Double, lng: Double, titulo: String) =
        Marker(map).apply {
            position = GeoPoint(lat, lng)
            // Bottom-centre anchor puts the tip of the pin on the coordinate.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            title = titulo
            map.overlays.add(this)
        }

    /** Dibuja la ruta (polilínea) y enfoca el mapa para que entre completa. */
    fun ruta(map: MapView, puntos: List<Pair<Double, Double>>, color: Int = Ui.ACCENT) {
        map.overlays.add(Polyline().apply {
            setPoints(puntos.map { GeoPoint(it.first, it.second) })
            outlinePaint.color = color
            outlinePaint.strokeWidth = 10f
        })
        // With an empty list the polyline is still added, but the camera is left alone.
        if (puntos.isNotEmpty()) {
            val caja = BoundingBox.fromGeoPoints(puntos.map { GeoPoint(it.first, it.second) })
            // Posted so the zoom runs after the view has been laid out; 60 is the border in pixels
            // around the route.
            map.post { map.zoomToBoundingBox(caja, true, 60) }
        }
    }

    /** Obtiene la mejor ubicación actual (GPS/red). Devuelve (lat,lng) o null. */
    fun posicionActual(ctx: Context, cb: (Pair<Double, Double>?) -> Unit) {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fresh fix and the 6 s timeout both call entregar; this flag makes cb run at most
        // once.
        var entregado = false
        fun entregar(v: Pair<Double, Double>?) {
            if (entregado) return
            entregado = true
            cb(v)
        }
        try {
            // Última conocida mientras llega un fix fresco.
            val ultGps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val ultRed = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // A last-known GPS fix wins over a network one, whatever their age.
            val ult = ultGps ?: ultRed
            val listener = object : LocationListener {
                override fun onLocationChanged(loc: Location) {
                    entregar(loc.latitude to loc.longitude)
                    try { lm.removeUpdates(this) } catch (_: Exception) {}
                }
                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                override fun onProviderEnabled(p: String) {}
                override fun onProviderDisabled(p: String) {}
            }
            val proveedor = when {
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                else -> null
            }
            if (proveedor != null) {
                // Zero interval and distance ask for the first fix as soon as possible; the
                // listener removes itself after it.
                lm.requestLocationUpdates(proveedor, 0L, 0f, listener)
                // Si no llega un fix en 6 s, se entrega la última conocida.
                Handler(Looper.getMainLooper()).postDelayed({
                    // If a fix already came, this removal is harmless and entregar does nothing.
                    try { lm.removeUpdates(listener) } catch (_: Exception) {}
                    entregar(ult?.let { it.latitude to it.longitude })
                }, 6000)
            } else {
                // With no provider enabled, the answer is immediate and may be null.
                entregar(ult?.let { it.latitude to it.longitude })
            }
        } catch (_: SecurityException) {
            entregar(null)
        } catch (_: Exception) {
            entregar(null)
        }
    }

    val COLOR_RUTA = Color.rgb(0x2F, 0xE6, 0x73)
}
