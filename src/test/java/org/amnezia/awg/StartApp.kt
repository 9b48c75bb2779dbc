package org.amnezia.awg

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.amnezia.awg.fragment.MainScreenDriver
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the app from the manifest's launcher activity with the
 * server replacement running, lets the main screen come up and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @After
    fun close() = MainScreenDriver.close()

    @Test
    fun mainScreen() {
        val base = TestServer.start()
        MainScreenDriver.prefs("remote_config").edit().putString("SAVED_SETTINGS_MIRRORS_JSON", "[\"${base}settings/config\"]").apply()
        val activity = MainScreenDriver.launch(firstRun = true).requireActivity()
        MainScreenDriver.idle(3_000)
        val root: View = activity.window.decorView
        assertNotNull(root.findViewById(R.id.tunnel_switch))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
