package com.welladex.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.OkUrlFactory
import com.welladex.stubs.StubServer
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Shared by the start and the tests: the stand-in server, Api pointed at it, Android's HTTP, and screen helpers. */
object Harness {
    /** Once per JVM: starts stubs/ and lets HttpURLConnection send PATCH, as Android's does. Empties the tables. */
    fun start() {
        if (System.getProperty("enruta.endpoint") == null) {
            val port = StubServer.start()
            System.setProperty("enruta.endpoint", "http://127.0.0.1:$port/v1")
            System.setProperty("enruta.osrm", "http://127.0.0.1:$port")
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
        }
        StubServer.tables.clear()
    }

    /** Runs the main looper while Api's threads answer, until [done] holds; 15 s at most (the watch polls every 10 s). */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Runs the main looper a while longer, so that whatever a second tap would start has time to land. */
    fun settle() = repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

    fun views(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The visible views of kind [T] on the screen. */
    inline fun <reified T : View> all(a: Activity) = views(a.window.decorView).filterIsInstance<T>()

    /** Every visible text on the screen, one a line. */
    fun shown(a: Activity) = all<TextView>(a).joinToString("\n") { it.text }

    fun find(a: Activity, text: String) = all<TextView>(a).first { it.text.toString() == text }

    fun click(a: Activity, text: String) { find(a, text).performClick() }

    fun type(a: Activity, hint: String, value: String) =
        all<EditText>(a).first { it.hint == hint }.setText(value)

    fun row(table: String, vararg fields: Pair<String, Any>): JSONObject = Api.createSync(table, JSONObject(fields.toMap()))
}
