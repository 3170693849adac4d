/*
 * Builds the customer display settings page in code and keeps its status line and screen report in
 * step with the settings and the attached displays. The enable switch and the style radio group
 * save to CustomerScreenSettings and then call refresh. refresh has the CustomerScreen refresh
 * itself, reads its JSON status and sets the status text, colour and icon, then rewrites the
 * report. onStart starts the screen, listens for display changes on the main thread and refreshes;
 * onStop undoes both in reverse order. The report lists each display from DisplayManager, marks
 * the one CustomerScreenRules.pick chose, and adds the settings and the last problem.
 */
package com.lorvenia.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewCompat

/**
 * The "Customer display" settings page: turns the second-screen customer display on or off,
 * picks its style, shows a test page and builds a plain-text report of the device's screens.
 */
class CustomerScreenActivity : AppCompatActivity(), DisplayManager.DisplayListener {

    /**
     * Passed to registerDisplayListener, so display callbacks run on the main thread, where
     * refresh may touch the views.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * All four are assigned in onCreate and all are read by refresh, so refresh must not run
     * before onCreate has assigned device near its end.
     */
    private lateinit var screen: CustomerScreen
    private lateinit var status: TextView
    private lateinit var statusIcon: TextView
    private lateinit var device: TextView

    /**
     * Builds the whole view tree in order: hero, enable card, style card, test card and
     * diagnostics card, each added under the page column.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Apply the language chosen on the web to this screen.
        AppLang.syncFromWeb(this)

        // Created here but only started in onStart and stopped in onStop, so it runs only while
        // the page is visible.
        screen = CustomerScreen(this)
        val ui = Ui(this)
        val page = ui.column()

        page.addView(ui.hero(
            glyph = Bi.PERSON_WORKSPACE,
            title = tr("จอลูกค้า", "Customer display"),
            subtitle = tr(
                "เครื่อง POS แบบ 2 จอ: แสดงตะกร้า ยอดเงิน เงินทอน และ QR พร้อมเพย์\nบนจอฝั่งลูกค้าให้เอง",
                "Dual-screen POS devices: shows the cart, total, change and PromptPay QR\non the customer-facing screen automatically"
            )
        ))

        // ── enable ───────────────────────────────────────────────────────────
        val enableCard = ui.card(page, topDp = 16)
        // Only the first part of what switchRow returns is added to the card. The initial checked
        // state comes from the saved setting.
        enableCard.addView(ui.switchRow(
            title = tr("เปิดใช้งานจอลูกค้า", "Use customer display"),
            subtitle = tr("แสดงบนจอที่ 2 ของเครื่องนี้", "Show on this device's second screen"),
            checked = CustomerScreenSettings.enabled(this)
        ) { isChecked ->
            CustomerScreenSettings.setEnabled(this, isChecked)
            // Saves first, so the refresh that follows reports the new setting.
            refresh()
        }.first)

        enableCard.addView(ui.divider())
        val resultRow = LinearLayout(this)
        resultRow.orientation = LinearLayout.HORIZONTAL
        resultRow.setPadding(0, ui.dp(6), 0, ui.dp(2))
        statusIcon = ui.icon(Bi.CHECK_CIRCLE_FILL, 17f, UiColor.GREEN)
        resultRow.addView(statusIcon, LinearLayout.LayoutParams(ui.dp(28), ViewGroup.LayoutParams.WRAP_CONTENT))
        status = ui.text("", 14f, bold = true)
        resultRow.addView(status, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        enableCard.addView(resultRow)

        enableCard.addView(ui.note(
            tr(
                "แค่เปิดหน้าขาย (POS) ในแอปหนึ่งครั้ง แอปจะจำรหัสจอลูกค้าของเครื่องนี้ไว้ ไม่ต้องกรอกรหัสที่จอลูกค้า",
                "Just open the POS page in the app once. The app remembers this device's customer display code, so no code is needed on the customer screen"
            )
        ), ui.matchWrap(6))

        // ── style ────────────────────────────────────────────────────────────
        ui.section(page, tr("รูปแบบการแสดงผล", "Display style"))
        val styleCard = ui.card(page, paddingDp = 8, topDp = 8)
        val hdChoice = RadioGroup(this).apply {
            addView(RadioButton(this@CustomerScreenActivity).apply {
                id = ID_STANDARD
                text = tr("แบบมาตรฐาน", "Standard")
                textSize = 15f
                setPadding(ui.dp(8), ui.dp(10), 0, ui.dp(10))
            })
            addView(RadioButton(this@CustomerScreenActivity).apply {
                id = ID_HD
                text = tr("แบบ HD พร้อมโฆษณา (ตั้งสื่อได้ที่หน้าสื่อจอลูกค้าบนเว็บ)",
                    "HD with ads (set the media on the web's customer display media page)")
                textSize = 15f
                setPadding(ui.dp(8), ui.dp(10), 0, ui.dp(10))
            })
            // Called before the listener is set, so restoring the saved style neither writes it
            // back nor calls refresh before device is assigned.
            check(if (CustomerScreenSettings.hd(this@CustomerScreenActivity)) ID_HD else ID_STANDARD)
            setOnCheckedChangeListener { _, checkedId ->
                CustomerScreenSettings.setHd(this@CustomerScreenActivity, checkedId == ID_HD)
                refresh()
            }
        }
        styleCard.addView(hdChoice)

        // ── test ─────────────────────────────────────────────────────────────
        ui.section(page, tr("ตรวจจอ", "Check the screen"))
        val testCard = ui.card(page, paddingDp = 8, topDp = 8)
        testCard.addView(ui.row(
            glyph = Bi.PLAY_FILL,
            title = tr("แสดงหน้าทดสอบบนจอลูกค้า", "Show a test page on the customer display"),
            subtitle = tr("แสดง 15 วินาที", "Shows for 15 seconds"),
            iconColor = UiColor.BRAND,
            iconBg = UiColor.BRAND_SOFT,
            onClick = {
                if (!screen.showTestPattern()) {
                    // Shown only when showTestPattern returns false: the recorded problem if there
                    // is one, else a generic not-showing message.
                    toast(CustomerScreen.lastProblem
                        ?: tr("จอลูกค้าไม่ได้แสดงอยู่", "The customer display isn't showing"))
                }
            }
        ).first)

        testCard.addView(ui.divider())
        testCard.addView(ui.row(
            glyph = Bi.CLIPBOARD,
            title = tr("คัดลอกผลตรวจ", "Copy the report"),
            subtitle = tr("วางในแชตส่งให้ทีม Lorvenia", "Paste it in a chat to the Lorvenia team"),
            onClick = {
                val clipboard = getSystemService(ClipboardManager::class.java)
                clipboard.setPrimaryClip(
                    ClipData.newPlainText(tr("Lorvenia จอลูกค้า", "Lorvenia customer display"), reportText())
                )
                toast(tr("คัดลอกแล้ว — วางในแชตส่งให้ทีม Lorvenia ได้เลย",
                    "Copied. Paste it in a chat to the Lorvenia team"))
            }
        ).first)

        testCard.addView(ui.divider())
        testCard.addView(ui.row(
            glyph = Bi.SHARE,
            title = tr("แชร์ผลตรวจ", "Share the report"),
            subtitle = tr("LINE / อีเมล", "LINE / email"),
            onClick = {
                val share = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT,
                        "${tr("Lorvenia จอลูกค้า", "Lorvenia customer display")} ${Build.MANUFACTURER} ${Build.MODEL}")
                    .putExtra(Intent.EXTRA_TEXT, reportText())
                startActivity(Intent.createChooser(share,
                    tr("ส่งผลตรวจจอลูกค้า", "Send the customer display report")))
            }
        ).first)

        // ── diagnostics ──────────────────────────────────────────────────────
        ui.section(page, tr("ผลตรวจจอของเครื่องนี้", "Screen report for this device"))
        val diagCard = ui.card(page, topDp = 8)
        device = ui.text("", 12.5f)
        device.setTextIsSelectable(true)
        device.typeface = Typeface.MONOSPACE
        diagCard.addView(device)

        // The scroll view wraps the page column so long pages scroll; SettingsTab.CUSTOMER is
        // passed along with it.
        setScreenContent(ScrollView(this).apply {
            setBackgroundColor(UiColor.PAGE)
            addView(page, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, SettingsTab.CUSTOMER)
    }

    /**
     * Up navigation just finishes this activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onStart() {
        super.onStart()
        screen.start()
        // Registered after the screen starts, so a display change refreshes a running screen.
        // Unregistered in onStop first, so no callback arrives after the screen stops.
        getSystemService(DisplayManager::class.java).registerDisplayListener(this, handler)
        refresh()
    }

    override fun onStop() {
        getSystemService(DisplayManager::class.java).unregisterDisplayListener(this)
        screen.stop()
        super.onStop()
    }

    /**
     * Refreshes the screen, then reads its status. Text is chosen in order: not available, then
     * not enabled, then shown with no saved code (welcome sign), then shown, else couldn't open.
     * Example: available, enabled, shown and code null gives the link-it message in green with a
     * check icon. Available but not enabled gives the off message in grey with a stop icon.
     */
    private fun refresh() {
        screen.refresh()
        val statusJson = screen.status()
        // optBoolean yields false for a missing key, so an empty status reads as no second screen
        // found.
        val available = statusJson.optBoolean("available")
        val shown = statusJson.optBoolean("shown")
        val enabled = statusJson.optBoolean("enabled")

        status.text = when {
            !available -> tr("ไม่พบจอที่สอง", "No second screen found")
            !enabled -> tr("ปิดจอลูกค้าไว้", "Customer display is off")
            shown && CustomerScreenSettings.code(this) == null -> tr(
                "พบจอที่สอง แสดงป้ายต้อนรับอยู่ — เปิดหน้าขาย (POS) ในแอปหนึ่งครั้งเพื่อจับคู่",
                "Second screen found, showing the welcome sign. Open the POS page in the app once to link it")
            // The display name comes from the status's display field, or an empty string if that
            // field is absent.
            shown -> tr("แสดงจอลูกค้าอยู่บน \"${statusJson.optString("display")}\"",
                "Showing on \"${statusJson.optString("display")}\"")
            else -> tr("พบจอที่สอง แต่เปิดไม่ได้", "Second screen found but it couldn't be opened")
        }
        // Switched off on purpose is grey; anything else that isn't showing is red.
        val switchedOff = available && !enabled
        // The colour tests shown first, so a shown screen is green whatever the text branch says.
        val color = when {
            shown -> UiColor.GREEN
            switchedOff -> UiColor.MUTED
            else -> UiColor.RED
        }
        status.setTextColor(color)
        statusIcon.text = when {
            shown -> Bi.CHECK_CIRCLE_FILL
            switchedOff -> Bi.STOP_FILL
            else -> Bi.X_CIRCLE_FILL
        }
        statusIcon.setTextColor(color)

        // The report is rebuilt on every refresh, so a display being added or removed shows up
        // here at once.
        device.text = reportText()
    }

    /**
     * A plain-text report of the device's screens and the customer display settings, shown on
     * this page and copied or shared by the report buttons.
     */
    private fun reportText(): String {
        val displayManager = getSystemService(DisplayManager::class.java)
        // A set of presentation-category ids lets each display in the full list be flagged by a
        // membership test.
        val presentationIds = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .map { it.displayId }.toSet()
        val all = displayManager.displays.map { CustomerScreen.info(it, it.displayId in presentationIds) }
        // Compared with each entry's id below to mark the display pick selected.
        val chosen = CustomerScreenRules.pick(all)
        val status = screen.status()

        // A null package or any exception both end as null, printed as "-" in the report.
        val webView = try {
            WebViewCompat.getCurrentWebViewPackage(this)
                ?.let { "${it.packageName} ${it.versionName}" }
        } catch (e: Exception) {
            null
        }

        // Each line ends with a newline; trimEnd removes the last one so the copied text has no
        // trailing blank line.
        return buildString {
            appendLine("Lorvenia Android ${BuildConfig.VERSION_NAME} · ${tr("ตรวจจอลูกค้า", "customer display check")}")
            appendLine("${tr("เครื่อง", "Device")}: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE} / ${Build.PRODUCT})")
            appendLine("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("WebView: ${webView ?: "-"}")
            appendLine(tr("จอทั้งหมด ${all.size} จอ:", "${all.size} screen(s):"))
            for (display in all) {
                // Two-space indent sets the per-display lines apart from the heading line above.
                appendLine("  " + CustomerScreenRules.describe(display, display.id == chosen))
            }
            val enabledText = if (status.optBoolean("enabled")) tr("เปิด", "on") else tr("ปิด", "off")
            val styleText = if (status.optBoolean("hd")) "HD" else tr("มาตรฐาน", "standard")
            // Only whether a code is saved goes into the report, never the code itself.
            val codeText = if (CustomerScreenSettings.code(this@CustomerScreenActivity) != null)
                tr("มีแล้ว", "set") else tr("ยังไม่มี", "not yet")
            appendLine("${tr("ตั้งค่า", "Settings")}: $enabledText · $styleText · ${tr("รหัส", "code")} $codeText")
            appendLine("${tr("ผล", "Result")}: ${if (status.optBoolean("shown")) tr("แสดงอยู่", "showing") else tr("ไม่ได้แสดง", "not showing")}")
            // The line is added only when a problem has been recorded.
            CustomerScreen.lastProblem?.let { appendLine("${tr("ปัญหาล่าสุด", "Last problem")}: $it") }
        }.trimEnd()
    }

    // `DisplayManager.DisplayListener` implementation.
    override fun onDisplayAdded(displayId: Int) = refresh()
    /**
     * All three callbacks ignore displayId and refresh the whole page.
     */
    override fun onDisplayRemoved(displayId: Int) = refresh()
    override fun onDisplayChanged(displayId: Int) = refresh()

    /**
     * Uses the long duration, since these messages are full sentences.
     */
    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * Fixed ids for the two radio buttons. They are used with check and compared in the change
     * listener, so they must stay distinct.
     */
    private companion object {
        const val ID_STANDARD = 1
        const val ID_HD = 2
    }
}
