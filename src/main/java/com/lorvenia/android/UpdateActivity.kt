/*
 * Runs the in-app update flow on one screen. It takes an allowed installer URL from the launching
 * intent or asks the server for a newer version, downloads the package, and hands it to the system
 * installer. checkServer, showReady, start, install and showError all rewrite the same status text
 * and reuse one action button by swapping its label and click handler. When installs aren't
 * permitted, start opens the system permission page and sets a flag that onResume reads to carry
 * on. The downloaded file is kept, so a retry installs it again without downloading.
 */
package com.lorvenia.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A boring progress page: checking -> downloading -> installing.
 */
class UpdateActivity : AppCompatActivity() {

    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var action: Button

    /**
     * The running download; start checks it so repeated taps can't begin a second download.
     */
    private var job: Job? = null
    private var update: AppUpdate? = null
    /**
     * Set only after a download succeeds; start reuses it while the file still exists on disk.
     */
    private var apk: File? = null
    /**
     * True only between opening the unknown-apps settings page and the next onResume; cleared
     * again if that page can't be opened.
     */
    private var waitingForPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLang.syncFromWeb(this)
        title = tr("อัปเดตแอป Lorvenia", "Update the Lorvenia app")

        val pad = dp(16)
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        page.addView(TextView(this).apply {
            text = tr("เวอร์ชันที่ใช้อยู่: ", "Current version: ") + AppUpdater.currentVersion
            textSize = 16f
        })

        status = TextView(this).apply { textSize = 16f; setPadding(0, dp(12), 0, dp(12)) }
        page.addView(status)

        // The horizontal style allows a determinate bar, and max 100 matches the percentage the
        // download callback reports.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
        }
        page.addView(progress, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        action = Button(this).apply {
            visibility = View.GONE
            // This first handler is replaced whenever checkServer, showReady or showError rewires
            // the button.
            setOnClickListener { start() }
        }
        page.addView(action, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(12) })

        page.addView(TextView(this).apply {
            text = tr(
                "ติดตั้งทับเวอร์ชันเดิม: เครื่องพิมพ์ที่ตั้งไว้ สถานีพิมพ์ และการเข้าสู่ระบบยังอยู่ครบ\n\n" +
                    "ครั้งแรก Android จะให้อนุญาต \"ติดตั้งแอปที่ไม่รู้จัก\" ให้ Lorvenia — " +
                    "เปิดสวิตช์แล้วกดย้อนกลับ แอปจะทำต่อให้เอง",
                "Installs over the current version: your printers, print station and sign-in " +
                    "stay as they are.\n\n" +
                    "The first time, Android asks you to allow \"Install unknown apps\" for Lorvenia. " +
                    "Turn the switch on and go back; the app continues by itself."
            )
            textSize = 13f
            setPadding(0, dp(20), 0, 0)
        })

        setScreenContent(ScrollView(this).apply { addView(page) }, showBack = true)

        // A URL that AppUpdater.allowedUrl rejects is dropped, so the screen falls back to the
        // server check as if no extra were given.
        val preset = intent.getStringExtra(EXTRA_URL)?.takeIf(AppUpdater::allowedUrl)
        if (preset != null) {
            // An allowed URL in the intent skips the server check; the version is known only if cached.
            val cached = AppUpdater.known(this)
            // The version is shown only when the cached entry points at the same URL; for a
            // different URL it stays "", and showReady then shows the generic web-installer label.
            update = AppUpdate(
                version = if (cached?.url == preset) cached.version.orEmpty() else "",
                url = preset,
            )
            showReady()
            // Started once resumed, so the first onResume isn't taken for a return from the
            // permission page.
            lifecycleScope.launch { withResumed { start() } }
        } else {
            checkServer()
        }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    override fun onResume() {
        super.onResume()
        // Back from Settings: continue if the permission was granted.
        if (waitingForPermission) {
            waitingForPermission = false
            // The permission is checked again instead of assumed. Calling start while still denied
            // would reopen the settings page in a loop, so an error with a retry button is shown
            // instead.
            if (AppUpdater.canInstall(this)) start()
            else showError(tr(
                "ยังไม่ได้อนุญาต \"ติดตั้งแอปที่ไม่รู้จัก\" ให้ Lorvenia — กดปุ่มด้านล่างเพื่อลองอีกครั้ง",
                "\"Install unknown apps\" isn't allowed for Lorvenia yet. Tap the button below to try again",
            ))
        }
    }

    private fun checkServer() {
        status.text = tr("กำลังตรวจสอบเวอร์ชันใหม่…", "Checking for updates…")
        action.visibility = View.GONE
        // Runs in lifecycleScope, so it stops with the activity. A null result means no newer
        // version, and any thrown exception lands in the retry branch.
        lifecycleScope.launch {
            try {
                update = AppUpdater.check(this@UpdateActivity)
                if (update == null) {
                    status.text = tr("เป็นเวอร์ชันล่าสุดแล้ว", "You have the latest version")
                    action.text = tr("ตรวจสอบอีกครั้ง", "Check again")
                    action.setOnClickListener { checkServer() }
                    action.visibility = View.VISIBLE
                } else {
                    showReady()
                }
            } catch (e: Exception) {
                status.text = tr(
                    "ตรวจสอบไม่สำเร็จ — ต่ออินเทอร์เน็ตแล้วลองใหม่",
                    "Check failed. Connect to the internet and try again",
                )
                action.text = tr("ลองใหม่", "Try again")
                action.setOnClickListener { checkServer() }
                action.visibility = View.VISIBLE
            }
        }
    }

    private fun showReady() {
        // Does nothing until an update is known.
        val u = update ?: return
        status.text = if (u.version.isNotEmpty()) {
            tr("มีเวอร์ชันใหม่: ", "New version: ") + u.version
        } else {
            tr("ไฟล์ติดตั้ง Lorvenia จากหน้าเว็บ", "Lorvenia installer from the web page")
        }
        action.text = tr("ดาวน์โหลดและติดตั้ง", "Download and install")
        action.setOnClickListener { start() }
        action.visibility = View.VISIBLE
    }

    private fun start() {
        val u = update ?: return
        // Returns early while a download is still running.
        if (job?.isActive == true) return

        if (!AppUpdater.canInstall(this)) {
            waitingForPermission = true
            try {
                startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
                )
            } catch (e: ActivityNotFoundException) {
                waitingForPermission = false
                showError(tr(
                    "เปิดหน้าอนุญาตไม่ได้ — ไปที่ ตั้งค่า → แอป → Lorvenia → ติดตั้งแอปที่ไม่รู้จัก แล้วเปิดสวิตช์",
                    "Can't open the permission page. Go to Settings → Apps → Lorvenia → " +
                        "Install unknown apps and turn it on",
                ))
            }
            // The flow pauses here; onResume calls start again once the user returns from
            // Settings.
            return
        }

        // After the installer window is closed, a retry reinstalls the saved file. If the file has
        // been deleted, the code falls through to a fresh download.
        val existing = apk?.takeIf(File::exists)
        if (existing != null) {
            install(existing)
            return
        }

        // The button stays disabled during the download and is re-enabled on both success and
        // failure.
        action.isEnabled = false
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = true
        status.text = tr("กำลังดาวน์โหลด…", "Downloading…")

        job = lifecycleScope.launch {
            try {
                val file = AppUpdater.download(this@UpdateActivity, u.url) { pct ->
                    progress.isIndeterminate = false
                    progress.progress = pct
                    status.text = tr("กำลังดาวน์โหลด…", "Downloading…") + " $pct%"
                }
                apk = file
                progress.visibility = View.GONE
                status.text = tr(
                    "ดาวน์โหลดเสร็จ — กด \"ติดตั้ง\" ในหน้าต่างของ Android",
                    "Downloaded. Tap \"Install\" in Android's window",
                )
                action.text = tr("ติดตั้ง", "Install")
                action.isEnabled = true
                // The UI already reads "Install", so tapping the button later runs start, which
                // finds the saved apk and opens the installer again.
                install(file)
            } catch (e: Exception) {
                progress.visibility = View.GONE
                action.isEnabled = true
                showError(
                    tr("ดาวน์โหลดไม่สำเร็จ: ", "Download failed: ")
                        + (e.message ?: tr("ไม่ทราบสาเหตุ", "unknown reason")),
                )
            }
        }
    }

    private fun install(file: File) {
        try {
            // AppUpdater builds the intent. If no activity can handle it, an error with a retry
            // button is shown.
            startActivity(AppUpdater.installIntent(this, file))
        } catch (e: ActivityNotFoundException) {
            showError(tr("เปิดหน้าติดตั้งไม่ได้", "Can't open the installer"))
        }
    }

    private fun showError(message: String) {
        status.text = message
        action.text = tr("ลองอีกครั้ง", "Try again")
        // Every error retries through start, so permission, the running-job guard and reuse of the
        // saved file are checked again.
        action.setOnClickListener { start() }
        action.visibility = View.VISIBLE
    }

    /**
     * Converts dp to pixels with the screen density and rounds to the nearest pixel; at density
     * 2.625, dp(16) gives 42.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()

    companion object {
        // Intent extra key holding a preset installer URL, read in onCreate.
        const val EXTRA_URL = "com.lorvenia.android.UPDATE_URL"
    }
}
