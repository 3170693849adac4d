/*
 * Robolectric tests for the About screen cover three areas: the update badge, the manual and
 * support-chat buttons that hand URLs to MainActivity, and the language rules tied to the ui_lang
 * web cookie. The mock server answers every request from the `version` field, so a test changes
 * the server's answer by assigning that field and then pausing and resuming the activity. reset
 * puts shared process state back after each test, because it would otherwise leak into the next
 * one.
 */
package com.lorvenia.android

import android.webkit.CookieManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    private var version: String? = "0.11.0"
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // A null version makes the server return HTTP 500, which the badge shows as "can't
            // check".
            override fun dispatch(r: RecordedRequest) = version?.let {
                MockResponse().setBody("""{"data":{"version":"$it","url":"${BuildConfig.APP_ORIGIN}/x.apk"}}""")
            } ?: MockResponse().setResponseCode(500)
        }
    }

    /** Robolectric's activities get a display (About shows its size) only with real activity contexts. */
    @Before fun activityContexts() { System.setProperty("robolectric.createActivityContexts", "true") }
    @After fun reset() {
        System.clearProperty("robolectric.createActivityContexts")
        server.shutdown()
        AppLang.set(app(), "th")
        // WebSession keeps the noted store id in a private static field, so it is cleared by
        // reflection; otherwise the store noted in one test would change the support-chat URL in
        // the next.
        WebSession::class.java.getDeclaredField("storeId").apply { isAccessible = true }.set(null, null)
    }


    @Test fun badgeTellsNewVersionLatestOrCantCheck() {
        // The trailing slash is trimmed so that paths appended to this base get exactly one slash.
        useServer(server.url("/").toString().trimEnd('/'))
        val c = Robolectric.buildActivity(AboutActivity::class.java).setup()
        val root = c.get().window.decorView
        until { root.shows("มีเวอร์ชันใหม่ 0.11.0") }
        root.tap("อัปเดตเป็นเวอร์ชัน 0.11.0")
        assertEquals(UpdateActivity::class.java.name, shadowOf(c.get()).nextStartedActivity.component!!.className)
        version = "0.10.0"
        // The badge checks again on resume, so this pause and resume picks up the new server
        // answer of 0.10.0, which counts as up to date.
        c.pause().resume()
        until { root.shows("เป็นเวอร์ชันล่าสุดแล้ว") }
        version = null
        c.pause().resume()
        until { root.shows("ตรวจสอบไม่ได้ — ไม่มีอินเทอร์เน็ต") }
    }

    @Test fun manualAndSupportChatOpenInTheMainScreen() {
        // Points update checks at a local port with no mock server, so no check can succeed and
        // the test does not depend on the badge.
        useServer("http://127.0.0.1:9")
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.window.decorView.tap("คู่มือการใช้งาน")
        // The manual button does not open a page itself: About finishes, and the started intent is
        // replayed into MainActivity, which loads the printer manual.
        assertTrue(about.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(about).nextStartedActivity).setup().get()
        assertEquals("${BuildConfig.APP_ORIGIN}/doc/devices/printers", shadowOf(main.findWebView()).lastLoadedUrl)
        // The store id is taken from the noted POS URL and keeps its percent-encoding, so "s%201"
        // appears unchanged in the support-chat URL below.
        WebSession.noteUrl("${BuildConfig.APP_ORIGIN}/store/s%201/pos")
        val chat = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        chat.window.decorView.tap("แชทสนับสนุน")
        assertEquals("${BuildConfig.APP_ORIGIN}/store/s%201/support-chat",
            shadowOf(chat).nextStartedActivity.getStringExtra(MainActivity.EXTRA_URL))
    }

    @Test fun screensFollowTheWebLanguageAndKeepIt() {
        useServer("http://127.0.0.1:9")
        // An unrelated cookie is set first so the language has to be found among several cookies;
        // the upper-case "EN" still selects the English manual path.
        CookieManager.getInstance().setCookie(BuildConfig.APP_ORIGIN, "a=1")
        CookieManager.getInstance().setCookie(BuildConfig.APP_ORIGIN, "ui_lang=EN")
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.window.decorView.tap("User manual")
        assertEquals("${BuildConfig.APP_ORIGIN}/doc/en/devices/printers",
            shadowOf(about).nextStartedActivity.getStringExtra(MainActivity.EXTRA_URL))
        // init reads the language back from storage, which shows that the language taken from the
        // web cookie was saved.
        AppLang.init(app())
        assertEquals("en", AppLang.current)
    }

    @Test fun languageRules() {
        assertEquals("en", AppLang.normalize(" En "))
        assertEquals("th", AppLang.normalize("TH"))
        // Only "en" and "th" are accepted after trimming and lower-casing; null, empty, other
        // codes and full language names all give null.
        for (bad in listOf(null, "", "fr", "english")) assertNull(AppLang.normalize(bad))
        AppLang.set(app(), "en")
        CookieManager.getInstance().setCookie(BuildConfig.APP_ORIGIN, "ui_lang=fr")
        // The unsupported "fr" cookie is ignored, just as set ignores "xx" below, so the current
        // language stays "en".
        AppLang.syncFromWeb(app())
        AppLang.set(app(), "xx")
        assertEquals("en", AppLang.current)
        AppLang.set(app(), " TH ")
        assertEquals("th", AppLang.current)
        // set also writes the normalised value back to the web cookie, so the site and the app
        // agree.
        assertTrue(CookieManager.getInstance().getCookie(BuildConfig.APP_ORIGIN).contains("ui_lang=th"))
    }
}
