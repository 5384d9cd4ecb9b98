/*
 * Builds the home screen in code: a logo and title, a card whose three role buttons each start a
 * separate activity, and a card that shows permission status. On first creation it asks in one
 * dialog for notification permission (API 33+) and fine plus coarse location. The status line is
 * recomputed in onCreate, onResume and the permission-result callback, so it also catches changes
 * the user makes in system settings. Background location is never requested in the dialog; a
 * button sends the user to the app's settings page instead.
 */
package com.welladex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.collections.getOrNull

class MainActivity : Activity() {

    /**
     * Assigned only in onCreate, which is why onResume checks isInitialized before touching it.
     */
    private lateinit var estadoPermisos: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val act = this
        val scroll = Ui.rootScroll(act)
        val root = Ui.column(act)
        scroll.addView(root)
        setContentView(scroll)

        val logo = ImageView(act).apply {
            setImageResource(R.drawable.logo)
            // The logo is a fixed 120dp square, converted to pixels for the current screen
            // density.
            layoutParams = LinearLayout.LayoutParams(Ui.dp(act, 120), Ui.dp(act, 120)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = Ui.dp(act, 12)
                bottomMargin = Ui.dp(act, 8)
            }
        }
        root.addView(logo)
        root.addView(Ui.title(act, "En Ruta RD", 28f).apply { gravity = Gravity.CENTER_HORIZONTAL })
        root.addView(Ui.text(act, "«Tu dinero, sin complicaciones»", 15f, Ui.ACCENT, true).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })

        val card = Ui.card(act)
        root.addView(card)
        card.addView(Ui.title(act, "¿Cómo vas a usar la app?"))
        val pasajero = Ui.button(act, "🚶  Soy pasajero — pedir un viaje o un mandado")
        pasajero.setOnClickListener {
            act.startActivity(Intent(act, PasajeroActivity::class.java))
        }
        val conchero = Ui.button(act, "🏍️  Soy conchero — trabajar y ganar")
        conchero.setOnClickListener {
            act.startActivity(Intent(act, ConcheroActivity::class.java))
        }
        val dueno = Ui.button(act, "👑  Soy el dueño — panel de control", false)
        dueno.setOnClickListener {
            act.startActivity(Intent(act, DuenoActivity::class.java))
        }
        Ui.add(card, pasajero, conchero, dueno)

        val cardPermisos = Ui.card(act)
        root.addView(cardPermisos)
        cardPermisos.addView(Ui.title(act, "Estado de permisos", 16f))
        // The "…" placeholder is replaced right away by actualizarEstadoPermisos at the end of
        // onCreate.
        estadoPermisos = Ui.text(act, "…", 13f, Ui.MUTED)
        cardPermisos.addView(estadoPermisos)
        val activarFondo = Ui.button(act, "Activar ubicación en segundo plano", false)
        activarFondo.setOnClickListener {
            abrirAjustesUbicacionFondo()
        }
        cardPermisos.addView(activarFondo)
        cardPermisos.addView(
            Ui.text(
                act,
                "La ubicación en segundo plano sirve pa' que el GPS del conchero siga la ruta con la pantalla apagada.",
                12f,
                Ui.MUTED
            )
        )

        // The status is computed before the user answers the dialog, so it can show "no" until
        // onRequestPermissionsResult refreshes it.
        pedirPermisosPrimeraEntrada()
        actualizarEstadoPermisos()
    }

    override fun onResume() {
        super.onResume()
        if (::estadoPermisos.isInitialized) actualizarEstadoPermisos()
    }

    private fun pedirPermisosPrimeraEntrada() {
        val pedir = mutableListOf<String>()
        // Before API 33, notifications need no runtime grant, which matches how
        // actualizarEstadoPermisos counts them as granted there.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) pedir.add(Manifest.permission.POST_NOTIFICATIONS)
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            pedir.add(Manifest.permission.ACCESS_FINE_LOCATION)
            // Coarse is requested along with fine, so that on newer Android versions the user can
            // pick approximate or precise location in the same dialog.
            pedir.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (pedir.isNotEmpty()) {
            Log.d(TAG, "Pidiendo permisos de primera entrada: $pedir")
            requestPermissions(pedir.toTypedArray(), REQ_PERMISOS)
        } else {
            Log.d(TAG, "Permisos de primera entrada ya concedidos")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_PERMISOS) {
            // getOrNull treats a missing result as denied, for example when an interrupted request
            // returns an empty grantResults array.
            permissions.forEachIndexed { index, permiso ->
                val concedido = grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
                Log.d(TAG, "Permiso $permiso: ${if (concedido) "CONCEDIDO" else "DENEGADO"}")
            }
            actualizarEstadoPermisos()
        }
    }

    /**
     * If no activity handles the settings intent, startActivity throws, and the catch shows the
     * manual menu path instead of the in-settings hint.
     */
    private fun abrirAjustesUbicacionFondo() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", packageName, null)
            }
            startActivity(intent)
            Ui.toast(this, "En Ajustes: Permisos → Ubicación → Permitir siempre")
        } catch (e: Exception) {
            Ui.toast(this, "Abre Ajustes → Apps → En Ruta RD → Permisos → Ubicación")
        }
    }

    private fun actualizarEstadoPermisos() {
        val notif = Build.VERSION.SDK_INT < 33 ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        val loc = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Before API 29 there is no separate background permission, because foreground location
        // also covered background use, so fondo simply mirrors loc.
        val fondo = if (Build.VERSION.SDK_INT >= 29) {
            checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            loc
        }
        // With only location granted on API 34, this gives "Notificaciones: ✘ no · Ubicación
        // precisa: ✔ sí · Ubicación en segundo plano: ✘ no".
        val linea = buildString {
            append("Notificaciones: ${si(notif)} · ")
            append("Ubicación precisa: ${si(loc)} · ")
            append("Ubicación en segundo plano: ${si(fondo)}")
        }
        Log.d(TAG, "Estado de permisos → $linea")
        estadoPermisos.text = linea
    }

    private fun si(b: Boolean) = if (b) "✔ sí" else "✘ no"

    companion object {
        private const val TAG = "EnRutaPermisos"
        /**
         * Only results that carry this code refresh the status line; results with any other code
         * are passed to super and otherwise ignored.
         */
        private const val REQ_PERMISOS = 100
    }
}
