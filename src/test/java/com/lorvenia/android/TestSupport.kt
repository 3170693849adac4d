package com.lorvenia.android

import android.content.Context
import org.robolectric.RuntimeEnvironment

/** The app as Robolectric made it from the manifest. */
fun app(): Context = RuntimeEnvironment.getApplication()

/** Points the app's server calls (station, partner, update) at [url], a server on this machine. */
fun useServer(url: String) {
    app().getSharedPreferences("debug_server", Context.MODE_PRIVATE).edit()
        .putString("base_url", url).commit()
}

/** The main screen's WebView: the first one in its view tree. */
fun android.app.Activity.findWebView(): android.webkit.WebView {
    fun find(v: android.view.View): android.webkit.WebView? = when (v) {
        is android.webkit.WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    return find(window.decorView)!!
}
