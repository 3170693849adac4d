/*
 * Turns each StationAlerts snapshot into notices by reducing every alert to a prefixed string key
 * and comparing those keys with the set kept from the previous call. Each update both reads and
 * replaces that stored set, so the result depends on the order of calls. Staff-call and bill keys
 * include requestedAt, so a new request from the same id counts as a new alert. The companion
 * holds the page route constants and the item and quantity formatting used in notice bodies.
 */
package com.lorvenia.android

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Decides which station alerts to surface as a [StationNotice].
 *
 * The first [update] call produces a single summary notice of everything already waiting
 * instead of one notice per alert. Later calls notify only alerts that were not present in
 * the previous update. [pending] holds the QR item and kiosk cash alerts that are currently
 * active.
 */
class OrderAlerts {
    /**
     * Keys from the last update, or null before the first call; that null is what sends update
     * into the summary branch.
     */
    private var seen: Set<String>? = null
    var pending: Set<String> = emptySet()
        private set

    fun update(alerts: StationAlerts): List<StationNotice> {
        // Holds keys from all five lists, so it feeds both the next comparison and pending.
        val ids = HashSet<String>()
        for (o in alerts.qrItems) ids.add("qr:${o.id}")
        for (c in alerts.staffCalls) ids.add(callKey(c))
        for (b in alerts.billRequests) ids.add(billKey(b))
        for (d in alerts.kioskCash) ids.add("kc:${d.id}")
        for (d in alerts.kioskPaid) ids.add("kp:${d.id}")

        val out = mutableListOf<StationNotice>()
        val prev = seen
        if (prev == null) {
            // Initial snapshot: one summary of what is already waiting.
            val parts = mutableListOf<String>()
            if (alerts.qrItems.isNotEmpty()) parts.add("ออเดอร์ QR รอยืนยัน ${alerts.qrItems.size} รายการ")
            if (alerts.staffCalls.isNotEmpty()) parts.add("เรียกพนักงาน ${alerts.staffCalls.size} โต๊ะ")
            if (alerts.billRequests.isNotEmpty()) parts.add("ขอเช็กบิล ${alerts.billRequests.size} โต๊ะ")
            if (alerts.kioskCash.isNotEmpty()) parts.add("Kiosk รอชำระเงิน ${alerts.kioskCash.size} ออเดอร์")
            if (parts.isNotEmpty()) {
                // Only kiosk cash and no QR items opens the POS page; any QR item, or only calls
                // and bills, opens the table orders page.
                val page = if (alerts.kioskCash.isNotEmpty() && alerts.qrItems.isEmpty()) POS_PAGE else TABLE_ORDERS_PAGE
                // Only QR and kiosk-cash keys are counted as waiting, so the fourth argument is
                // true only when at least one of them exists; kioskPaid alerts add nothing to the
                // summary.
                val waiting = alerts.qrItems.map { "qr:${it.id}" }.toSet() + alerts.kioskCash.map { "kc:${it.id}" }
                out.add(StationNotice(
                    "มีรายการรอดำเนินการ",
                    parts.joinToString(" · "),
                    page,
                    waiting.isNotEmpty(),
                    waiting,
                ))
            }
        } else {
            val freshQr = alerts.qrItems.filter { "qr:${it.id}" !in prev }
            val byTable = linkedMapOf<String, MutableList<QrItemAlert>>()
            // A missing table name groups under "-", and the linked map keeps tables in the order
            // their first fresh item appears.
            for (o in freshQr) byTable.getOrPut(o.tableName ?: "-") { mutableListOf() }.add(o)
            for ((table, list) in byTable) {
                val summary = list.take(MAX_ITEMS_LISTED).joinToString(", ") { itemText(it) }
                // With 6 items for one table, 4 are listed and the suffix carries the remaining
                // count, 2.
                val more = if (list.size > MAX_ITEMS_LISTED) " และอีก ${list.size - MAX_ITEMS_LISTED} รายการ" else ""
                out.add(StationNotice(
                    "ออเดอร์ใหม่ · โต๊ะ $table",
                    "$summary$more",
                    TABLE_ORDERS_PAGE,
                    true,
                    list.map { "qr:${it.id}" }.toSet(),
                ))
            }
            // Compared by callKey, so the same call id with a new requestedAt notifies again.
            for (c in alerts.staffCalls.filter { callKey(it) !in prev }) {
                out.add(StationNotice(
                    "โต๊ะ ${c.tableName ?: "-"} เรียกพนักงาน",
                    c.note?.trim()?.takeIf { it.isNotEmpty() } ?: "ลูกค้าเรียกพนักงาน",
                    TABLE_ORDERS_PAGE,
                ))
            }
            for (b in alerts.billRequests.filter { billKey(it) !in prev }) {
                out.add(StationNotice(
                    "โต๊ะ ${b.tableName ?: "-"} ขอเช็กบิล",
                    "ลูกค้าขอเช็กบิล",
                    TABLE_ORDERS_PAGE,
                ))
            }
            for (d in alerts.kioskCash.filter { "kc:${it.id}" !in prev }) {
                out.add(StationNotice(
                    "ออเดอร์ Kiosk ใหม่ · คิว ${d.queueNumber ?: "-"}",
                    "รอชำระเงินที่แคชเชียร์",
                    POS_PAGE,
                    true,
                    setOf("kc:${d.id}"),
                ))
            }
            for (d in alerts.kioskPaid.filter { "kp:${it.id}" !in prev }) {
                out.add(StationNotice(
                    "ออเดอร์ Kiosk ใหม่ · คิว ${d.queueNumber ?: "-"}",
                    "ชำระเงินที่ตู้แล้ว",
                    ORDERS_PAGE,
                    true,
                    setOf("kp:${d.id}"),
                ))
            }
        }

        // The seen-set is replaced on every update, so an alert that clears and comes back notifies again.
        seen = ids
        // Holds every current QR and kiosk-cash key, whether or not it produced a notice in this
        // call.
        pending = ids.filter { it.startsWith("qr:") || it.startsWith("kc:") }.toSet()
        return out
    }

    companion object {
        private const val MAX_ITEMS_LISTED = 4
        const val TABLE_ORDERS_PAGE = "table-orders"
        const val POS_PAGE = "pos"
        const val ORDERS_PAGE = "orders"
        const val STATION_PAGE = "station"

        fun itemText(i: QrItemAlert): String {
            // For example, product "Tea" with variant "Large" gives "Tea (Large)", and a null
            // product name becomes empty text.
            val base = if (i.variantName.isNullOrEmpty()) (i.productName ?: "") else "${i.productName ?: ""} (${i.variantName})"
            val qty = i.quantity
            // A quantity of 1 is the default and adds no information, so hide it.
            return if (qty != null && qty.compareTo(BigDecimal.ONE) != 0) "$base x${formatQty(qty)}" else base
        }

        fun formatQty(q: BigDecimal): String {
            // Locale.US keeps the decimal point as a dot; the pattern drops trailing zeros and
            // shows at most three fraction digits.
            val df = DecimalFormat("0.###", DecimalFormatSymbols(Locale.US))
            return df.format(q)
        }

        private fun callKey(c: TableAlert): String = "call:${c.id}:${c.requestedAt}"
        private fun billKey(b: TableAlert): String = "bill:${b.id}:${b.requestedAt}"
    }
}
