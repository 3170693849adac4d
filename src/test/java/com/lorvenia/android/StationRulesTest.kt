/*
 * Robolectric tests for three station rules. The first is how a claim or alerts response becomes a
 * ClaimData. The second is how an OrderAlerts, fed one StationAlerts snapshot per poll, picks the
 * StationNotices to raise and the keys it keeps pending. The third is how StationApi unwraps the
 * server's "data" field or turns a refusal into an exception. Each OrderAlerts test drives one
 * instance through successive update calls, so every expectation depends on the snapshots before
 * it.
 */
package com.lorvenia.android

import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationRulesTest {
    /**
     * Builds a QR item for product "Tea" with no table by default; a quantity string becomes a
     * BigDecimal so "1.50" keeps its scale.
     */
    private fun qr(id: String, table: String?, variant: String? = null, qty: String? = null) =
        QrItemAlert(id, "Tea", variant, qty?.let(::BigDecimal), table)

    @Test
    fun parseClaimReadsJobsDocumentsAndTheTriStateSilentPrintingFlag() {
        // The jobs array also holds "x" and null, and only the object survives. "57.9" mm is
        // expected as 57, so the width is cut, not rounded. An empty source and a null note leave
        // KitchenJob's defaults.
        val c = StationApi.parseClaim(JSONObject("""{"qz_enabled":null,"jobs":["x",null,
            {"id":"k","source":"","printer_name":"Bar","paper_width_mm":"57.9","quantity":"1.50","copy_total":2,"note":null}],
            "documents":[{"id":"d","kind":"cash_drawer","drawer_pin":"5.0"}]}"""))
        // A JSON null for qz_enabled stays null, distinct from false.
        assertNull(c.qzEnabled)
        assertEquals(listOf(KitchenJob("k", printerName = "Bar", paperWidthMm = 57, quantity = BigDecimal("1.50"), copyTotal = 2)), c.jobs)
        assertEquals(listOf(DocumentJob("d", "cash_drawer", "", "", 5)), c.documents)
        // With no "alerts" key the alerts are null rather than an empty StationAlerts.
        assertNull(c.alerts)

        // A numeric quantity 2 must equal BigDecimal(2), and a numeric queue_number 7 becomes the
        // string "7"; a missing variant or table reads as null.
        val d = StationApi.parseClaim(JSONObject("""{"qz_enabled":false,"alerts":{"qr_items":[{"id":"q","product_name":"Tea",
            "quantity":2}],"staff_calls":[{"id":"c","table_name":"T1","requested_at":"t"}],"kiosk_paid":[{"id":"p","queue_number":7}]}}"""))
        assertEquals(false, d.qzEnabled)
        assertEquals(StationAlerts(listOf(QrItemAlert("q", "Tea", null, BigDecimal(2), null)),
            listOf(TableAlert("c", "T1", "t", null)), kioskPaid = listOf(KioskAlert("p", "7"))), d.alerts)
        assertEquals(true, StationApi.parseClaim(JSONObject("""{"qz_enabled":true}""")).qzEnabled)
    }

    @Test
    fun firstUpdateSummarisesWhatIsWaitingAndLaterOnesNotifyOnlyNewAlerts() {
        // Kiosk cash k1 is keyed "kc:k1" and stays pending, while the staff call raises no key of
        // its own.
        val alerts = OrderAlerts()
        val call = TableAlert("c1", "T1", "10:00", null)
        assertEquals(listOf(StationNotice("มีรายการรอดำเนินการ", "เรียกพนักงาน 1 โต๊ะ · Kiosk รอชำระเงิน 1 ออเดอร์",
            "pos", true, setOf("kc:k1"))),
            alerts.update(StationAlerts(staffCalls = listOf(call), kioskCash = listOf(KioskAlert("k1", "7")))))
        assertEquals(setOf("kc:k1"), alerts.pending)

        // Six items at T2, the first with quantity 1.50, plus one item with no table and variant
        // "L".
        val items = (1..6).map { qr("q$it", "T2", qty = if (it == 1) "1.50" else "1") } + qr("q9", null, "L")
        // Items are grouped per table. The T2 notice names four items, shows 1.50 as "x1.5" and a
        // quantity of 1 with no multiplier, then counts the other 6 − 4 = 2. A null table shows
        // "-". Call c1 with a new time and note notifies again with the trimmed note. The
        // already-known k1 raises nothing.
        assertEquals(listOf(
            StationNotice("ออเดอร์ใหม่ · โต๊ะ T2", "Tea x1.5, Tea, Tea, Tea และอีก 2 รายการ", "table-orders", true,
                (1..6).map { "qr:q$it" }.toSet()),
            StationNotice("ออเดอร์ใหม่ · โต๊ะ -", "Tea (L)", "table-orders", true, setOf("qr:q9")),
            StationNotice("โต๊ะ T1 เรียกพนักงาน", "more water", "table-orders"),
            StationNotice("โต๊ะ - ขอเช็กบิล", "ลูกค้าขอเช็กบิล", "table-orders"),
            StationNotice("ออเดอร์ Kiosk ใหม่ · คิว -", "ชำระเงินที่ตู้แล้ว", "orders", true, setOf("kp:p1"))),
            alerts.update(StationAlerts(items, listOf(call, TableAlert("c1", "T1", "10:05", " more water ")),
                listOf(TableAlert("b1", null, "1", null)), listOf(KioskAlert("k1", "7")), listOf(KioskAlert("p1", null)))))
        // The paid-kiosk key "kp:p1" rides on its notice but is not kept pending.
        assertEquals(items.map { "qr:${it.id}" }.toSet() + "kc:k1", alerts.pending)

        // an alert that cleared and came back notifies again
        assertEquals(emptyList<StationNotice>(), alerts.update(StationAlerts()))
        assertEquals(emptySet<String>(), alerts.pending)
        // Once k1 was absent from a snapshot, its return raises a single notice instead of a
        // summary.
        assertEquals(listOf(StationNotice("ออเดอร์ Kiosk ใหม่ · คิว 7", "รอชำระเงินที่แคชเชียร์", "pos", true, setOf("kc:k1"))),
            alerts.update(StationAlerts(kioskCash = listOf(KioskAlert("k1", "7")))))

        // nothing waiting at first: no summary, and the next item gets its own notice
        val quiet = OrderAlerts()
        // A first snapshot holding only a paid kiosk order raises no summary.
        assertEquals(emptyList<StationNotice>(), quiet.update(StationAlerts(kioskPaid = listOf(KioskAlert("p", "1")))))
        assertEquals("ออเดอร์ใหม่ · โต๊ะ T5", quiet.update(StationAlerts(listOf(qr("q", "T5")))).single().title)
    }

    @Test
    fun apiRequestsUnwrapDataAndTurnRefusalsIntoErrors() {
        // A five-digit code must be refused even though the server answers 200.
        var code = "12345"
        // Routes match by substring in order, so "pair-code" must come before "/pair", which the
        // pair-code path also contains.
        val server = FakeServer {
            when {
                "pair-code" in it -> ok("""{"code":"$code"}""")
                "/pair" in it -> ok("""{"store_id":"s1"}""")
                "claim" in it -> ok()
                "heartbeat" in it -> err(403, "")
                "alerts" in it -> okhttp3.mockwebserver.MockResponse().setResponseCode(502).setBody("<html>")
                else -> err(409, "taken")
            }
        }
        val api = StationApi(app())
        // Gives "" on success, otherwise "status message", with a null status for exceptions that
        // are not ApiException.
        fun fails(block: suspend () -> Unit): String =
            try { runBlocking { block() }; "" } catch (e: Exception) { "${(e as? ApiException)?.status} ${e.message}" }

        assertEquals("500 ขอรหัสจับคู่ไม่สำเร็จ", fails { api.createPairCode("u", "s 1") })
        code = "123456"
        assertEquals("123456", runBlocking { api.createPairCode("u", "s 1") })
        // The pair answer lacks a token, and the test expects a failure that is not an
        // ApiException.
        assertTrue(fails { api.pair("1", "n", "c") }.startsWith("null "))
        // "data": null still gives a ClaimData with empty lists.
        assertEquals(ClaimData(null, emptyList(), emptyList(), null), runBlocking { api.claim("t", "s", "x", listOf("Bar"), true) })
        assertEquals("403 HTTP 403", fails { api.heartbeat("t", "s", "c", emptyList()) })
        assertEquals("502 HTTP 502", fails { api.alerts("t", "s") })
        assertEquals("409 taken", fails { api.reportJob("t", "s", "x", "j/1", null, null) })
        // Both pair-code calls reached the server, so the five-digit check runs after the request;
        // "s 1" is sent percent-encoded.
        assertEquals(2, server.count("POST /api/print-station-printers/s%201/agents/pair-code Bearer u {}"))
        // The slash in job id "j/1" must be encoded as %2F so it stays one path segment.
        assertEquals(1, server.count("PATCH /api/print-station-agent/s/jobs/j%2F1/result Bearer t"))
    }
}
