/*
 * Renders the app once under Robolectric and saves what the main window shows. The activity is
 * built and set up, and the main looper is advanced so that pending UI work runs. The decor view
 * is then drawn into a bitmap and written out as a PNG.
 */
package com.ralvenix.nettally

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's host here: starts MainActivity under Robolectric and writes what it shows to
 * target/nettally.png. Run it with `mvn test -Dtest=AppHost`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppHost {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Ten steps of 50 ms, 500 ms of looper time in all, let queued frames and posted tasks run
        // before drawing.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/nettally.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/nettally.png (${view.width}x${view.height})")
    }
}
