package com.lorvenia.android

import android.webkit.WebView
import java.lang.ref.WeakReference
import java.net.URLDecoder
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray

/**
 * Holds a weak reference to the POS WebView so native code can read the logged-in session's
 * access token and the current store id from the loaded page.
 *
 * Everything here degrades to null rather than throwing when the WebView isn't up, the page is
 * off-origin, or nobody is signed in.
 */
object WebSession {
  private val STORE_PATH = Regex("^/store/([^/?#]+)")

  private var webRef: WeakReference<WebView>? = null

  /** The store id for the page last noted in the POS WebView, or null if unknown. */
  var storeId: String? = null
    private set

  /** Register the live POS WebView. */
  fun attach(web: WebView) {
    webRef = WeakReference(web)
  }

  /** Drop the WebView reference, but only if it is the one currently registered. */
  fun detach(web: WebView) {
    // Identity check, so detaching an older WebView after a newer one was attached leaves the
    // newer registration in place.
    if (webRef?.get() === web) webRef = null
  }

  /** Track a page URL; a URL without a store id keeps the previous [storeId]. */
  fun noteUrl(url: String) {
    storeIdFrom(url)?.let { storeId = it }
  }

  /** Extract the store id from a web app URL of the form "{origin}/store/{id}/...", or null. */
  fun storeIdFrom(url: String, origin: String = BuildConfig.APP_ORIGIN): String? {
    // The trailing slash keeps a host that merely begins with the origin text from matching.
    if (!url.startsWith("$origin/")) return null
    val path = url.substring(origin.length)
    val m = STORE_PATH.find(path) ?: return null
    // Percent-escapes are decoded, e.g. "a%20b" gives "a b"; URLDecoder also turns "+" into a
    // space. A malformed escape such as a stray "%" gives null.
    return try {
      URLDecoder.decode(m.groupValues[1], "UTF-8")
    } catch (_: IllegalArgumentException) {
      null
    }
  }

  /**
   * The current POS access token read from the page's localStorage/sessionStorage, or null when no
   * page is loaded, the page is off-origin, or nobody is signed in.
   */
  suspend fun token(): String? {
    val web = webRef?.get() ?: return null
    // A null URL counts as off-origin.
    if (web.url?.startsWith("${BuildConfig.APP_ORIGIN}/") != true) return null
    return suspendCancellableCoroutine { cont ->
      web.evaluateJavascript(
        "localStorage.getItem('pos_token') || sessionStorage.getItem('pos_token')",
      ) { raw ->
        if (cont.isActive) cont.resume(parseJsString(raw))
      }
    }
  }

  /** evaluateJavascript returns a JSON-encoded value: `null` or a quoted string. Unwrap it. */
  fun parseJsString(raw: String?): String? {
    if (raw == null || raw == "null" || raw.isEmpty()) return null
    return try {
      // Wrap in an array so optString unwraps the quoted string for us — handles escaping cleanly.
      JSONArray("[$raw]").optString(0).takeUnless { it.isEmpty() || it == "null" }
    } catch (_: Exception) {
      null
    }
  }
}
