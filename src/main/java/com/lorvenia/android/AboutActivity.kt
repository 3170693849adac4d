/*
 * Builds the About screen's view tree in code once in onCreate, then refreshes its changing parts
 * on every onResume. The badge and updateButton views are created once and rewritten by showKnown
 * and check. partnerRow is an empty container that renderPartner clears and refills. The checking
 * flag allows only one update check at a time, and the coroutine's result replaces the interim
 * "checking" badge. Links and the update button leave through intents, and openInApp also finishes
 * this screen.
 */
package com.lorvenia.android

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewCompat

import kotlinx.coroutines.launch

/**
 * About screen: app branding and version, the update-check badge, device info, and a few
 * useful links.
 */
class AboutActivity : AppCompatActivity() {

    private lateinit var ui: Ui
    private lateinit var badge: LinearLayout
    private lateinit var updateButton: View
    private lateinit var partnerRow: LinearLayout
    /**
     * True from the moment check starts until its coroutine's finally block, so calls that overlap
     * (onResume plus a button tap) start only one AppUpdater.check.
     */
    private var checking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any tr(...) label below is built.
        AppLang.syncFromWeb(this)
        ui = Ui(this)
        val page = ui.column()

        // ── Branding ──
        val brand = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, ui.dp(20), 0, ui.dp(4))
        }
        val logo = ImageView(this).apply {
            setImageResource(R.mipmap.ic_launcher_foreground)
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = ui.rounded(0xFF44AA61.toInt(), 24)
            // Taking the outline from the rounded background and turning on clipToOutline crops
            // the launcher image to the 24-corner shape; the elevation shadow follows that same
            // outline.
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
            elevation = ui.dp(3).toFloat()
        }
        brand.addView(logo, LinearLayout.LayoutParams(ui.dp(92), ui.dp(92)))
        brand.addView(ui.text("Lorvenia", 26f, bold = true, center = true), ui.matchWrap(top = 12))
        brand.addView(ui.text(tr("เวอร์ชันแอป", "App version"), 13f, UiColor.MUTED, center = true),
            ui.matchWrap(top = 2))
        brand.addView(ui.text(AppUpdater.currentVersion, 22f, bold = true, center = true), ui.matchWrap(top = 2))
        // Live update status.
        badge = ui.badge()
        brand.addView(badge, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(10) })
        page.addView(brand)
        updateButton = ui.primaryButton(tr("ตรวจสอบเวอร์ชันใหม่", "Check for updates"), Bi.CLOUD_ARROW_DOWN) { onUpdateButton() }
        page.addView(updateButton, ui.matchWrap(top = 16))

        // ── Device info ──
        ui.section(page, tr("ข้อมูลอุปกรณ์", "Device info"))
        val info = ui.card(page, 8, 12)
        // Blank parts are dropped and exact duplicates collapse, so a manufacturer and model that
        // are equal print once; if both are blank the join is empty and the row shows "-".
        val model = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }.distinct().joinToString(" ")
        info.addView(ui.infoRow(Bi.PHONE, tr("รุ่นอุปกรณ์", "Model"), model.ifEmpty { "-" }))
        info.addView(ui.infoRow(Bi.CPU, tr("เวอร์ชัน Android", "Android version"),
            "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"))
        info.addView(ui.infoRow(Bi.ASPECT_RATIO, tr("ความละเอียดหน้าจอ", "Screen resolution"), screenSize()))
        // A failed lookup is treated like a missing package and shows "-".
        val webViewVersion = try {
            WebViewCompat.getCurrentWebViewPackage(this)?.versionName
        } catch (_: Exception) {
            null
        }
        info.addView(ui.infoRow(Bi.WINDOW_STACK, "WebView", webViewVersion ?: "-"))
        partnerRow = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        info.addView(partnerRow)
        // Must come after partnerRow is assigned and attached, since renderPartner only fills that
        // container.
        renderPartner()

        // ── Helpful links ──
        ui.section(page, tr("ลิงก์ที่เกี่ยวข้อง", "Links"))
        val links = ui.card(page, 8, 8)
        links.addView(ui.row(Bi.FILE_TEXT, tr("คู่มือการใช้งาน", "User manual"),
            tr("วิธีตั้งเครื่องพิมพ์และใช้แอปบน Android", "Set up printers and use the Android app")) {
            openInApp(if (AppLang.isEn) "/doc/en/devices/printers" else "/doc/devices/printers")
        }.first)
        links.addView(ui.divider())
        links.addView(ui.row(Bi.CHAT_DOTS, tr("แชทสนับสนุน", "Support chat"),
            tr("คุยกับทีม Lorvenia", "Talk to the Lorvenia team")) {
            val sid = WebSession.storeId
            // The store id is URI-encoded so characters such as "/" stay inside one path segment;
            // with no store the link falls back to the contact page.
            openInApp(if (sid != null) "/store/${Uri.encode(sid)}/support-chat" else "/doc/contact")
        }.first)

        setScreenContent(ScrollView(this).apply { setBackgroundColor(UiColor.PAGE); addView(page) }, SettingsTab.ABOUT)
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    override fun onResume() {
        super.onResume()
        // showKnown sets the button text from saved state; check then replaces the badge with
        // "Checking…" until its result arrives.
        showKnown(); check()
        refreshPartner()
    }

    /** Who set up this device; when there is none, the row opens partner setup. */
    private fun renderPartner() {
        // Cleared first because this runs from onCreate, onResume and after each refresh; without
        // it the rows would pile up.
        partnerRow.removeAllViews()
        val name = PartnerDevice.partnerName(this)
        // A device counts as unowned unless it is a partner and has a non-blank name; only that
        // case gets a clickable row that opens partner setup with partner_only.
        if (!PartnerDevice.isPartner(this) || name.isNullOrBlank()) {
            partnerRow.addView(
                ui.infoRow(
                    Bi.BRIEFCASE, tr("ผู้ผลิตเครื่อง", "Device partner"),
                    tr("ไม่มี (เจ้าของร้านติดตั้งเอง)", "None (installed by the store owner)")
                ).apply {
                    background = ui.ripple(null, 8)
                    isClickable = true
                    setOnClickListener {
                        startActivity(Intent(this@AboutActivity, PartnerSetupActivity::class.java)
                            .putExtra("partner_only", true))
                    }
                }
            )
        } else {
            // A non-blank code goes on a second line under the name ("name\ncode"); a null or
            // blank code leaves just the name.
            val displayName = PartnerDevice.partnerCode(this)
                ?.takeIf { it.isNotBlank() }
                ?.let { "$name\n$it" } ?: name
            partnerRow.addView(
                ui.infoRow(Bi.BRIEFCASE, tr("ผู้ผลิตเครื่อง", "Device partner"), displayName)
            )
        }
    }

    /** Re-fetch the partner so the name is current when reopening About. */
    private fun refreshPartner() {
        // Draws the stored partner at once, then again after the refresh; a failed refresh is
        // ignored, so the second draw shows the same stored data.
        renderPartner()
        if (!PartnerDevice.isPartner(this)) return
        // lifecycleScope cancels this work when the activity is destroyed, so renderPartner never
        // runs after that.
        lifecycleScope.launch {
            try {
                PartnerDevice.refresh(this@AboutActivity)
            } catch (_: Exception) {
            }
            renderPartner()
        }
    }

    /** Reflect the update state we already know. */
    private fun showKnown() {
        val u = AppUpdater.known(this)
        if (u != null) {
            ui.setBadge(badge, Bi.EXCLAMATION_CIRCLE_FILL, tr("มีเวอร์ชันใหม่ ${u.version}", "New version ${u.version} available"),
                UiColor.RED, UiColor.RED_SOFT)
            ui.setButton(updateButton, tr("อัปเดตเป็นเวอร์ชัน ${u.version}", "Update to version ${u.version}"))
        } else if (AppUpdater.lastCheckedAt(this) > 0L) {
            ui.setBadge(badge, Bi.CHECK_CIRCLE_FILL, tr("เป็นเวอร์ชันล่าสุดแล้ว", "You have the latest version"),
                UiColor.GREEN, UiColor.GREEN_SOFT)
            ui.setButton(updateButton, tr("ตรวจสอบเวอร์ชันใหม่", "Check for updates"))
        } else {
            ui.setBadge(badge, Bi.ARROW_REPEAT, tr("ยังไม่ได้ตรวจสอบเวอร์ชันใหม่", "Not checked for updates yet"),
                UiColor.MUTED, UiColor.ICON_SOFT)
            ui.setButton(updateButton, tr("ตรวจสอบเวอร์ชันใหม่", "Check for updates"))
        }
    }

    /** Check for an update now and refresh the badge with the result. */
    private fun check() {
        // Returns early instead of queueing, so a tap during a running check does nothing.
        if (checking) return
        checking = true
        ui.setBadge(badge, Bi.ARROW_REPEAT, tr("กำลังตรวจสอบเวอร์ชันใหม่…", "Checking for updates…"), UiColor.MUTED, UiColor.ICON_SOFT)
        lifecycleScope.launch {
            try {
                AppUpdater.check(this@AboutActivity)
                showKnown()
            } catch (_: Exception) {
                showKnown()
                if (AppUpdater.known(this@AboutActivity) == null) {
                    ui.setBadge(badge, Bi.EXCLAMATION_CIRCLE_FILL, tr("ตรวจสอบไม่ได้ — ไม่มีอินเทอร์เน็ต", "Can't check — no internet"),
                        UiColor.AMBER, UiColor.AMBER_SOFT)
                }
            } finally { checking = false }
        }
    }

    private fun onUpdateButton() {
        // The same button means two things: with a known update it opens UpdateActivity, otherwise
        // it runs a check.
        if (AppUpdater.known(this) != null) startActivity(Intent(this, UpdateActivity::class.java)) else check()
    }

    private fun screenSize(): String {
        val m = DisplayMetrics()
        @Suppress("DEPRECATION")
        val display = if (Build.VERSION.SDK_INT >= 30) display else windowManager.defaultDisplay
        display?.getRealMetrics(m)
        // Shorter side first, so the value is the same in any rotation: metrics of 2400 by 1080
        // give "1080 x 2400".
        val w = minOf(m.widthPixels, m.heightPixels)
        val h = maxOf(m.widthPixels, m.heightPixels)
        return "$w x $h"
    }

    /** Open an in-app route in the main screen and close this one. */
    private fun openInApp(path: String) {
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one; the URL
        // is APP_ORIGIN plus the route.
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_URL, BuildConfig.APP_ORIGIN + path)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }
}
