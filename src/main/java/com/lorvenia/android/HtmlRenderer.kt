package com.lorvenia.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlin.math.ceil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Renders HTML to a [Bitmap] with an offscreen WebView. One WebView per job, attached to the
 * view group from [containerProvider] and destroyed after. Jobs render one at a time
 * ([oneAtATime]).
 */
class HtmlRenderer(
    /** Where to attach the offscreen WebView. */
    private val containerProvider: () -> ViewGroup,
) {

    private val oneAtATime = Mutex()

    constructor(container: ViewGroup) : this({ container })

    /**
     * Render [html] to a bitmap laid out at [cssWidth] CSS px, within 20s, one job at a time.
     * [cssHeight] (CSS px) pins the capture height; `null` = measure the content's laid-out height.
     */
    suspend fun render(html: String, cssWidth: Int, cssHeight: Int?): Bitmap =
        oneAtATime.withLock {
            // The mutex is taken outside the timeout, so time spent queued behind another job does
            // not count against the 20 s. A page whose onPageFinished or script callbacks never
            // fire ends here with a TimeoutCancellationException, and the finally block still
            // removes the WebView.
            withTimeout(20_000L) { renderOne(html, cssWidth, cssHeight) }
        }

    private suspend fun renderOne(html: String, cssWidth: Int, cssHeight: Int?): Bitmap {
        val container = containerProvider()
        val density = container.resources.displayMetrics.density

        // Device pixels are rounded up. For example, 384 CSS px at density 2.75 gives 1056.
        val w = ceil(cssWidth * density).toInt()

        val web = WebView(container.context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = false
            // No user text scaling and no wide viewport override, so the layout is deterministic.
            settings.textZoom = 100
            settings.useWideViewPort = false
            settings.loadWithOverviewMode = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            setBackgroundColor(Color.WHITE)
        }
        // This temporary 1400 CSS px height is the viewport the content is measured against before
        // the final height is set.
        container.addView(web, 0, FrameLayout.LayoutParams(w, ceil(1400 * density).toInt()))

        try {
            val loaded = CompletableDeferred<Unit>()
            web.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    loaded.complete(Unit)
                }
            }
            web.loadDataWithBaseURL("https://app.example/", prepare(html), "text/html", "utf-8", null)
            loaded.await()

            waitForFonts(web)

            // Explicit height pins the capture; otherwise measure the content.
            val cssH = cssHeight
                ?: evaluate(web, CONTENT_HEIGHT_JS).trim('"').toDoubleOrNull()?.toInt()
                ?: 400
            // Clamped to 1..16 000 CSS px so a zero or runaway measurement cannot yield an empty
            // or huge bitmap. For example, cssH 500 at density 2.0 gives h = 1000.
            val h = ceil(cssH.coerceIn(1, 16_000) * density).toInt()
            web.layoutParams = FrameLayout.LayoutParams(w, h)
            web.requestLayout()
            awaitLayout(web, h)

            // Wait for the engine to paint the fully-laid-out page before capturing.
            awaitPainted(web)

            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Fills with white first, so transparent page areas come out white rather than clear.
            canvas.drawColor(Color.WHITE)
            web.draw(canvas)
            return bitmap
        } finally {
            container.removeView(web)
            web.destroy()
        }
    }

    private suspend fun evaluate(web: WebView, script: String): String {
        val r = CompletableDeferred<String>()
        web.evaluateJavascript(script) { result -> r.complete(result ?: "") }
        return r.await()
    }

    /** Bounded (~3s) wait for `document.fonts` to finish loading before capture. */
    private suspend fun waitForFonts(web: WebView) {
        repeat(30) {
            val status = evaluate(web, "document.fonts ? document.fonts.status : 'loaded'")
            // The status arrives JSON-quoted, so contains() is used rather than equality.
            // "loading" never matches.
            if (status.contains("loaded")) return
            delay(100)
        }
    }

    /** Bounded (~1s) wait for the view to finish measuring at the new layout height. */
    private suspend fun awaitLayout(web: View, heightPx: Int) {
        repeat(50) {
            // After 50 tries this returns anyway, and capture goes ahead at whatever size the view
            // has.
            if (web.height == heightPx && !web.isLayoutRequested) return
            delay(20)
        }
    }

    /**
     * Resume once the engine has painted the page (via [WebViewFeature.VISUAL_STATE_CALLBACK]),
     * followed by a short settle. Without that feature, wait a fixed 500 ms instead.
     */
    private suspend fun awaitPainted(web: WebView) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.VISUAL_STATE_CALLBACK)) {
            delay(500)
            return
        }
        val painted = CompletableDeferred<Unit>()
        WebViewCompat.postVisualStateCallback(web, 1L) { painted.complete(Unit) }
        painted.await()
        delay(50) // let the paint commit + flush before the software draw
    }

    companion object {
        // Content bottom = the lowest bottom among visible elements and the body's contents range,
        // plus window.scrollY and the body's own padding-bottom and margin-bottom.
        const val CONTENT_HEIGHT_JS =
            "(() => {\n" +
            "            const b = document.body; if (!b) return 0;\n" +
            "            let bottom = 0;\n" +
            "            for (const el of b.querySelectorAll('*')) {\n" +
            "              const r = el.getBoundingClientRect();\n" +
            "              if (r.width > 0 && r.height > 0 && r.bottom > bottom) bottom = r.bottom;\n" +
            "            }\n" +
            "            const range = document.createRange(); range.selectNodeContents(b);\n" +
            "            bottom = Math.max(bottom, range.getBoundingClientRect().bottom);\n" +
            "            const cs = getComputedStyle(b);\n" +
            "            return Math.ceil(bottom + window.scrollY + (parseFloat(cs.paddingBottom) || 0) + (parseFloat(cs.marginBottom) || 0));\n" +
            "          })()"

        /**
         * Insert a UTF-8 charset declaration and a WebKit scrollbar hide right after the opening
         * <head ...> tag if present, else prepend them to the document.
         */
        fun prepare(html: String): String {
            val injection = "<meta charset=\"utf-8\">" +
                "<style>::-webkit-scrollbar{display:none}</style>"
            val m = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)
            // m.range.last + 1 is the index just past the tag's closing '>'.
            return if (m != null) html.substring(0, m.range.last + 1) + injection + html.substring(m.range.last + 1)
            else injection + html
        }

        /** Millimetres to CSS pixels at the fixed 96 px/inch CSS reference. */
        fun mmToCssPx(mm: Double): Int = Math.round(mm / 25.4 * 96).toInt()
    }
}
