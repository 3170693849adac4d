/*
 * Lists, adds, edits, deletes and tests the receipt printers saved on this device. onCreate builds
 * a fixed scrolling page once, and render() refills only the printer list from PrinterStore after
 * each save or delete. Tapping a printer opens a menu for a test print, a cash-drawer test,
 * editing in a form dialog, or deletion. Bluetooth choices pass through pickBluetooth, which may
 * first ask for the runtime permission. It parks the pending picker in afterBluetoothPermission,
 * and the permission callback resumes it.
 */
package com.lorvenia.android

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

/**
 * Printers on this device — add receipt printers (LAN / Wi-Fi or Bluetooth).
 * Which document prints to which printer is chosen on the web.
 */
class PrinterSettingsActivity : AppCompatActivity() {

    /**
     * Public because testPrint hands it to SystemPrinter, and the renderer below is built on it.
     */
    lateinit var root: FrameLayout
    private lateinit var ui: Ui
    private lateinit var list: LinearLayout
    /**
     * Built on root in onCreate and reused by every test print through PrintService.
     */
    lateinit var renderer: HtmlRenderer

    /** Bluetooth runtime permission asked from inside a dialog — if granted, run
     *  the picker that was waiting; if not, answer with a clear message. */
    private var afterBluetoothPermission: (() -> Unit)? = null
    /**
     * Registered as a field initializer, so it exists before the activity starts; the
     * activity-result API needs registration before STARTED.
     */
    private val askBluetooth = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val pending = afterBluetoothPermission
        // Cleared before running, so a re-entered pickBluetooth can store a fresh continuation
        // without this one lingering.
        afterBluetoothPermission = null
        // If the activity was recreated while the system dialog was open, the lambda is gone and a
        // grant does nothing; the user must tap the button again.
        if (granted) pending?.invoke()
        else alert(
            tr("ใช้ Bluetooth ไม่ได้", "Can't use Bluetooth"),
            tr(
                "ต้องอนุญาต \"อุปกรณ์ที่อยู่ใกล้เคียง\" ให้ Tillbox ก่อน จึงจะพิมพ์ทางเครื่องพิมพ์ Bluetooth ได้ " +
                "(ตั้งได้ที่ ข้อมูลแอป → สิทธิ์)",
                "Allow \"Nearby devices\" for Tillbox first to print to Bluetooth printers (App info → Permissions)"
            )
        )
    }

    /**
     * The up arrow just closes this screen.
     */
    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the Ui helper and any of the texts below are built.
        AppLang.syncFromWeb(this)
        ui = Ui(this)
        root = FrameLayout(this)
        renderer = HtmlRenderer(root)

        val col = ui.column()
        col.addView(
            ui.hero(
                Bi.PRINTER,
                tr("เครื่องพิมพ์ของเครื่องนี้", "Printers on this device"),
                tr(
                    "เพิ่มเครื่องพิมพ์ใบเสร็จ LAN / Wi-Fi หรือ Bluetooth\nแล้วเลือกบนเว็บว่าเอกสารไหนพิมพ์ที่เครื่องใด",
                    "Add LAN / Wi-Fi or Bluetooth receipt printers,\nthen choose on the web which document prints where"
                )
            )
        )
        // Passing null opens the form in add mode.
        col.addView(
            ui.primaryButton(tr("เพิ่มเครื่องพิมพ์", "Add printer"), Bi.PLUS_CIRCLE) { edit(null) },
            ui.matchWrap(18)
        )

        ui.section(col, tr("รายการเครื่องพิมพ์", "Printers"))
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(list, ui.matchWrap())

        ui.section(col, tr("วิธีเชื่อมต่อ", "How to connect"))
        val card = ui.card(col, 8, 12)
        card.addView(ui.row(Bi.WIFI, "LAN / Wi-Fi", tr(
            "ต่อวงเดียวกับเครื่องนี้ · ดู IP จากใบทดสอบของเครื่องพิมพ์ (ส่วนใหญ่กดปุ่ม FEED ค้างไว้ตอนเปิดเครื่อง)",
            "Same network as this device · find the IP on the printer's self-test page (usually hold FEED while turning it on)"
        ), chevron = false).first)
        card.addView(ui.row(Bi.BLUETOOTH, "Bluetooth", tr(
            "จับคู่ในการตั้งค่า Bluetooth ของ Android ก่อน (รหัสมักเป็น 0000 หรือ 1234)",
            "Pair it in Android's Bluetooth settings first (PIN is usually 0000 or 1234)"
        ), chevron = false).first)
        card.addView(ui.row(Bi.RECEIPT, tr("เครื่อง POS ที่มีเครื่องพิมพ์ในตัว", "POS devices with a built-in printer"), tr(
            "เลือก Bluetooth แล้วเลือก \"เครื่องพิมพ์ในตัว\" ที่อยู่บนสุดของรายการ",
            "Choose Bluetooth, then \"Built-in printer\" at the top of the list"
        ), chevron = false).first)
        card.addView(ui.row(Bi.FILE_TEXT, tr("เอกสาร A4", "A4 documents"), tr(
            "\"Android (เลือกเครื่องพิมพ์ทุกครั้ง)\" มีให้เลือกบนเว็บเสมอ — เปิดหน้าต่างพิมพ์ของ Android ให้เลือกเครื่องพิมพ์และกดยืนยันทุกครั้ง",
            "\"Android (เลือกเครื่องพิมพ์ทุกครั้ง)\" is always available on the web: it opens Android's print dialog to pick a printer and confirm each time"
        ), chevron = false).first)

        root.addView(
            ScrollView(this).apply {
                setBackgroundColor(UiColor.PAGE)
                addView(col)
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        // The whole page, scroll view included, goes into root under the printers settings tab.
        setScreenContent(root, SettingsTab.PRINTERS)
        // Fills the list container that was left empty above; the rest of the page is never
        // rebuilt.
        render()
    }

    private fun render() {
        // Clearing first lets save and delete call render() again without stacking duplicate
        // cards.
        list.removeAllViews()
        val printers = PrinterStore.all(this)
        // One card holds every printer row, or the single placeholder row when none are saved.
        val card = ui.card(list, 8, 8)
        if (printers.isEmpty()) {
            card.addView(ui.row(
                Bi.PRINTER,
                tr("ยังไม่มีเครื่องพิมพ์", "No printers yet"),
                tr("กด \"เพิ่มเครื่องพิมพ์\" ด้านบน", "Tap \"Add printer\" above"),
                chevron = false
            ).first)
            // Leaving early means the tap hint below is shown only when there is at least one
            // printer.
            return
        } else {
            printers.forEachIndexed { i, p ->
                if (i > 0) card.addView(ui.divider())
                // For Bluetooth printers an empty btName falls back to the address, so a nameless
                // device still shows something.
                val detail = if (p.isBluetooth) {
                    "Bluetooth · ${p.btName.ifEmpty { p.btAddress }}"
                } else {
                    "LAN · ${p.host}:${p.port}"
                }
                card.addView(ui.row(
                    if (p.isBluetooth) Bi.BLUETOOTH else Bi.PRINTER,
                    p.name,
                    "$detail\n" + tr("กระดาษ ${p.paperMm} มม.", "Paper ${p.paperMm} mm") +
                        (if (p.cut) tr(" · ตัดกระดาษ", " · auto cut") else ""),
                    UiColor.BRAND,
                    UiColor.BRAND_SOFT,
                    onClick = { actions(p) }
                ).first)
            }
        }
        card.addView(ui.note(tr(
            "แตะเครื่องพิมพ์เพื่อพิมพ์ทดสอบ ทดสอบลิ้นชัก แก้ไข หรือลบ",
            "Tap a printer to print a test, test the cash drawer, edit or delete"
        )).also { it.setPadding(ui.dp(6), ui.dp(4), ui.dp(6), ui.dp(4)) })
    }

    /**
     * Menu indices 0 to 3 follow the order of the label array, so reordering the labels means
     * changing the when branches too.
     */
    private fun actions(p: NetworkPrinter) {
        AlertDialog.Builder(this)
            .setTitle(p.name)
            .setItems(
                arrayOf(
                    tr("พิมพ์ทดสอบ", "Print test"),
                    tr("ทดสอบเปิดลิ้นชัก", "Test cash drawer"),
                    tr("แก้ไข", "Edit"),
                    tr("ลบ", "Delete")
                )
            ) { _, which ->
                when (which) {
                    0 -> testPrint(p)
                    1 -> testDrawer(p)
                    2 -> edit(p)
                    3 -> confirmDelete(p)
                }
            }
            .setNegativeButton(tr("ปิด", "Close"), null)
            .show()
    }

    /**
     * Shared add/edit form: existing == null means add, otherwise its values prefill the fields
     * and its name finds the entry to replace.
     */
    private fun edit(existing: NetworkPrinter?) {
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        val name = field(form, tr("ชื่อเครื่องพิมพ์ (เช่น ใบเสร็จหน้าร้าน)", "Printer name (e.g. Front receipt)"),
            existing?.name.orEmpty(), InputType.TYPE_CLASS_TEXT)

        form.addView(TextView(this).apply {
            text = tr("ต่อแบบ", "Connection"); setPadding(0, dp(8), 0, 0)
        })
        // The radio ids ID_LAN and ID_BT pick which sub-form is visible and, on save, which kind
        // of printer is built.
        val mode = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        mode.addView(RadioButton(this).apply { text = "LAN / Wi-Fi"; id = ID_LAN })
        mode.addView(RadioButton(this).apply { text = "Bluetooth"; id = ID_BT })
        form.addView(mode)

        val networkForm = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val host = field(networkForm, tr("IP เครื่องพิมพ์ (เช่น 192.168.1.100)", "Printer IP (e.g. 192.168.1.100)"),
            existing?.host.orEmpty(), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        // A new printer defaults to port 9100.
        val port = field(networkForm, tr("พอร์ต", "Port"), (existing?.port ?: 9100).toString(),
            InputType.TYPE_CLASS_NUMBER)
        form.addView(networkForm)

        val paper = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        // The button ids 80 and 58 are the widths themselves, so checkedRadioButtonId is saved
        // directly as paperMm.
        paper.addView(RadioButton(this).apply { text = tr("80 มม.", "80 mm"); id = 80 })
        paper.addView(RadioButton(this).apply { text = tr("58 มม.", "58 mm"); id = 58 })
        // Any stored width above 58 selects 80: 72 → 80, 58 → 58, and no existing printer → 80.
        paper.check(if ((existing?.paperMm ?: 80) > 58) 80 else 58)

        val cut = CheckBox(this).apply {
            text = tr("ตัดกระดาษหลังพิมพ์", "Cut paper after printing")
            isChecked = existing?.cut ?: true
        }

        // Bluetooth device picked from the paired list.
        var picked: PairedDevice? = existing?.takeIf { it.isBluetooth && it.btAddress.isNotEmpty() }?.let {
            // Editing a saved Bluetooth printer prefills the picked device from its stored name
            // and address, so saving without picking again still works.
            PairedDevice(it.btName, it.btAddress, true)
        }
        val btForm = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val btStatus = TextView(this).apply { setPadding(0, dp(8), 0, 0) }
        // Local function reading the captured picked var, so it always shows the latest choice.
        fun showBt() {
            btStatus.text = picked?.let {
                tr("เครื่อง Bluetooth: ", "Bluetooth device: ") + "${it.name} (${it.address})"
            } ?: tr("ยังไม่ได้เลือกเครื่อง Bluetooth", "No Bluetooth device selected")
        }
        showBt()
        btForm.addView(btStatus)
        btForm.addView(Button(this).apply {
            text = tr("เลือกเครื่อง Bluetooth", "Choose Bluetooth device")
            isAllCaps = false
            setOnClickListener {
                // The callback replaces picked and clears any "choose a device" error left by a
                // failed save.
                pickBluetooth { chosen ->
                    picked = chosen; showBt(); btStatus.error = null
                    if (chosen.builtIn) {
                        // Built-in printer: default name, and paper width and cut for this device model.
                        if (name.text.isBlank()) name.setText(tr("เครื่องพิมพ์ในตัว", "Built-in printer"))
                        // Only the built-in printer gets model-specific settings: the width comes
                        // from Build.MODEL, and auto cut is ticked only when that width is 80.
                        val mm = BluetoothSender.builtInPaperMm(Build.MODEL)
                        paper.check(mm)
                        cut.isChecked = mm == 80
                    } else if (name.text.isBlank()) name.setText(chosen.name)
                }
            }
        })
        form.addView(btForm)

        // The listener is set before mode.check below, so the initial check fires it and hides the
        // unused sub-form.
        mode.setOnCheckedChangeListener { _, checkedId ->
            networkForm.visibility = if (checkedId == ID_LAN) View.VISIBLE else View.GONE
            btForm.visibility = if (checkedId == ID_BT) View.VISIBLE else View.GONE
        }
        // Saved Bluetooth printers open on the Bluetooth tab; new printers and LAN printers open
        // on LAN.
        mode.check(if (existing?.isBluetooth == true) ID_BT else ID_LAN)

        form.addView(TextView(this).apply {
            text = tr("ความกว้างกระดาษ", "Paper width"); setPadding(0, dp(8), 0, 0)
        })
        form.addView(paper)
        form.addView(cut)

        AlertDialog.Builder(this)
            .setTitle(
                if (existing == null) tr("เพิ่มเครื่องพิมพ์", "Add printer")
                else tr("แก้ไขเครื่องพิมพ์", "Edit printer")
            )
            .setView(ScrollView(this).apply { addView(form) })
            .setPositiveButton(tr("บันทึก", "Save"), null)
            .setNegativeButton(tr("ยกเลิก", "Cancel"), null)
            .create()
            .apply {
                // Save's click is replaced after the dialog shows, so a validation error keeps the
                // dialog open; the default button handler would dismiss it.
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        val n = name.text.toString().trim()
                        val h = host.text.toString().trim()
                        // Non-numeric input becomes 0 so the range check rejects it; "abc" → 0 →
                        // invalid, and "70000" is also out of range.
                        val pt = port.text.toString().toIntOrNull() ?: 0
                        // The printer being edited is excluded, so keeping its own name passes.
                        // When adding, the comparison is against null and nothing is excluded.
                        val existingNames = PrinterStore.all(this@PrinterSettingsActivity).filter { it.name != existing?.name }
                        // Checks run in order and stop at the first failure. LAN-only checks are
                        // skipped in Bluetooth mode, and the reserved SYSTEM_PRINTER name is
                        // refused for both modes.
                        val bt = mode.checkedRadioButtonId == ID_BT
                        val chosen = picked
                        when {
                            n.isEmpty() -> { name.error = tr("กรุณาตั้งชื่อ", "Enter a name"); return@setOnClickListener }
                            n == PrinterStore.SYSTEM_PRINTER || existingNames.any { it.name == n } -> {
                                name.error = tr("ชื่อนี้ใช้แล้ว", "This name is already used"); return@setOnClickListener
                            }
                            // A host containing a space is rejected; any other non-empty text is
                            // accepted as the IP.
                            !bt && (h.isEmpty() || h.contains(' ')) -> { host.error = tr("กรุณากรอก IP", "Enter the IP"); return@setOnClickListener }
                            !bt && pt !in 1..65535 -> { port.error = tr("พอร์ตไม่ถูกต้อง", "Invalid port"); return@setOnClickListener }
                            bt && chosen == null -> {
                                btStatus.error = tr("เลือกเครื่อง", "Choose a device")
                                toast(tr("กด \"เลือกเครื่อง Bluetooth\" ก่อน", "Tap \"Choose Bluetooth device\" first"))
                                return@setOnClickListener
                            }
                        }
                        // A Bluetooth printer is stored with an empty host and port 9100, plus the
                        // Bluetooth connection constant, the picked address and the picked name.
                        val saved = if (bt && chosen != null) {
                            NetworkPrinter(n, "", 9100, paper.checkedRadioButtonId, cut.isChecked, NetworkPrinter.CONNECTION_BLUETOOTH, chosen.address, chosen.name)
                        } else {
                            NetworkPrinter(n, h, pt, paper.checkedRadioButtonId, cut.isChecked)
                        }
                        val all = PrinterStore.all(this@PrinterSettingsActivity).toMutableList()
                        // The entry is located by the old name, so a rename replaces it in place.
                        // In add mode no entry matches null, at is -1, and the new printer is
                        // appended.
                        val at = all.indexOfFirst { it.name == existing?.name }
                        if (at >= 0) all[at] = saved else all.add(saved)
                        PrinterStore.save(this@PrinterSettingsActivity, all)
                        // Renamed: the printer chosen on the web still refers to the old name.
                        if (existing != null && existing.name != n) {
                            toast(
                                tr(
                                    "เปลี่ยนชื่อแล้ว — ต้องเลือกเครื่องพิมพ์ใหม่ในหน้า \"จัดการเครื่องพิมพ์\" บนเว็บ",
                                    "Renamed. Choose the printer again on the web's \"Printer settings\" page"
                                )
                            )
                        }
                        // Dismissed only after a successful save; render then shows the new or
                        // changed row.
                        dismiss()
                        render()
                    }
                }
                show()
            }
    }

    /** Asks for the Bluetooth permission, lists bonded devices, then `onPicked`. */
    private fun pickBluetooth(onPicked: (PairedDevice) -> Unit) {
        // The runtime permission is requested only on Android 12 and later, where
        // BLUETOOTH_CONNECT exists. On older versions the listing is attempted directly.
        if (!BluetoothSender.hasPermission(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The retry re-enters this method, so the permission is checked again before listing.
            afterBluetoothPermission = { pickBluetooth(onPicked) }
            askBluetooth.launch(Manifest.permission.BLUETOOTH_CONNECT)
            return
        }
        // Any failure listing bonded devices is shown with its message and a shortcut to the
        // system Bluetooth settings.
        val devices = try {
            BluetoothSender.pairedDevices(this)
        } catch (e: Exception) {
            AlertDialog.Builder(this)
                .setTitle(tr("ใช้ Bluetooth ไม่ได้", "Can't use Bluetooth"))
                .setMessage(e.message)
                .setPositiveButton(tr("เปิดการตั้งค่า Bluetooth", "Open Bluetooth settings")) { _, _ -> openBluetoothSettings() }
                .setNegativeButton(tr("ปิด", "Close"), null)
                .show()
            return
        }
        if (devices.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(tr("ยังไม่มีเครื่องที่จับคู่", "No paired devices"))
                .setMessage(tr(
                    "เปิดเครื่องพิมพ์ แล้วจับคู่ในการตั้งค่า Bluetooth ของ Android ก่อน " +
                    "(รหัสมักเป็น 0000 หรือ 1234) จากนั้นกลับมาเลือกที่นี่",
                    "Turn on the printer and pair it in Android's Bluetooth settings first " +
                    "(PIN is usually 0000 or 1234), then come back and choose it here"
                ))
                .setPositiveButton(tr("เปิดการตั้งค่า Bluetooth", "Open Bluetooth settings")) { _, _ -> openBluetoothSettings() }
                .setNegativeButton(tr("ปิด", "Close"), null)
                .show()
            return
        }
        // builtIn is tested before looksLikePrinter, so a built-in device gets only the built-in
        // label. Labels keep device order, so index i from the list maps straight back to
        // devices[i].
        val labels = devices.map {
            when {
                it.builtIn -> tr("เครื่องพิมพ์ในตัว", "Built-in printer") + " · ${it.name}\n${it.address}"
                it.looksLikePrinter -> tr("เครื่องพิมพ์", "Printer") + " · ${it.name}\n${it.address}"
                else -> "${it.name}\n${it.address}"
            }
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(tr("เลือกเครื่องพิมพ์ Bluetooth", "Choose a Bluetooth printer"))
            .setItems(labels) { _, i -> onPicked(devices[i]) }
            .setNeutralButton(tr("จับคู่เครื่องใหม่", "Pair new device")) { _, _ -> openBluetoothSettings() }
            .setNegativeButton(tr("ยกเลิก", "Cancel"), null)
            .show()
    }

    /**
     * Devices without a Bluetooth settings screen simply do nothing when the button is tapped.
     */
    private fun openBluetoothSettings() {
        try {
            startActivity(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS))
        } catch (_: ActivityNotFoundException) {
            // No Bluetooth settings screen on this device.
        }
    }

    /**
     * Adds a label above a single-line input, prefilled with value, and returns the input so the
     * caller can read it and set errors.
     */
    private fun field(parent: LinearLayout, label: String, value: String, type: Int): EditText {
        parent.addView(TextView(this).apply { text = label; setPadding(0, dp(8), 0, 0) })
        val edit = EditText(this).apply {
            setText(value); inputType = type; isSingleLine = true
        }
        parent.addView(edit)
        return edit
    }

    private fun confirmDelete(p: NetworkPrinter) {
        AlertDialog.Builder(this)
            .setMessage(tr("ลบเครื่องพิมพ์ \"${p.name}\"?", "Delete printer \"${p.name}\"?"))
            .setPositiveButton(tr("ลบ", "Delete")) { _, _ ->
                PrinterStore.save(this, PrinterStore.all(this).filter { it.name != p.name })
                render()
            }
            .setNegativeButton(tr("ยกเลิก", "Cancel"), null)
            .show()
    }

    /**
     * Runs in lifecycleScope, so the job is cancelled when the activity is destroyed. Any
     * exception becomes an alert instead of a crash.
     */
    private fun testPrint(p: NetworkPrinter) {
        lifecycleScope.launch {
            try {
                // The test page prints the printer's name, p.where and paper width, plus a
                // bordered box for judging whether the page fits the paper's left and right edges.
                val html = """
                    <html><head><style>
                      body { margin: 0; padding: 8px 6px; font-family: sans-serif; font-size: 14px; color: #000; }
                      h1 { font-size: 20px; text-align: center; margin: 0 0 6px; }
                      .row { display: flex; justify-content: space-between; }
                      .box { border: 2px solid #000; padding: 6px; margin-top: 8px; text-align: center; }
                    </style></head><body>
                      <h1>ทดสอบเครื่องพิมพ์</h1>
                      <div style="text-align:center">${p.name} · ${p.where}</div>
                      <div class="row"><span>กาแฟเย็น ปั่น น้ำผึ้ง</span><span>฿55.00</span></div>
                      <div class="row"><span>ข้าวผัดกุ้ง ไข่ดาว</span><span>฿1,250.50</span></div>
                      <div class="box">ภาษาไทย: ก่ ก้ ก๊ ก๋ กิ่ กี้ กึ๊ กื๋ ฤๅษี ฦๅ</div>
                      <div class="box">กระดาษ ${p.paperMm} มม. — เส้นกรอบนี้ต้องเห็นครบทั้งซ้ายและขวา</div>
                    </body></html>
                """.trimIndent()
                // A fresh PrintService is built per test, using the application context, the
                // shared renderer and a SystemPrinter tied to this activity and root. The page is
                // printed under the printer's name as a receipt.
                PrintService(applicationContext, renderer, SystemPrinter(this@PrinterSettingsActivity, root))
                    .printHtml(p.name, "receipt", html)
                toast(tr("ส่งใบทดสอบไปที่ ${p.name} แล้ว", "Test page sent to ${p.name}"))
            } catch (e: Exception) {
                // Exceptions without a message fall back to toString so the alert is never blank.
                alert(tr("พิมพ์ไม่สำเร็จ", "Print failed"), e.message ?: e.toString())
            }
        }
    }

    private fun testDrawer(p: NetworkPrinter) {
        lifecycleScope.launch {
            try {
                // Sends EscPos.drawerPulse(2) through PrinterSender to this one printer. The
                // success toast only confirms sending, not that the drawer opened.
                PrinterSender.send(applicationContext, p, EscPos.drawerPulse(2))
                toast(tr(
                    "ส่งคำสั่งเปิดลิ้นชักแล้ว (ถ้าไม่เปิด ลิ้นชักอาจต่อขา 5 หรือไม่ได้ต่อกับเครื่องพิมพ์นี้)",
                    "Drawer command sent (if it doesn't open, the drawer may use pin 5 or isn't connected to this printer)"
                ))
            } catch (e: Exception) {
                alert(tr("เปิดลิ้นชักไม่สำเร็จ", "Couldn't open the drawer"), e.message ?: e.toString())
            }
        }
    }

    /**
     * Single OK button; returns the shown dialog.
     */
    fun alert(title: String, message: String) =
        AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(tr("ตกลง", "OK"), null).show()

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    /**
     * Converts dp to pixels with rounding: at density 2.625, 20 dp → 52.5 → 53 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).roundToInt()

    /**
     * 1001 and 1002 stay clear of the paper ids 80 and 58, which are the stored widths.
     */
    private companion object {
        const val ID_LAN = 1001
        const val ID_BT = 1002
    }
}
