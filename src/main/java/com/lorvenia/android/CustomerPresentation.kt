/*
 * Shows a page on a second display as a Presentation window that keeps the screen on. The window
 * stacks a WebView at the bottom, a welcome placeholder above it, and a test pattern on top,
 * because FrameLayout draws later children over earlier ones. load() chooses between the page and
 * the placeholder, and holds its argument in pendingUrl until onCreate has built the views;
 * onCreate then replays it. showTest() raises the pattern, and a Runnable on the main looper hides
 * it again. The created flag gates every view access, and onStop clears it while destroying the
 * WebView.
 */
package com.lorvenia.android

import android.app.Presentation
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

/** การแสดงผลบนจอที่ 2 — จอไม่ดับ.
 *  url เป็น null = แสดงแผ่น "ยินดีต้อนรับ" แทนเพจ. **/
internal class CustomerPresentation(outer: Context, display: Display) : Presentation(outer, display) {
    private lateinit var web: WebView
    private lateinit var placeholder: TextView
    private lateinit var test: TextView

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Checks created because the delayed run may fire after onStop has destroyed the views.
     */
    private val hideTest = Runnable { if (created) test.visibility = View.GONE }

    /** ยังไม่รู้ URL ตอนสร้าง onCreate — เก็บไว้รอ ไม่งั้น load() ถูกเรียกก่อน web โดนสร้างแล้วหายเงียบ. **/
    private var pendingUrl: String? = null
    /**
     * Holds the last URL given to the WebView, or null for the placeholder. It starts null, so a
     * first load(null) changes nothing, which matches the placeholder being visible from creation.
     */
    private var currentUrl: String? = null
    private var created = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = FrameLayout(context).apply { setBackgroundColor(Color.WHITE) }

        web = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.textZoom = 100
            // Appends the app version and a customer-screen marker to the default agent string, so
            // every request from this screen carries them.
            settings.userAgentString = settings.userAgentString + " LorveniaAndroid/${BuildConfig.VERSION_NAME} LorveniaCustomerScreen"
            // Returns true, so the WebView skips the load, for any URL not starting with
            // APP_ORIGIN plus a slash. APP_ORIGIN itself with no trailing slash also counts as
            // outside.
            webViewClient = object : WebViewClient() {
                /** ลิงก์ที่ออกนอกเว็บแอปจะไม่ถูกเปิดในจอนี้. **/
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    !request.url.toString().startsWith("${BuildConfig.APP_ORIGIN}/")
            }
        }
        root.addView(web, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Visible when created, so the welcome text shows until a non-null URL arrives.
        placeholder = TextView(context).apply {
            text = "Lorvenia\n\nยินดีต้อนรับ"
            textSize = 40f
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(UiColor.BRAND)
            setBackgroundColor(Color.WHITE)
        }
        root.addView(placeholder, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        /** แพทเทิร์นทดสอบ: ค้าง 15 วิแล้วหาย. **/
        val disp = display
        // Below the working message, adds the display name and its physical pixel size in the form
        // name · width×height.
        test = TextView(context).apply {
            text = tr("จอลูกค้า Lorvenia\nใช้งานได้", "Lorvenia customer display\nworking") +
                "\n\n" + disp.name + " · " +
                disp.mode.physicalWidth + "×" + disp.mode.physicalHeight
            textSize = 44f
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE)
            setBackgroundColor(UiColor.GREEN)
            visibility = View.GONE
        }
        root.addView(test, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        setContentView(root)
        // Set only after every lateinit view exists. The pending URL is taken and cleared before
        // load(), so load() takes its normal path instead of storing the URL again.
        created = true
        val url = pendingUrl
        pendingUrl = null
        if (url != null) load(url)
    }

    fun load(url: String?) {
        if (!created) { pendingUrl = url; return }
        // Repeated calls with the same URL, such as every refresh after a display change, do not
        // reload the page.
        if (url == currentUrl) return
        currentUrl = url
        if (url == null) {
            placeholder.visibility = View.VISIBLE
            // about:blank empties the hidden WebView, so the old page does not keep running behind
            // the placeholder.
            web.loadUrl("about:blank")
        } else {
            placeholder.visibility = View.GONE
            web.loadUrl(url)
        }
    }

    fun showTest() {
        if (!created) return
        test.visibility = View.VISIBLE
        // Removing the callback first restarts the 15-second timer, so a second call lengthens the
        // display of the pattern instead of queuing a second hide.
        handler.removeCallbacks(hideTest)
        handler.postDelayed(hideTest, 15_000)
    }

    override fun onStop() {
        handler.removeCallbacks(hideTest)
        /** ทำลาย WebView เมื่อหยุดแสดงผล. **/
        if (created) {
            created = false
            // After this, created is false, so load() stores URLs in pendingUrl again and
            // showTest() does nothing.
            web.destroy()
        }
        super.onStop()
    }
}
