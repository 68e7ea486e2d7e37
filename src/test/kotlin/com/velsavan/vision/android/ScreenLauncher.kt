package com.velsavan.vision.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.time.LocalTime

/**
 * The host's part for a person's run (not a test; the normal test run excludes it):
 *   mvn test -Dtest=ScreenLauncher -Dlaunch.seconds=300
 * writes the three settings (defaults: the addresses stubs/start prints), starts MainActivity and prints
 * the screen's visible text, with the time, each time it changes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenLauncher {
    @Test
    fun run() {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("coordinator_url", System.getProperty("coordinator_url", "http://127.0.0.1:18080"))
            .putString("broker_url", System.getProperty("broker_url", "tcp://127.0.0.1:18830"))
            .putString("api_base_url", System.getProperty("api_base_url", "http://127.0.0.1:18080"))
            .commit()
        val screen = Screen.start()
        val end = System.currentTimeMillis() + System.getProperty("launch.seconds", "300").toLong() * 1000
        var shown = emptyList<String>()
        while (System.currentTimeMillis() < end) {
            screen.advance()
            val texts = screen.texts()
            if (texts != shown) println("${LocalTime.now().withNano(0)} SCREEN $texts")
            shown = texts
            Thread.sleep(50)
        }
        screen.close()
    }
}
