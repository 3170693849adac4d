/*
 * Sends HTML or a bitmap to Android's system print dialog. The WebView that printHtml creates
 * lives only until its page finishes loading. At that point the print job is queued from the
 * WebView's own print adapter, and the view is then taken back out of root. printBitmap needs no
 * view and hands the bitmap straight to PrintHelper, scaled to fit the page.
 */
package com.lorvenia.android

import android.content.Context
import android.graphics.Bitmap
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.print.PrintHelper

/**
 * Android's print dialog: the "Android (เลือกเครื่องพิมพ์ทุกครั้ง)" printer and `window.print()`.
 * HTML is laid out in a hidden WebView under [root] and handed to [PrintManager] once loaded.
 */
class SystemPrinter(private val context: Context, private val root: ViewGroup) {

    fun printHtml(html: String, title: String?, a4: Boolean) {
        // A null or blank title falls back to the app name, so a print job always has a visible
        // name.
        val jobName = title?.takeIf { it.isNotBlank() } ?: context.getString(R.string.app_name)
        val web = WebView(context).apply { visibility = View.INVISIBLE }
        // Index 0 puts the view beneath root's other children, and the 1×1 size keeps it out of
        // the visible layout.
        root.addView(web, 0, FrameLayout.LayoutParams(1, 1))
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                val attributes = PrintAttributes.Builder()
                // Without a4 no media size is set, so the dialog's own default or the user's
                // choice decides the paper.
                if (a4) attributes.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                context.getSystemService(PrintManager::class.java)
                    .print(jobName, view.createPrintDocumentAdapter(jobName), attributes.build())
                // The adapter has already been created from the view before it is removed.
                root.removeView(view)
            }
        }
        // Using APP_URL as the base lets relative links and assets in the HTML resolve against the
        // app's site.
        web.loadDataWithBaseURL(BuildConfig.APP_URL, html, "text/html", "utf-8", null)
    }

    fun printBitmap(bitmap: Bitmap) {
        PrintHelper(context).apply { scaleMode = PrintHelper.SCALE_MODE_FIT }
            .printBitmap(context.getString(R.string.app_name), bitmap)
    }
}
