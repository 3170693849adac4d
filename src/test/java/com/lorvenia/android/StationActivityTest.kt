/*
 * Robolectric tests of the print station screen. It pairs by a typed code or by auto-pairing with
 * the POS page's token. It shows status, counters and a log from StationMonitor, and it drives
 * StationService and StationSettings through its switches and buttons. A FakeServer records every
 * request as a line that the tests count substrings in. Shadows stand in for the WebView and
 * WebMessage APIs. Because settings, monitor and shadow state are static, tearDown resets them
 * after each test.
 */
package com.lorvenia.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.webkit.JavaScriptExecutionException
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewOutcomeReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPageWebView::class, ShadowWebViewFeature::class, ShadowWebViewCompat::class],
    instrumentedPackages = ["androidx.webkit"])
class StationActivityTest {
    /**
     * A full pair reply; store_name is the name the screen shows after pairing.
     */
    private val pairData = """{"token":"tk","agent_id":"a1","store_id":"s1","store_name":"Shop"}"""

    @After fun tearDown() {
        // These statics outlive the test, so the next test would otherwise see this test's token,
        // listeners and pairing.
        ShadowPageWebView.posToken = null
        ShadowWebViewCompat.listeners.clear()
        resetStation()
    }

    private fun Activity.views() = window.decorView.all()
    private fun Activity.shown(text: String) = views().any { it is TextView && it.isShown && it.text.toString() == text }
    /**
     * Buttons are rows holding a TextView tagged label, and the click goes to that row; single
     * fails if the label is missing or repeated.
     */
    private fun Activity.click(label: String) =
        (views().single { it is TextView && it.tag == "label" && it.text == label }.parent as View).performClick()
    private fun startedService() = shadowOf(app() as Application).nextStartedService?.component?.className

    @Test
    fun pairsByTypedCodeShowingTheServersRefusalThenStartsTheStation() {
        var pairs = 0
        // Only the first /pair request is refused, with 400 and the message bad code; every later
        // one succeeds.
        val server = FakeServer { if ("/pair" in it && pairs++ == 0) err(400, "bad code") else ok(pairData) }
        val a = Robolectric.buildActivity(StationActivity::class.java).setup().get()
        val field = a.views().filterIsInstance<EditText>().single()
        a.click(tr("จับคู่", "Pair"))
        // An empty code only sets a field error and sends nothing, which is why the server sees
        // just two pair requests.
        assertNotNull(field.error)
        // The padding is trimmed before sending, so the body carries 123456.
        field.setText(" 123456 ")
        a.click(tr("จับคู่", "Pair"))
        waitFor { a.shown(tr("จับคู่ไม่สำเร็จ: ", "Pairing failed: ") + "bad code") }
        assertFalse(StationSettings(app()).isPaired)

        a.click(tr("จับคู่", "Pair"))
        waitFor { StationSettings(app()).isPaired }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val settings = StationSettings(app())
        // Both attempts send the same code, a name beginning Android ·, and the stored computer
        // id, with null where the later test shows Bearer ptok.
        assertEquals(2, server.count("""POST /api/public/print-station-agent/pair null {"code":"123456","name":"Android · """))
        assertEquals(2, server.count(""""computer_id":"${settings.computerId}"}"""))
        assertEquals("tk", settings.token)
        assertTrue(settings.enabled)
        assertEquals(StationService::class.java.name, startedService())
        assertFalse(field.isShown)
        assertTrue(a.shown(tr("ร้าน: ", "Store: ") + "Shop"))
        // The log records the pairing with the store name.
        assertTrue(tr("จับคู่กับร้าน ", "Paired with ") + "Shop" in a.logText.text)
    }

    @Test
    fun autoPairsWithThePosPagesTokenAndStoreFromTheBridge() {
        val server = FakeServer {
            when {
                "pair-code" in it -> ok("""{"code":"654321"}""")
                "/pair" in it -> ok("""{"token":"tk","store_id":"s1"}""")
                else -> err(404, "")
            }
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = main.findWebView()
        val url = "${BuildConfig.APP_ORIGIN}/store/s1/pos"
        web.loadUrl(url)
        // Reporting the visit makes the app treat this URL as its current POS page for store s1.
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, url, false)
        val reply = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) {}
            override fun postMessage(message: ByteArray) {}
            override fun executeJavaScript(script: String, r: WebViewOutcomeReceiver<String, JavaScriptExecutionException>?) {}
        }
        // Posts an openStation message as the page would, from the app origin in the main frame;
        // the reply proxy ignores anything sent back.
        ShadowWebViewCompat.listeners[web]!!.onPostMessage(web,
            WebMessageCompat("""{"lorvenia":"openStation","id":1,"args":{"autoPair":true}}"""),
            Uri.parse(BuildConfig.APP_ORIGIN), true, reply)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Other activities may be started first, so started intents are drained until the station
        // one appears.
        val open = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == StationActivity::class.java.name }
        assertTrue(open.getBooleanExtra("auto_pair", false))

        // nobody signed in on the page: nothing is asked of the server
        val first = Robolectric.buildActivity(StationActivity::class.java, Intent(open)).setup().get()
        waitFor { first.shown(tr("จับคู่ไม่สำเร็จ: ", "Pairing failed: ") +
            tr("เข้าสู่ระบบ POS ในแอปก่อน แล้วลองใหม่", "Sign in to the POS in the app first, then try again")) }
        // With no POS token, no request containing pair is made at all.
        assertEquals(0, server.count("pair"))

        ShadowPageWebView.posToken = "ptok"
        Robolectric.buildActivity(StationActivity::class.java, open).setup()
        waitFor { StationSettings(app()).isPaired }
        // The page's token is used only to fetch a pair code for s1; pairing with the returned
        // 654321 then carries no token.
        assertEquals(1, server.count("POST /api/print-station-printers/s1/agents/pair-code Bearer ptok {}"))
        assertEquals(1, server.count("""/print-station-agent/pair null {"code":"654321""""))
        assertEquals("s1", StationSettings(app()).storeId)
        // The reply has no store name, so the store id stands in. The line reaching the first
        // screen shows that the log is shared between screens.
        assertTrue(tr("จับคู่กับร้าน ", "Paired with ") + "s1" in first.logText.text)
    }

    @Test
    fun screenShowsStatusCountersAndLogAndWorksItsSwitchesStopAndUnpair() {
        useServer("http://127.0.0.1:9")
        // Stored as already paired, so the screen opens in its paired state.
        StationSettings(app()).save(PairResult("tk", "a1", "s1", "Shop"))
        val a = Robolectric.buildActivity(StationActivity::class.java).setup().get()
        StationMonitor.set(StationState.RUNNING, "Receiving")
        StationMonitor.count(true)
        StationMonitor.count(true)
        StationMonitor.count(false)
        StationMonitor.add("one")
        StationMonitor.add("two")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(a.shown("●  " + tr("ทำงานอยู่", "Running")))
        assertTrue(a.shown("Receiving"))
        // The two successes and one failure counted above make this line.
        assertTrue(a.shown(tr("พิมพ์แล้ว 2 · ไม่สำเร็จ 1", "Printed 2 · Failed 1")))
        // Each log line carries an HH:MM:SS time, and the newest line comes first.
        assertTrue(Regex("\\d\\d:\\d\\d:\\d\\d  two\n\\d\\d:\\d\\d:\\d\\d  one").matches(a.logText.text))

        a.click(tr("ล้างบันทึก", "Clear log"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // An empty log shows a dash.
        assertEquals("—", a.logText.text.toString())

        val (orders, failures) = a.views().filterIsInstance<SwitchCompat>()
        orders.performClick()
        assertFalse(StationSettings(app()).notifyOrders)
        (failures.parent as View).performClick()
        assertFalse(StationSettings(app()).notifyPrintFailures)

        a.click(tr("หยุดรับงาน", "Stop receiving jobs"))
        assertFalse(StationSettings(app()).enabled)
        // Stopping clears enabled, stops the service and shows the stopped status.
        assertEquals(StationService::class.java.name, shadowOf(a).nextStoppedService.component!!.className)
        assertTrue(a.shown("●  " + tr("หยุดอยู่", "Stopped")))
        a.click(tr("เริ่มรับงาน", "Start receiving jobs"))
        assertTrue(StationSettings(app()).enabled)
        assertEquals(StationService::class.java.name, startedService())

        // Unpairing clears the pairing, shows the not paired status and brings back the code
        // field.
        a.click(tr("ยกเลิกการจับคู่", "Unpair"))
        assertFalse(StationSettings(app()).isPaired)
        assertTrue(a.shown("●  " + tr("ยังไม่ได้จับคู่", "Not paired")))
        assertTrue(a.views().single { it is EditText }.isShown)
    }
}
