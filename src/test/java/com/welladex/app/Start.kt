/*
 * Finds the app's launcher activity through the package manager and starts it with the launch
 * intent. It then draws the laid-out decor view into an ARGB_8888 bitmap and writes it as a PNG at
 * quality 100. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.welladex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Starts the app as Android does, in Robolectric: `mvn test -Dtest=Start`. The screen lands in target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        Harness.start()
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test when no launch intent is declared for the package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch)
            .setup().get().window.decorView
        // The size is read after setup has laid out the window. A zero width or height makes
        // createBitmap throw.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        // The path is relative to the working directory, and the write fails if target does not
        // exist.
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
