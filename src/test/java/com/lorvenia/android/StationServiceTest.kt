/*
 * Robolectric tests that run StationService end to end against a FakeServer and a loopback socket
 * printer, with helpers shared by other test files. Building a FakeServer rewrites the app's
 * server address, so each test makes its server before starting the service, and a later one
 * replaces an earlier one. Service state lives in StationMonitor, OrderRinger and shared
 * preferences, which outlive a test. For that reason tearDown destroys the service and calls
 * resetStation. waitFor advances the main looper's simulated clock so the service's delayed polls
 * fire while the network work runs on real threads.
 */
package com.lorvenia.android

import android.app.Notification
import android.app.NotificationManager
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The app's server on this machine: [answer] gets "METHOD path"; each request is kept as "METHOD path auth body". */
class FakeServer(val answer: (String) -> MockResponse) {
    /**
     * Requests are added on MockWebServer's threads while the test thread reads, hence a
     * copy-on-write list.
     */
    val seen = CopyOnWriteArrayList<String>()
    val web = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val line = "${request.method} ${request.path}"
                // readUtf8 drains the body, so the kept line is the only copy count can match
                // against.
                seen += "$line ${request.getHeader("Authorization")} ${request.body.readUtf8()}"
                return answer(line)
            }
        }
        // Port 0 lets the system pick a free port on loopback.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    /**
     * The trailing slash is trimmed so appended "/api/..." paths don't begin with "//".
     */
    init { useServer(web.url("/").toString().trimEnd('/')) }
    fun count(part: String) = seen.count { part in it }
}

fun ok(data: String = "null") = MockResponse().setBody("""{"data":$data}""")
/**
 * The message is pasted into the JSON unescaped, so it must not contain quotes.
 */
fun err(code: Int, message: String) = MockResponse().setResponseCode(code).setBody("""{"message":"$message"}""")

/** Runs the main looper (and its clock) until [cond] holds, while IO threads work. */
fun waitFor(cond: () -> Boolean) {
    // 400 rounds of 100 ms of looper time give the service about 40 simulated seconds before
    // failing.
    repeat(400) {
        if (cond()) return
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
    assertTrue("timed out", cond())
}

/**
 * Token "tk" and store "s1" are what the request assertions below match, as in "/s1/heartbeat
 * Bearer tk".
 */
fun pairStation() = StationSettings(app()).save(PairResult("tk", "a1", "s1", "Shop"))
fun logHas(part: String) = StationMonitor.log.value.count { part in it }
/**
 * StationMonitor and OrderRinger keep their state across tests, so each test ends by clearing the
 * log and status and acknowledging any ringing.
 */
fun resetStation() {
    StationMonitor.clearLog()
    StationMonitor.status.value = StationStatus()
    OrderRinger.acknowledge(app())
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPageWebView::class, ShadowWebViewFeature::class, ShadowWebViewCompat::class],
    instrumentedPackages = ["androidx.webkit"])
class StationServiceTest {
    private val services = Robolectric.buildService(StationService::class.java)
    private val nm get() = shadowOf(app().getSystemService(NotificationManager::class.java))
    /**
     * Leaves out the "station" channel so that only order and failure notices are counted.
     */
    private val notices get() = nm.allNotifications.filter { it.channelId != "station" }
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.url get() = shadowOf(contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_URL)

    @After fun tearDown() {
        services.destroy()
        resetStation()
    }

    /**
     * Flags 0 and start id 1; get returns the created service.
     */
    private fun run(): StationService = services.create().startCommand(0, 1).get()

    /** A LAN receipt printer on loopback that keeps the bytes of each connection. */
    private fun lanPrinter(name: String): MutableList<ByteArray> {
        val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val jobs = CopyOnWriteArrayList<ByteArray>()
        // Each accepted connection is read until the client closes, so one list entry is one
        // print. The daemon thread loops for the rest of the JVM.
        thread(isDaemon = true) { while (true) socket.accept().use { jobs += it.getInputStream().readBytes() } }
        PrinterStore.save(app(), listOf(NetworkPrinter(name, "127.0.0.1", socket.localPort)))
        return jobs
    }

    @Test
    fun printsClaimedSlipsAndDocumentsOnTheLanPrinterAndReportsEveryResult() {
        val lan = lanPrinter("Bar")
        var claims = 0
        val server = FakeServer {
            when {
                "claim" in it && claims++ == 0 -> ok("""{"qz_enabled":true,"jobs":[
                    {"id":"k1","printer_name":"Bar","product_name":"Tea","paper_width_mm":"58.00"},
                    {"id":"k2","printer_name":"Nope","product_name":"Cake"}],"documents":[
                    {"id":"d1","kind":"receipt","printer_name":"Bar","html":"<p>Hi</p>"},
                    {"id":"d2","kind":"cash_drawer","printer_name":"Bar","drawer_pin":5}]}""")
                "jobs/k2" in it -> err(500, "down")
                else -> ok()
            }
        }
        pairStation()
        run()
        // Four results against three connections: k2 names an unknown printer, so it never opens a
        // socket.
        waitFor { StationMonitor.status.value.run { printed + failed } == 4 && lan.size == 3 }

        assertEquals(1, server.count("""/s1/heartbeat Bearer tk {"store_id":"s1","computer_id":"""))
        assertTrue(server.seen.any { "claim" in it && """"printers":["Bar"],"alerts":true""" in it })
        // the slip at 58 mm (48 bytes a row), the receipt at the printer's 80 mm (72), then the pulse on pin 5
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0), lan[0].copyOf(8))
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 72, 0), lan[1].copyOf(8))
        // The cash-drawer pulse must be the connection's entire content, with nothing before or
        // after.
        assertArrayEquals(byteArrayOf(0x1B, 0x70, 1, 0x19, 0xFA.toByte()), lan[2])
        assertEquals(1, server.count("""jobs/k1/result Bearer tk {"store_id":"s1","station_id""""))
        assertEquals(1, server.count(""""ok":true,"retry":false,"printer_name":"Bar","error":"""""))
        // the unknown printer is reported failed; that report's failure doesn't stop the documents
        assertEquals(1, server.count("""jobs/k2/result"""))
        assertEquals(1, server.count(""""ok":false,"retry":false,"printer_name":"Nope","error":"ไม่พบเครื่องพิมพ์ \"Nope\""""))
        assertEquals(1, server.count("""documents/d1/result Bearer tk {"store_id":"s1","station_id""""))
        // Two successful document reports, for d1 and the d2 drawer pulse.
        assertEquals(2, server.count(""""ok":true,"retry":false,"error":"""""))
        assertEquals(1, logHas(tr("แจ้งผลการพิมพ์ไม่สำเร็จ: ", "Couldn't report the print result: ") + "down"))
        val status = StationMonitor.status.value
        // Three printed (k1, d1, d2) and one failed (k2).
        assertEquals(StationStatus(StationState.RUNNING, tr("กำลังรับงาน", "Receiving jobs"), 3, 1), status)

        val failure = notices.single()
        assertEquals("station_failures", failure.channelId)
        assertEquals(tr("พิมพ์ไม่สำเร็จ", "Print failed"), failure.title)
        assertEquals("${BuildConfig.APP_ORIGIN}/store/s1/station", failure.url)
    }

    @Test
    fun queuedAlertsRaiseOneSummaryThenOneNoticePerNewItemAndRingWhilePending() {
        val polls = listOf(
            """{"qr_items":[{"id":"q1","product_name":"Tea","table_name":"T1"}],"kiosk_cash":[{"id":"k1"}]}""",
            """{"qr_items":[{"id":"q1","product_name":"Tea","table_name":"T1"},
                {"id":"q2","product_name":"Cake","quantity":"2","table_name":"T2"}],
                "staff_calls":[{"id":"c1","table_name":"T3","requested_at":"10:00"}]}""",
            "{}", """{"qr_items":[{"id":"q3","table_name":"T4"}]}""")
        var n = 0
        // minOf(n++, 3) repeats the last snapshot for the fourth poll and every later one.
        val server = FakeServer { if ("/alerts" in it) ok("""{"alerts":${polls[minOf(n++, 3)]}}""") else ok() }
        pairStation()
        run()
        // The first poll's q1 and k1 are already waiting, so they come as one summary that also
        // starts the ringer.
        waitFor { notices.isNotEmpty() }
        val summary = notices.single()
        assertEquals("station_orders", summary.channelId)
        assertEquals("มีรายการรอดำเนินการ", summary.title)
        assertEquals("${BuildConfig.APP_ORIGIN}/store/s1/table-orders", summary.url)
        assertTrue(OrderRinger.isRinging())

        // The second poll adds q2 and call c1, one notice each; q1 is already known.
        waitFor { notices.size == 3 }
        assertEquals(setOf("มีรายการรอดำเนินการ", "ออเดอร์ใหม่ · โต๊ะ T2", "โต๊ะ T3 เรียกพนักงาน"),
            notices.map { it.title }.toSet())
        assertEquals(2, server.count("""/s1/alerts Bearer tk {"store_id":"s1"}"""))
        // With no printer saved the service polls alerts and never claims.
        assertEquals(0, server.count("claim"))
        // By the fourth request the empty third answer has been handled, so nothing is pending and
        // the ringer is off.
        waitFor { server.count("/alerts") == 4 }
        assertFalse(OrderRinger.isRinging())
        assertEquals(3, notices.size)
        // a new item rings again; stopping the station silences it
        waitFor { notices.size == 4 }
        assertTrue(OrderRinger.isRinging())
        services.destroy()
        assertFalse(OrderRinger.isRinging())
        // a restarted station's notices take new ids and leave the unread ones in the tray
        val again = Robolectric.buildService(StationService::class.java).create().startCommand(0, 1)
        waitFor { notices.size == 5 }
        again.destroy()
    }

    @Test
    fun unauthorizedClearsThePairingWhileForbiddenAndSilentPrintingOffOnlyStop() {
        // A saved printer makes the service claim, so each round's refusal comes on the claim
        // request.
        lanPrinter("Bar")
        for ((answer, paired, why) in listOf(
            Triple(err(401, "gone"), false, tr("เครื่องนี้ถูกยกเลิกการจับคู่แล้ว", "This device was unpaired")),
            Triple(err(403, "denied"), true, "(denied)"),
            Triple(ok("""{"qz_enabled":false}"""), true, tr("ปิดระบบพิมพ์เงียบ", "Silent printing is off")))) {
            // Each round makes its own server, which takes over the address for that round.
            FakeServer { if ("claim" in it) answer else ok() }
            // Saves the pairing again, because the 401 round clears it.
            pairStation()
            val service = Robolectric.buildService(StationService::class.java).create().startCommand(0, 1)
            waitFor { shadowOf(service.get()).isStoppedBySelf }
            assertEquals(paired, StationSettings(app()).isPaired)
            assertFalse(StationSettings(app()).enabled)
            // The log is not cleared between rounds, yet each reason is expected exactly once.
            assertEquals(1, logHas(why))
            service.destroy()
            assertEquals(StationState.STOPPED, StationMonitor.status.value.state)
            assertTrue(why in StationMonitor.status.value.text)
        }
    }

    @Test
    fun withNoPrinterAndAlertsOffThereIsNothingToDoUntilAPrinterIsSaved() {
        var claims = 0
        val server = FakeServer { if ("claim" in it) ok("{}").also { claims++ } else ok() }
        pairStation()
        StationSettings(app()).notifyOrders = false
        run()
        // No printer with order alerts off leaves nothing to poll, and the test expects an ERROR
        // state.
        waitFor { StationMonitor.status.value.state == StationState.ERROR }
        assertEquals(tr("ยังไม่ได้เพิ่มเครื่องพิมพ์ และปิดแจ้งเตือนออเดอร์อยู่ — ไม่มีงานให้ทำ",
            "No printers added and order alerts are off: nothing to do"), StationMonitor.status.value.text)
        // Ten simulated seconds pass and still no claim or alerts request is expected.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(0, server.count("/alerts") + claims)
        assertEquals(1, server.count("heartbeat"))

        lanPrinter("Bar")
        // Saving a printer alone, with no restart, must bring a second heartbeat and then claims.
        waitFor { claims > 0 }
        assertEquals(2, server.count("heartbeat"))
        // The claim still reports alerts off, following notifyOrders.
        assertTrue(""""alerts":false""" in server.seen.last { "claim" in it })
    }

    @Test
    fun repeatedConnectionErrorsAreLoggedOnceUntilAPollSucceeds() {
        var heartbeats = 0
        var alerts = 0
        FakeServer {
            // The first three heartbeats fail and later ones pass; after one good alerts poll,
            // every alerts poll fails.
            if ("heartbeat" in it) { if (heartbeats++ < 3) err(500, "boom") else ok() }
            else if (alerts++ == 0) ok("""{"alerts":{}}""") else err(500, "boom")
        }
        pairStation()
        run()
        waitFor { heartbeats == 3 }
        assertEquals(StationState.ERROR, StationMonitor.status.value.state)
        waitFor { alerts == 4 }
        // Two "boom" lines, one for the heartbeat failures and one for the alerts failures after
        // their success, not one per failed request.
        assertEquals(2, logHas(tr("ผิดพลาด: ", "Error: ") + "boom"))
    }

    @Test
    fun appStartResumesTheStationOnlyWhenPairedAndLeftOn() {
        // Port 9 on loopback: in this test nothing needs to answer.
        useServer("http://127.0.0.1:9")
        pairStation()
        StationSettings(app()).enabled = false
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Paired but switched off, starting the app must not start the service.
        assertEquals(null, shadowOf(app() as android.app.Application).nextStartedService)
        StationSettings(app()).enabled = true
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(StationService::class.java.name, shadowOf(app() as android.app.Application).nextStartedService.component!!.className)
    }
}
