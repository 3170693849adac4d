package com.lorvenia.android

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper
import org.robolectric.RuntimeEnvironment

/** The app as Robolectric made it from the manifest. */
fun app(): Context = RuntimeEnvironment.getApplication()

/** Points the app's server calls (station, partner, update) at [url], a server on this machine. */
fun useServer(url: String) {
    app().getSharedPreferences("debug_server", Context.MODE_PRIVATE).edit()
        .putString("base_url", url).commit()
}

/** [this] view and every view under it. */
fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** The main screen's WebView: the first one in its view tree. */
fun Activity.findWebView(): WebView = window.decorView.all().filterIsInstance<WebView>().first()

/** Whether a shown text view reads [s]. */
fun View.shows(s: String) = all().any { it is TextView && it.text == s && it.isShown }

/** Taps the clickable view that holds the text [s]. */
fun View.tap(s: String) {
    var v: View = all().first { it is TextView && it.text == s }
    while (!v.isClickable) v = v.parent as View
    v.performClick()
}

/** Idles the main looper until [c] holds, while IO threads work. */
fun until(c: () -> Boolean) {
    repeat(1000) { if (c()) return; ShadowLooper.idleMainLooper(); Thread.sleep(5) }
    fail("timed out")
}
