package com.lorvenia.android

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Stands in for the page engine Robolectric's WebView lacks: a loaded page finishes, the
 * renderer's font and height scripts and the POS token script get answers, and a visual-state
 * callback fires. What a real engine would draw is not drawn.
 */
@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {
    @RealObject private lateinit var real: WebView

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        main.post { webViewClient?.onPageFinished(real, baseUrl) }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val answer = when {
            script.contains("document.fonts") -> "\"loaded\""
            script == HtmlRenderer.CONTENT_HEIGHT_JS -> "$contentHeight"
            script.contains("pos_token") -> posToken?.let { "\"$it\"" } ?: "null"
            else -> "null"
        }
        if (callback != null) main.post { callback.onReceiveValue(answer) }
    }

    @Implementation
    fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        main.post { callback.onComplete(requestId) }
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())
        /** What the page's storage holds as `pos_token`. */
        var posToken: String? = null
        /** The laid-out page height the height script reports, in CSS px. */
        var contentHeight = 120
    }
}

/** Reports the web-message listener, which the WebView host would, and keeps each listener given. */
@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean =
            feature == WebViewFeature.WEB_MESSAGE_LISTENER || feature == WebViewFeature.VISUAL_STATE_CALLBACK
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        val listeners = HashMap<WebView, WebViewCompat.WebMessageListener>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(web: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            listeners[web] = listener
        }

        @JvmStatic
        @Implementation
        fun postVisualStateCallback(web: WebView, requestId: Long, callback: WebViewCompat.VisualStateCallback) {
            web.postVisualStateCallback(requestId, object : WebView.VisualStateCallback() {
                override fun onComplete(id: Long) = callback.onComplete(id)
            })
        }
    }
}
