package com.lorvenia.android

import android.content.Context
import android.os.Build
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The station loop: register a heartbeat, claim jobs (kitchen slips + raw
 * documents like receipts / cash-drawer pulses) and report the results back.
 * With no printer added the station keeps running to receive order alerts.
 */
class PrintStation(
    private val context: Context,
    private val settings: StationSettings,
    private val printService: PrintService,
    private val notify: (StationNotice, full: Boolean) -> Unit,
    private val stopStation: (String) -> Unit,
) {
    private val api = StationApi(context)
    /** Random id of this station instance, sent with claims and reports. */
    private val stationId: String = UUID.randomUUID().toString()

    /** Pending-set differ for order alerts. */
    private var orderAlerts = OrderAlerts()
    /** Printer names from the printer store, sent with heartbeats and claims. */
    private var printers: List<String> = emptyList()
    private var lastError: String? = null

    private class StopStation(message: String) : Exception(message)

    companion object {
        const val POLL_MS = 3_000L
        const val HEARTBEAT_MS = 30_000L

        /** Human-readable device name, at most 100 characters. */
        fun deviceName(): String {
            val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
            val model = Build.MODEL
            // Avoids repeating the maker. For example, MANUFACTURER "samsung" with MODEL
            // "SM-A515F" gives "Samsung SM-A515F". A model that already starts with the maker,
            // ignoring case, is used as is.
            val name = if (model.startsWith(Build.MANUFACTURER, ignoreCase = true)) model
                       else "$maker $model"
            // The prefix counts toward the 100-character limit.
            return "Android · $name".take(100)
        }
    }

    suspend fun run() {
        val storeId = settings.storeId ?: run {
            stopStation(tr("ยังไม่ได้จับคู่เครื่องกับร้าน",
                           "This device isn't paired with a store"))
            return
        }
        StationMonitor.add(
            tr("เริ่มรับงานของร้าน ", "Started receiving jobs for ") +
                (settings.storeName ?: storeId)
        )
        StationMonitor.set(StationState.RUNNING, tr("กำลังเชื่อมต่อ…", "Connecting…"))

        // Zero makes the first tick send a heartbeat and load printers at once, because now minus
        // 0 is at least HEARTBEAT_MS.
        var lastHeartbeat = 0L
        while (coroutineContext.isActive) {
            try {
                // tick throws StopStation to end the station with a message, or ApiException for
                // server rejections. Anything else is treated as a transient connection problem
                // and retried.
                lastHeartbeat = tick(storeId, lastHeartbeat)
            } catch (e: CancellationException) {
                // Cancellation must propagate. If the generic Exception branch caught it, stopping
                // the coroutine would look like a connection error and the loop would keep going.
                throw e
            } catch (e: StopStation) {
                stopStation(e.message ?: tr("หยุดรับงานแล้ว", "Stopped receiving jobs"))
                return
            } catch (e: ApiException) {
                when (e.status) {
                    // A rejected token means the pairing is gone, so it is cleared. 403 keeps the
                    // pairing and only stops.
                    401 -> {
                        settings.clearPairing()
                        stopStation(tr("เครื่องนี้ถูกยกเลิกการจับคู่แล้ว กรุณาจับคู่ใหม่",
                                       "This device was unpaired. Please pair again"))
                        return
                    }
                    403 -> {
                        stopStation(tr("เครื่องนี้ไม่มีสิทธิ์สถานีพิมพ์ของร้านนี้",
                                       "This device has no print station permission for this store") +
                            " (${e.message})")
                        return
                    }
                    else -> connectionError(e)
                }
            } catch (e: Exception) {
                connectionError(e)
            }
            // Also runs after errors, so retries happen every POLL_MS. delay is cancellable, so a
            // stop request ends the loop here too.
            delay(POLL_MS)
        }
    }

    /** Shows a connection error, logging each distinct message once in a row. */
    private fun connectionError(e: Exception) {
        StationMonitor.set(StationState.ERROR,
            tr("เชื่อมต่อเซิร์ฟเวอร์ไม่ได้ จะลองใหม่อัตโนมัติ",
               "Can't reach the server. Retrying automatically"))
        val msg = e.message ?: e.javaClass.simpleName
        // Consecutive identical messages are logged once. The state is still set to ERROR every
        // time.
        if (msg != lastError) {
            StationMonitor.add(tr("ผิดพลาด: ", "Error: ") + msg)
        }
        lastError = msg
    }

    /** One poll cycle. Returns the (possibly advanced) heartbeat timestamp. */
    private suspend fun tick(storeId: String, lastHeartbeatIn: Long): Long {
        var lastHeartbeat = lastHeartbeatIn

        val token = settings.token
        if (token.isNullOrEmpty()) {
            settings.clearPairing()
            throw StopStation(tr("อ่านข้อมูลการจับคู่ไม่ได้ กรุณาจับคู่ใหม่",
                                 "Can't read the pairing data. Please pair again"))
        }

        // Re-read the printer list on each heartbeat.
        val now = System.currentTimeMillis()
        // The printer list only changes here. A printer removed from the store is still claimed
        // for until the next heartbeat, up to 30 s later.
        if (now - lastHeartbeat >= HEARTBEAT_MS) {
            printers = PrinterStore.all(context).map { it.name }
            api.heartbeat(token, storeId, settings.computerId, printers)
            lastHeartbeat = now
        }

        // With at least one printer, claim as usual (and tell the server
        // whether order alerts are wanted).
        if (printers.isNotEmpty()) {
            val batch = api.claim(token, storeId, stationId, printers, settings.notifyOrders)

            // Silent printing turned off for the store stops the station.
            if (batch.qzEnabled == false) {
                throw StopStation(tr(
                    "ร้านนี้ปิดระบบพิมพ์เงียบอยู่ เปิดได้ที่ตั้งค่าร้าน " +
                        "แล้วกดเริ่มรับงานใหม่",
                    "Silent printing is off for this store. Turn it on in " +
                        "store settings, then start receiving jobs again"))
            }

            // A successful exchange clears the last error, so a later repeat of the same error is
            // logged again.
            lastError = null
            StationMonitor.set(StationState.RUNNING, tr("กำลังรับงาน", "Receiving jobs"))
            handleAlerts(batch.alerts)

            // Kitchen slips print before documents within one batch.
            for (job in batch.jobs) printKitchenJob(token, storeId, job)
            for (doc in batch.documents) printDocument(token, storeId, doc)
            return lastHeartbeat
        }

        // No printer in the app: check whether printers appeared since the
        // last heartbeat; if so, force a heartbeat on the next cycle.
        printers = PrinterStore.all(context).map { it.name }
        // Returning 0 makes the next tick send a heartbeat. That reloads printers and takes the
        // claim branch.
        if (printers.isNotEmpty()) return 0L

        // Still no printers: only order alerts are left to receive.
        if (!settings.notifyOrders) {
            StationMonitor.set(StationState.ERROR, tr(
                "ยังไม่ได้เพิ่มเครื่องพิมพ์ และปิดแจ้งเตือนออเดอร์อยู่ — ไม่มีงานให้ทำ",
                "No printers added and order alerts are off: nothing to do"))
            // Alerts are off: silence any ringing.
            if (OrderRinger.isRinging()) {
                // Without this, a ring started before alerts were turned off would continue.
                // handleAlerts is not reached on this path.
                OrderRinger.acknowledge(context)
            }
            return lastHeartbeat
        }
        val alerts = api.alerts(token, storeId)
        lastError = null
        StationMonitor.set(StationState.RUNNING, tr(
            "รับแจ้งเตือนออเดอร์ (ยังไม่มีเครื่องพิมพ์ในแอป จึงไม่รับงานพิมพ์)",
            "Receiving order alerts (no printers in the app, so no print jobs)"))
        handleAlerts(alerts)
        return lastHeartbeat
    }

    /** Pending-set diff → NEW-order tray notices / settling the speaker. */
    private fun handleAlerts(alerts: StationAlerts?) {
        // Without an alert payload nothing is diffed, and ringing is left unchanged.
        if (settings.notifyOrders && alerts != null) {
            for (notice in orderAlerts.update(alerts)) {
                StationMonitor.add(
                    tr("แจ้งเตือน ", "Alert ") + "${notice.title}: ${notice.text}")
                notify(notice, false)
            }
            // Keep or stop ringing based on the orders still pending.
            OrderRinger.settle(context, orderAlerts.pending)
        } else if (!settings.notifyOrders && OrderRinger.isRinging()) {
            // Alerts are off: silence any ringing.
            OrderRinger.acknowledge(context)
        }
    }

    // ---- execution + reporting ----------------------------------------------

    private suspend fun printKitchenJob(token: String, storeId: String, job: KitchenJob) {
        // A null error means the print succeeded. Otherwise it holds the failure text sent in the
        // report and the log.
        val error = try {
            val name = job.printerName
            if (name.isNullOrEmpty()) {
                throw IllegalStateException(tr("แผนกนี้ยังไม่ได้ตั้งชื่อเครื่องพิมพ์",
                                               "This department has no printer name set"))
            }
            printService.printKitchenSlip(name, job)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.message ?: e.javaClass.simpleName
        }
        // The result is reported even when printing failed. A report failure never aborts the
        // batch.
        report { api.reportJob(token, storeId, stationId, job.id, job.printerName, error) }
        record(tr("ใบครัว", "Kitchen slip") + ": ${job.productName} → ${job.printerName}", error)
    }

    private suspend fun printDocument(token: String, storeId: String, doc: DocumentJob) {
        val error = try {
            if (doc.kind == "cash_drawer") {
                // Drawer pin 5 when asked for, otherwise pin 2.
                val pin = if (doc.drawerPin == 5) 5 else 2
                printService.openCashDrawer(doc.printerName, pin)
            } else {
                printService.printHtml(doc.printerName, doc.kind, doc.html)
            }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.message ?: e.javaClass.simpleName
        }
        report { api.reportDocument(token, storeId, stationId, doc.id, error) }
        val what = if (doc.kind == "cash_drawer") {
            tr("เปิดลิ้นชักเงิน", "Open cash drawer") + " → ${doc.printerName}"
        } else {
            tr("เอกสาร", "Document") + " (${doc.kind}) → ${doc.printerName}"
        }
        record(what, error)
    }

    /**
     * Result reporting NEVER kills the session: a failed report is only
     * logged to the monitor.
     */
    private suspend fun report(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            StationMonitor.add(tr("แจ้งผลการพิมพ์ไม่สำเร็จ: ",
                                  "Couldn't report the print result: ") + e.message)
        }
    }

    private fun record(what: String, error: String?) {
        // Counts every result, success or failure, once.
        StationMonitor.count(error == null)
        if (error == null) {
            StationMonitor.add("✓ $what")
        } else {
            StationMonitor.add("✗ $what: $error")
            // Print failures are sent as full notices.
            if (settings.notifyPrintFailures) {
                // Print failures are sent with full = true. Order alerts use false.
                notify(StationNotice(tr("พิมพ์ไม่สำเร็จ", "Print failed"),
                                     "$what — $error", OrderAlerts.STATION_PAGE),
                       true)
            }
        }
    }
}
