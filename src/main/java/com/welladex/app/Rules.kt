package com.welladex.app

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Puntos clave de SFM + tarifa y reparto de los concheros.
 * Kotlin puro: sin dependencias Android.
 */
object Rules {
    // ---- Tarifa ----
    const val TARIFA_BASE = 40
    /**
     * Example: 3.2 km with 5 min of waiting gives 40 + 80 + 20 = RD$140, and the app's 10% is
     * RD$14.
     */
    const val TARIFA_KM = 25.0
    const val TARIFA_ESPERA_MIN = 4

    // ---- Comisión a la app ----
    // La app se queda con el 10% del precio de cada viaje.
    const val COMISION_PCT = 0.10

    const val FONDO_INICIAL = 200

    data class Punto(val nombre: String, val lat: Double, val lng: Double)

    val PUNTOS = listOf(
        Punto("Parque Central Duarte (SFM)", 19.3015, -70.2543),
        Punto("Hospital San Vicente de Paúl", 19.2890, -70.2590),
        Punto("Mercado Municipal", 19.2980, -70.2500),
        Punto("UASD Recinto SFM", 19.2755, -70.2655),
        Punto("Parada / Terminal de guaguas", 19.3052, -70.2478)
    )

    /** Precio total del viaje en RD$ (enteros, como el resto de la app). */
    fun calcularPrecio(distanciaKm: Double, minutosEspera: Int): Int =
        (TARIFA_BASE + distanciaKm * TARIFA_KM + minutosEspera * TARIFA_ESPERA_MIN).roundToInt()

    /** Parte de la app: el COMISION_PCT del precio (lo que se queda la app). */
    fun comisionDe(precio: Int): Int = (precio * COMISION_PCT).roundToInt()

    /** Formato RD$ con separador de miles. */
    fun fmt(n: Int): String =
        "RD$" + NumberFormat.getInstance(Locale("es", "DO")).format(n)

    /**
     * Great-circle distance in km between two lat/lng points in degrees, using a mean Earth
     * radius.
     */
    fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val R = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2) * sin(dLng / 2)
        /**
         * The atan2 form stays accurate for the short in-town distances used here.
         */
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return R * c
    }

    /**
     * Keeps two decimals: 3.14159 becomes 3.14.
     */
    fun redondearKm(km: Double): Double = (km * 100).roundToInt() / 100.0
}
