/*
 * Tests the JavaScript bridge in MainActivity. The test posts JSON messages through the listener
 * that the shadowed WebViewCompat keeps for the page's WebView. Each message carries the method
 * name, request id 7 and an args object. Replies arrive on a Replies proxy as JSON that holds the
 * same id, an ok flag and either a result or an error. The tests cover the command set, the origin
 * and main-frame checks, printing to LAN and Bluetooth printers through PrintRig, the system print
 * dialog, and the error texts sent back.
 */
package com.lorvenia.android

import android.graphics.Bitmap
import android.net.Uri
import android.print.PrintAttributes
import android.util.Base64
import androidx.webkit.JavaScriptExecutionException
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewOutcomeReceiver
import com.lorvenia.android.PrintRig.LanPrinter
import com.lorvenia.android.PrintRig.await
import com.lorvenia.android.PrintRig.hex
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowPageWebView::class, ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowPrintDialog::class],
    instrumentedPackages = ["androidx.webkit"],
)
class DesktopBridgeTest {
    private lateinit var activity: MainActivity

    /**
     * Collects every JSON reply the bridge posts; binary messages and script execution are not
     * used by the bridge here.
     */
    class Replies : JavaScriptReplyProxy() {
        val got = mutableListOf<JSONObject>()
        override fun postMessage(message: String) { got += JSONObject(message) }
        override fun postMessage(message: ByteArray) {}
        override fun executeJavaScript(s: String, r: WebViewOutcomeReceiver<String, JavaScriptExecutionException>?) {}
    }

    @Before
    fun start() {
        // Update checks go to a local port with nothing listening, so they cannot interfere with
        // the bridge tests.
        useServer("http://127.0.0.1:9")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun reset() {
        // Both lists are static in their shadows, and a new activity registers a new listener, so
        // they are emptied between tests.
        ShadowWebViewCompat.listeners.clear()
        ShadowPrintDialog.jobs.clear()
    }

    /**
     * Plays the part of the page: origin and mainFrame are passed as they would come from the
     * WebView, so the bridge's sender checks can be tested.
     */
    private fun send(method: String, args: JSONObject = JSONObject(), origin: String = BuildConfig.APP_ORIGIN, mainFrame: Boolean = true): Replies {
        val web = activity.findWebView()
        val msg = JSONObject().put("lorvenia", method).put("id", 7).put("args", args).toString()
        return Replies().also { ShadowWebViewCompat.listeners[web]!!.onPostMessage(web, WebMessageCompat(msg), Uri.parse(origin), mainFrame, it) }
    }

    /** The reply's result, or "error: …" for a failed call. */
    private fun Replies.answer(): Any = await { got.firstOrNull() }.let {
        // The reply must echo the request id, so the page can match each answer to its call.
        assertEquals(7, it.getInt("lorveniaReply"))
        if (it.getBoolean("ok")) it.get("result") else "error: " + it.getString("error")
    }

    private fun call(method: String, args: JSONObject = JSONObject()) = send(method, args).answer()

    /**
     * An 8×8 PNG encoded without line breaks, small enough to print quickly yet a real image to
     * decode.
     */
    private fun png(): String {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun commandsAnswerTheAppOriginOnly() {
        // The Android system printer is always listed after the saved printers, and the first
        // saved printer is the default.
        PrinterStore.save(app(), listOf(NetworkPrinter("Front", "127.0.0.1")))
        // A saved token and store id make stationStatus report that the station is paired, with
        // that store.
        app().getSharedPreferences("station", 0).edit().putString("token", "t").putString("store_id", "s1").commit()
        assertEquals("""["Front","${PrinterStore.SYSTEM_PRINTER}"]""", call("printers").toString())
        assertEquals("Front", call("defaultPrinter"))
        assertEquals(false, call("isFullScreen"))
        // toggleFullScreen returns the new state, which isFullScreen then reports.
        assertEquals(true, call("toggleFullScreen"))
        assertEquals(true, call("isFullScreen"))
        assertEquals(true, call("openStation", JSONObject().put("autoPair", true)))
        val station = shadowOf(activity).nextStartedActivity
        assertEquals(StationActivity::class.java.name, station.component!!.className)
        assertTrue(station.getBooleanExtra("auto_pair", false))
        assertEquals("""{"paired":true,"store_id":"s1","running":false}""", call("stationStatus").toString())
        // No second display exists, so nothing is shown, but the cleaned code is still saved and
        // the screen counts as enabled.
        assertEquals(false, (call("showCustomerScreen", JSONObject().put("code", " ab12 ")) as JSONObject).getBoolean("shown"))
        assertEquals("AB12", CustomerScreenSettings.code(app()))
        assertEquals(true, (call("customerScreenStatus") as JSONObject).getBoolean("enabled"))
        assertEquals(JSONObject.NULL, call("partnerDevice"))
        // An unknown method gets an error reply instead of silence.
        assertEquals("error: ไม่รู้จักคำสั่ง nope", call("nope"))

        // A foreign origin, a different http origin and the app origin from a subframe all get no
        // reply at all; PrintRig.idle runs pending work first, so "no reply" is not just "no reply
        // yet".
        for ((origin, main) in listOf("https://evil.example" to true, "http://app.vendor.example" to true, BuildConfig.APP_ORIGIN to false)) {
            val r = send("printers", origin = origin, mainFrame = main)
            PrintRig.idle()
            assertTrue(r.got.isEmpty())
        }
    }

    @Test
    fun printingReachesLanPrinters() = LanPrinter().use { lan ->
        PrinterStore.save(app(), listOf(lan.printer("Front"), lan.printer("Slim", 58)))
        val html = "<html><head></head><body>Bill</body></html>"
        // A receipt goes to the LAN printer as one raster job, and the call resolves to true only
        // after the bytes are sent.
        assertEquals(true, call("printHtml", JSONObject().put("printer", "Front").put("kind", "receipt").put("html", html)))
        val bill = hex(lan.next())
        // init, a raster band 72 bytes (576 dots) wide, then feed and cut
        assertTrue(bill, bill.startsWith("1b401d7630004800") && bill.endsWith("1b64041d564200"))
        // An @page width narrows the raster on the wider Front printer.
        val css = "<style>@page { size: 58mm 100mm }</style>Bill"
        assertEquals(true, call("printHtml", JSONObject().put("printer", "Front").put("html", css)))
        assertTrue(hex(lan.next()).startsWith("1b401d76300035"))
        // a declared width only narrows: 100mm on a 58mm printer prints 384 dots
        assertEquals(true, call("printHtml", JSONObject().put("printer", "Slim").put("html", css.replace("58mm", "100mm"))))
        assertTrue(hex(lan.next()).startsWith("1b401d76300030"))
        // A data: URL prefix is accepted as well as plain base64, and the image gets the same
        // width as the HTML printed on Slim.
        assertEquals(true, call("printImage", JSONObject().put("printer", "Slim").put("data", "data:image/png;base64," + png())))
        assertTrue(hex(lan.next()).startsWith("1b401d76300030"))
        // widthMm of 100 on Front gives the same width as the full-width bill above, so an image
        // also cannot be wider than the paper.
        assertEquals(true, call("printImage", JSONObject().put("printer", "Front").put("data", png()).put("widthMm", 100)))
        assertTrue(hex(lan.next()).startsWith("1b401d76300048"))
        // The pin argument changes the drawer command; with no pin, Slim gets the same bytes that
        // pin 2 gives on the Bluetooth printer below.
        assertEquals(true, call("openCashDrawer", JSONObject().put("printer", "Front").put("pin", 5)))
        assertEquals("1b700119fa", hex(lan.next()))
        assertEquals(true, call("openCashDrawer", JSONObject().put("printer", "Slim")))
        assertEquals("1b700019fa", hex(lan.next()))
    }

    @Test
    fun printingReachesBluetoothPrinters() {
        // PrintRig registers a fake bonded device whose socket output the test can read.
        val device = PrintRig.bonded("00:11:22:33:44:55", "BT-58")
        PrinterStore.save(app(), listOf(NetworkPrinter("Bar", "", paperMm = 58, connection = "bluetooth", btAddress = device.address)))
        // A fresh sink is taken for each job, so each read sees only that job's bytes.
        var sink = PrintRig.btSink(device)
        assertEquals(true, call("printImage", JSONObject().put("printer", "Bar").put("data", png()).put("widthMm", 10)))
        val job = hex(sink.readNBytes(sink.available()))
        // widthMm of 10 gives a much narrower band than the 58 mm paper, yet the job still ends
        // with the same feed and cut.
        assertTrue(job, job.startsWith("1b401d7630000900") && job.endsWith("1b64041d564200"))
        sink = PrintRig.btSink(device)
        assertEquals(true, call("openCashDrawer", JSONObject().put("printer", "Bar").put("pin", 2)))
        assertEquals("1b700019fa", hex(sink.readNBytes(sink.available())))
    }

    @Test
    fun pageAndAndroidPrinterOpenThePrintDialog() {
        // systemPrint opens the dialog with the given title and A4 paper.
        send("systemPrint", JSONObject().put("html", "<p>Page</p>").put("title", "Bill 12"))
        await { ShadowPrintDialog.jobs.firstOrNull() }
        assertEquals("Bill 12", ShadowPrintDialog.jobs[0].first)
        assertEquals(PrintAttributes.MediaSize.ISO_A4, ShadowPrintDialog.jobs[0].second!!.mediaSize)
        val printer = JSONObject().put("printer", PrinterStore.SYSTEM_PRINTER)
        // The printer object is copied so that kind and html do not leak into the printImage call
        // that reuses it.
        assertEquals(true, call("printHtml", JSONObject(printer.toString()).put("kind", "receipt").put("html", "<p>x</p>")))
        // A receipt sent to the Android printer sets no paper size.
        assertEquals(null, await { ShadowPrintDialog.jobs.getOrNull(1) }.second!!.mediaSize)
        assertEquals(true, call("printImage", printer.put("data", png())))
        // The image opens a third dialog job.
        assertEquals(3, await { ShadowPrintDialog.jobs.size.takeIf { it == 3 } })
        // The drawer needs a receipt printer, so the Android printer answers with an error.
        assertTrue(call("openCashDrawer", printer).toString().startsWith("error: ลิ้นชักต้องต่อกับเครื่องพิมพ์ใบเสร็จ"))
    }

    @Test
    fun printErrorsAreReplied() {
        // Binding port 0 and closing the socket gives a local port with nothing listening, so
        // connecting is refused.
        val closed = ServerSocket(0).use { it.localPort }
        PrintRig.bonded("00:11:22:33:44:55", "BT")
        fun bt(name: String, address: String) = NetworkPrinter(name, "", connection = "bluetooth", btAddress = address)
        PrinterStore.save(app(), listOf(NetworkPrinter("Off", "127.0.0.1", closed), bt("None", ""), bt("Unpaired", "00:11:22:33:44:66")))
        // A Bluetooth printer saved with an empty address gets its own message, which shows the
        // blank address.
        assertEquals("error: เครื่องพิมพ์ \"None\" (Bluetooth ) ยังไม่ได้เลือกเครื่อง Bluetooth", call("openCashDrawer", JSONObject().put("printer", "None")))
        assertTrue(call("openCashDrawer", JSONObject().put("printer", "Unpaired")).toString().contains("ไม่ได้จับคู่กับมือถือนี้แล้ว"))
        assertEquals("error: ไม่ได้ระบุเครื่องพิมพ์", call("printHtml", JSONObject().put("html", "x")))
        assertEquals("error: ไม่พบเครื่องพิมพ์ \"Gone\" ในแอป Lorvenia เครื่องนี้", call("openCashDrawer", JSONObject().put("printer", "Gone")))
        val refused = call("openCashDrawer", JSONObject().put("printer", "Off")).toString()
        // A refused connection names the printer and its host and port, followed by the system's
        // reason.
        assertTrue(refused, refused.startsWith("error: ต่อเครื่องพิมพ์ \"Off\" (127.0.0.1:$closed) ไม่ได้: "))
    }
}
