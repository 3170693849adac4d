/*
 * Robolectric tests for MainActivity and its WebView. They cover start-up, the offline fallback,
 * load-error pages, permission prompts, incoming intents, link handling, downloads, pop-up
 * windows, back navigation and the language reload. Each test starts the activity with update
 * checks pointed at a dead local port. The tests then drive the WebViewClient, WebChromeClient and
 * download listener directly through the WebView's shadow. The bridge listener map is cleared
 * afterwards, because each activity adds its WebView to it.
 */
package com.lorvenia.android

import android.Manifest
import android.app.Application
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.ImageButton
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowPageWebView::class, ShadowWebViewFeature::class, ShadowWebViewCompat::class],
    instrumentedPackages = ["androidx.webkit"],
)
class MainActivityTest {
    private val origin = BuildConfig.APP_ORIGIN

    @After
    fun reset() = ShadowWebViewCompat.listeners.clear()

    private fun start(): MainActivity {
        // The update server points at a local port with nothing listening, so no update check can
        // change what these tests see.
        useServer("http://127.0.0.1:9")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun startsAndLoadsTheHomeUrl() {
        // English is saved before the app's onCreate runs again, so the notification channels are
        // created with English names.
        app().getSharedPreferences("app_lang", 0).edit().putString("lang", "en").commit()
        (app() as LorveniaApp).onCreate() // the app starting again, now with English saved
        val channels = app().getSystemService(NotificationManager::class.java)
        assertEquals("Print station", channels.getNotificationChannel("station").name)
        assertEquals("App updates", channels.getNotificationChannel("app_update").name)
        // A cached update to 99.0 makes the update dot (the only GradientDrawable view) visible as
        // soon as the screen starts.
        app().getSharedPreferences("app_update", 0).edit().putString("version", "99.0").putString("url", "$origin/a.apk").commit()
        val activity = start()
        assertEquals(BuildConfig.APP_URL, shadowOf(activity.findWebView()).lastLoadedUrl)
        val views = activity.window.decorView.all()
        assertEquals(View.VISIBLE, views.single { it.background is GradientDrawable }.visibility)
        // The only ImageButton on the main screen opens the printer settings.
        views.single { it is ImageButton }.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(PrinterSettingsActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun offlineStartOpensTheRememberedPosPage() {
        // Every visited page is noted as it loads; a stray % in the store id must not break that.
        val web = start().findWebView()
        // a stray % in the store id is no escape: the page is noted, no crash
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "$origin/store/50%/pos", false)
        // The query and fragment are dropped, so an offline start reopens the bare POS page of the
        // last store.
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "$origin/store/7/pos?tab=2#top", false)
        // Robolectric's network has no validated internet: offline
        assertEquals("$origin/store/7/pos", shadowOf(start().findWebView()).lastLoadedUrl)
        val cm = app().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // With validated internet the app loads its home URL instead of the remembered page.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertEquals(BuildConfig.APP_URL, shadowOf(start().findWebView()).lastLoadedUrl)
    }

    /**
     * A dynamic WebResourceRequest: getUrl returns the given URL, and every other method returns
     * mainFrame, which is what isForMainFrame reads.
     */
    private fun request(url: String, mainFrame: Boolean) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebResourceRequest::class.java),
    ) { _, m, _ -> if (m.name == "getUrl") Uri.parse(url) else mainFrame } as WebResourceRequest

    @Test
    fun failedMainFrameLoadShowsTheNoInternetPage() {
        val web = start().findWebView()
        val client = shadowOf(web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        }
        // Errors from subresources are ignored; only a failed main-frame load replaces the page.
        client.onReceivedError(web, request("$origin/app.js", false), error)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        client.onReceivedError(web, request("$origin/store/7/pos", true), error)
        val page = shadowOf(web).lastLoadDataWithBaseURL.data
        // The offline page's retry goes back to the URL that failed to load.
        assertTrue(page.contains("ไม่มีการเชื่อมต่ออินเทอร์เน็ต") && page.contains("location.replace('$origin/store/7/pos')"))
        client.onReceivedError(web, request("https://evil.example/x", true), error)
        // A failed load outside the app origin retries with the app's home URL instead.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("location.replace('${BuildConfig.APP_URL}')"))
    }

    /**
     * Records what the WebChromeClient grants; deny is recorded as an empty list, so "denied" and
     * "never answered" (null) can be told apart.
     */
    class Ask(private val from: String, private vararg val wants: String) : PermissionRequest() {
        var granted: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(*wants)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { granted = emptyList() }
    }

    @Test
    fun cameraAndLocationOnlyForTheAppOrigin() {
        shadowOf(app() as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION)
        val chrome = shadowOf(start().findWebView()).webChromeClient
        // The camera is granted only to the app origin and only as video; audio is never granted,
        // so an audio-only request gets nothing.
        for ((ask, granted) in listOf(
            Ask("$origin/", RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE) to listOf(RESOURCE_VIDEO_CAPTURE),
            Ask("https://evil.example/", RESOURCE_VIDEO_CAPTURE) to emptyList(),
            Ask("$origin/", RESOURCE_AUDIO_CAPTURE) to emptyList(),
        )) {
            chrome.onPermissionRequest(ask)
            assertEquals(granted, ask.granted)
        }
        val allowed = mutableListOf<Boolean>()
        for (o in listOf("$origin/", "$origin.evil.com", "http://app.vendor.example")) {
            chrome.onGeolocationPermissionsShowPrompt(o) { _, allow, _ -> allowed += allow }
        }
        // Location is allowed only for the exact app origin; a host that starts with the origin's
        // text and a different origin are both refused.
        assertEquals(listOf(true, false, false), allowed)
    }

    @Test
    fun intentsLinksDownloadsPopupsBackAndLanguage() {
        useServer("http://127.0.0.1:9")
        val pos = "$origin/store/7/pos"
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra(MainActivity.EXTRA_URL, pos)).setup()
        val activity = screen.get()
        val web = activity.findWebView()
        val page = shadowOf(web)
        val started = shadowOf(activity)
        assertEquals(pos, page.lastLoadedUrl)
        // A new intent with a URL from another origin is ignored, and the current page stays.
        screen.newIntent(Intent().putExtra(MainActivity.EXTRA_URL, "https://evil.example/"))
        assertEquals(pos, page.lastLoadedUrl)
        screen.newIntent(Intent().putExtra(MainActivity.EXTRA_URL, "$origin/more"))
        assertEquals("$origin/more", page.lastLoadedUrl)

        // tel: links are handed to another app, while https links to other hosts are not
        // intercepted.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(web, request("tel:021234567", true)))
        assertEquals("tel:021234567", started.nextStartedActivity.dataString)
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(web, request("https://maps.example/", true)))

        val download = page.downloadListener
        // Downloads from other hosts are refused with a toast, an APK from the app origin opens
        // the update screen, and any other app-origin file goes to DownloadManager.
        download.onDownloadStart("http://files.example/a.pdf", "ua", "", "application/pdf", 1)
        assertEquals("ดาวน์โหลดไฟล์ชนิดนี้ในแอปไม่ได้", ShadowToast.getTextOfLatestToast())
        download.onDownloadStart("$origin/lorvenia.apk", "ua", "", "application/vnd.android.package-archive", 1)
        assertEquals("$origin/lorvenia.apk", started.nextStartedActivity.getStringExtra("com.lorvenia.android.UPDATE_URL"))
        download.onDownloadStart("$origin/r.pdf", "ua", "attachment; filename=r.pdf", "application/pdf", 1)
        assertEquals(1, shadowOf(app().getSystemService(DownloadManager::class.java)).requestCount)

        val transport = web.WebViewTransport()
        // A page pop-up opens in a dialog with its own WebView, which also gets the bridge
        // listener; its close button dismisses the dialog.
        page.webChromeClient.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup.isShowing && ShadowWebViewCompat.listeners.containsKey(transport.webView))
        popup.window!!.decorView.all().single { it is ImageButton }.performClick()
        assertFalse(popup.isShowing)

        screen.pause()
        // A language change made while the screen is paused causes exactly one reload on resume.
        AppLang.set(app(), "en")
        screen.resume()
        assertEquals(1, page.reloadInvocations)
        page.setCanGoBack(true)
        // Back goes back in the WebView while it has history; with no history it finishes the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        page.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
