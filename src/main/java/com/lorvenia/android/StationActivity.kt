package com.lorvenia.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * The print station screen: pairing (by a typed code, or with extra `auto_pair` from the web's
 * sign-in), start and stop, unpair, the alert switches, and the station's status, counters and log.
 */
class StationActivity : AppCompatActivity() {
    private lateinit var ui: Ui
    private lateinit var settings: StationSettings
    private lateinit var pill: TextView
    private lateinit var statusText: TextView
    private lateinit var counters: TextView
    private lateinit var message: TextView
    private lateinit var pairCard: LinearLayout
    private lateinit var pairedCard: LinearLayout
    private lateinit var storeRow: TextView
    private lateinit var runButton: View
    private lateinit var codeField: EditText
    private lateinit var pairButton: View
    lateinit var logText: TextView
    private var busy = false

    private val askNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLang.syncFromWeb(this)
        title = tr("สถานีพิมพ์", "Print station")
        ui = Ui(this)
        settings = StationSettings(this)
        val page = ui.column()

        page.addView(ui.hero(Bi.PRINTER_FILL, tr("สถานีพิมพ์", "Print station"), tr(
            "รับงานพิมพ์ใบครัวและเอกสารของร้าน แล้วพิมพ์ที่เครื่องพิมพ์ของเครื่องนี้",
            "Receives the store's kitchen slips and documents and prints them on this device's printers")))

        val statusCard = ui.card(page)
        pill = ui.pill()
        statusCard.addView(pill, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        statusText = ui.text("", 15f, bold = true)
        statusCard.addView(statusText, ui.matchWrap(8))
        counters = ui.note("")
        statusCard.addView(counters, ui.matchWrap(4))
        message = ui.text("", 14f, UiColor.RED).apply { visibility = View.GONE }
        statusCard.addView(message, ui.matchWrap(8))

        // ── not paired: a code from the web's print station page ──
        pairCard = ui.card(page)
        pairCard.addView(ui.cardTitle(tr("จับคู่กับร้าน", "Pair with a store"), Bi.LINK))
        pairCard.addView(ui.note(tr("กรอกรหัสจับคู่ 6 หลักจากหน้าสถานีพิมพ์บนเว็บ",
            "Enter the 6-digit pairing code from the web's print station page")), ui.matchWrap(6))
        codeField = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT; isSingleLine = true }
        pairCard.addView(codeField, ui.matchWrap(6))
        pairButton = ui.primaryButton(tr("จับคู่", "Pair"), Bi.LINK) {
            val code = codeField.text.toString().trim()
            if (code.isEmpty()) codeField.error = tr("กรอกรหัส", "Enter the code")
            else launchBusy { pair(code) }
        }
        pairCard.addView(pairButton, ui.matchWrap(8))

        // ── paired: the store, start/stop, unpair ──
        pairedCard = ui.card(page)
        storeRow = ui.text("", 15f, bold = true)
        pairedCard.addView(storeRow)
        runButton = ui.primaryButton("", Bi.PLAY_FILL) { toggleRunning() }
        pairedCard.addView(runButton, ui.matchWrap(10))
        pairedCard.addView(ui.secondaryButton(tr("ยกเลิกการจับคู่", "Unpair"), Bi.X_CIRCLE_FILL, UiColor.RED) {
            StationService.stop(this)
            settings.clearPairing()
            render()
        }, ui.matchWrap(8))

        ui.section(page, tr("แจ้งเตือน", "Notifications"))
        val alerts = ui.card(page, 8)
        alerts.addView(ui.switchRow(tr("แจ้งเตือนออเดอร์", "Order alerts"),
            tr("ออเดอร์ QR เรียกพนักงาน ขอเช็กบิล และ Kiosk", "QR orders, staff calls, bill requests and kiosk"),
            settings.notifyOrders) { settings.notifyOrders = it }.first)
        alerts.addView(ui.divider())
        alerts.addView(ui.switchRow(tr("แจ้งเตือนเมื่อพิมพ์ไม่สำเร็จ", "Print failure notices"), null,
            settings.notifyPrintFailures) { settings.notifyPrintFailures = it }.first)

        ui.section(page, tr("บันทึก", "Log"))
        val logCard = ui.card(page, 8)
        logText = ui.text("—", 12.5f).apply { setTextIsSelectable(true) }
        logCard.addView(logText)
        logCard.addView(ui.secondaryButton(tr("ล้างบันทึก", "Clear log"), Bi.TRASH) { StationMonitor.clearLog() },
            ui.matchWrap(10))

        setScreenContent(ScrollView(this).apply { setBackgroundColor(UiColor.PAGE); addView(page) }, showBack = true)
        StatusLogCollector(this).launchIn(lifecycleScope)
        render()

        if (savedInstanceState == null && intent.getBooleanExtra("auto_pair", false) && !settings.isPaired) {
            launchBusy { autoPair() }
        }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    /** Shows the pairing, the station's state and its counters. */
    fun render() {
        val paired = settings.isPaired
        pairCard.visibility = if (paired) View.GONE else View.VISIBLE
        pairedCard.visibility = if (paired) View.VISIBLE else View.GONE
        ui.setButton(pairButton, enabled = !busy)
        storeRow.text = tr("ร้าน: ", "Store: ") + (settings.storeName ?: settings.storeId ?: "")
        ui.setButton(runButton, if (settings.enabled) tr("หยุดรับงาน", "Stop receiving jobs")
            else tr("เริ่มรับงาน", "Start receiving jobs"))

        val status = StationMonitor.status.value
        when {
            !paired -> ui.setPill(pill, tr("ยังไม่ได้จับคู่", "Not paired"), UiColor.MUTED, UiColor.ICON_SOFT)
            status.state == StationState.RUNNING && settings.enabled ->
                ui.setPill(pill, tr("ทำงานอยู่", "Running"), UiColor.GREEN, UiColor.GREEN_SOFT)
            status.state == StationState.ERROR && settings.enabled ->
                ui.setPill(pill, tr("มีปัญหา", "Problem"), UiColor.RED, UiColor.RED_SOFT)
            else -> ui.setPill(pill, tr("หยุดอยู่", "Stopped"), UiColor.AMBER, UiColor.AMBER_SOFT)
        }
        statusText.text = status.text
        counters.text = tr("พิมพ์แล้ว ${status.printed} · ไม่สำเร็จ ${status.failed}",
            "Printed ${status.printed} · Failed ${status.failed}")
    }

    private fun toggleRunning() {
        if (settings.enabled) {
            settings.enabled = false
            StationService.stop(this)
        } else {
            startStation()
        }
        render()
    }

    private fun startStation() {
        settings.enabled = true
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        StationService.start(this)
    }

    /** Pairs with the store the POS page is signed in to: its token makes a code, then pairs. */
    private suspend fun autoPair() {
        val token = WebSession.token()
            ?: throw IllegalStateException(tr("เข้าสู่ระบบ POS ในแอปก่อน แล้วลองใหม่", "Sign in to the POS in the app first, then try again"))
        val storeId = WebSession.storeId
            ?: throw IllegalStateException(tr("เปิดหน้าร้านในแอปก่อน แล้วลองใหม่", "Open the store in the app first, then try again"))
        pair(StationApi(this).createPairCode(token, storeId))
    }

    private suspend fun pair(code: String) {
        settings.save(StationApi(this).pair(code, PrintStation.deviceName(), settings.computerId))
        StationMonitor.add(tr("จับคู่กับร้าน ", "Paired with ") + (settings.storeName ?: settings.storeId))
        startStation()
    }

    /** Runs a pairing step with the button disabled, showing its error under the status. */
    private fun launchBusy(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        message.visibility = View.GONE
        render()
        lifecycleScope.launch {
            try {
                block()
            } catch (e: Exception) {
                message.text = tr("จับคู่ไม่สำเร็จ: ", "Pairing failed: ") + (e.message ?: e.javaClass.simpleName)
                message.visibility = View.VISIBLE
            } finally {
                busy = false
                render()
            }
        }
    }
}
