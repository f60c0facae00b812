/*
 * Renders the app's first screen to a PNG for a visual check: it resolves the launcher activity
 * through the package manager and builds it with Robolectric, using native graphics on a fixed
 * phone-sized configuration. It then lets the main looper run and draws the window's root view
 * into a bitmap file.
 */
package cn.altevel

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start: launches the manifest's launcher activity as the app starts (the manifest's
 * Application is created first), lets it settle, and writes the window to target/altevel-start.png.
 * Run with `mvn -q test -Dtest=StartApp`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The launch intent comes from the manifest, so this follows whichever activity is the
        // launcher without naming it.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Thirty rounds of idling the main looper and sleeping 100 ms give posted and delayed work
        // about three seconds to settle before drawing.
        repeat(30) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
        val view = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/altevel-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot written to ${file.absolutePath}")
    }
}
