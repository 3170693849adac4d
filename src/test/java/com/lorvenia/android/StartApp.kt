package com.lorvenia.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.lorvenia.stubs.StubPrinter
import com.lorvenia.stubs.StubServer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start (README): not part of the test run. Starts the stand-in server from stubs/, points
 * the app at it, creates the app from its manifest and opens the launcher activity, prints the URL
 * the main screen loaded and writes a PNG of the screen to target/main-screen.png.
 * With -Dstation=SECONDS it also saves a LAN printer "Kitchen" on the stand-in printer, pairs the
 * station through its screen and keeps it running that long, so jobs queued on the stand-in
 * server (README) print to target/stub-printer/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi",
    shadows = [ShadowPageWebView::class, ShadowWebViewFeature::class, ShadowWebViewCompat::class],
    instrumentedPackages = ["androidx.webkit"])
class StartApp {
    @Test
    fun start() {
        val server = StubServer(System.getProperty("port")?.toInt() ?: 0).start()
        useServer(server.url)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        run(2)
        println("Main screen loaded: " + shadowOf(main.findWebView()).lastLoadedUrl)
        val screen = File("target/main-screen.png")
        save(main.window.decorView, screen)
        println("Screenshot: ${screen.absolutePath}")

        val seconds = System.getProperty("station")?.toInt() ?: 0
        if (seconds > 0) {
            val printer = StubPrinter(File("target/stub-printer")).start()
            PrinterStore.save(main, listOf(NetworkPrinter("Kitchen", "127.0.0.1", printer.port)))
            server.addStore("s1", "Demo store")
            controller.pause().stop() // the station screen opens over the main screen
            val station = Robolectric.buildActivity(StationActivity::class.java).setup().get()
            val code = station.window.decorView.all().filterIsInstance<EditText>().first()
            code.setText(server.pairCode("s1"))
            station.window.decorView.all().first { it.isClickable && it.findViewWithTag<View>("label") != null }.performClick()
            run(2)
            println("Station: " + StationMonitor.status.value.text + " · " + StationSettings(main).storeName)
            Robolectric.buildService(StationService::class.java).create().startCommand(0, 1)
            println("Queue jobs with: curl -X POST ${server.url}/stub/jobs -d '{\"printer_name\":\"Kitchen\",\"product_name\":\"Pad thai\"}'")
            run(seconds)
            StationMonitor.log.value.forEach { println("station log: $it") }
            printer.stop()
        }
        server.stop()
    }

    /** Lets the app run for [seconds] of real time, its main looper following the clock. */
    private fun run(seconds: Int) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun save(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

}
