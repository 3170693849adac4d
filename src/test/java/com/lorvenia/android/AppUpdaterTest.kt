/*
 * Tests the update flow from end to end. It covers the periodic check on the main screen with its
 * dot and notification, and the update screen's download, progress and installer hand-off. It also
 * covers the install-permission detour, APK downloads started by the web page, and the version and
 * URL rules. The mock server builds the latest-version JSON from `version` and `apkUrl` and serves
 * the APK bytes with status `apkCode`, so each test steers the server by changing these fields.
 */
package com.lorvenia.android

import android.app.NotificationManager
import android.content.Intent
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    /**
     * 300,000 bytes with a repeating pattern; the test later compares this length with the size
     * the FileProvider reports for the downloaded file.
     */
    private val apk = ByteArray(300_000) { it.toByte() }
    private var version = "0.11.0"
    /**
     * A null URL means the default APK path on this server; the empty string assigned in
     * versionAndUrlRules checks that an empty URL is rejected.
     */
    private var apkUrl: String? = null
    private var apkCode = 200
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Any path other than these two gets a 404.
            override fun dispatch(r: RecordedRequest) = when (r.path) {
                "/api/public/app-versions/android/latest" -> MockResponse()
                    .setBody("""{"data":{"version":"$version","url":"${apkUrl ?: "$base/downloads/x.apk"}"}}""")
                "/downloads/x.apk" -> MockResponse().setResponseCode(apkCode).setBody(Buffer().write(apk))
                else -> MockResponse().setResponseCode(404)
            }
        }
    }
    /**
     * The trailing slash is trimmed so that "$base/downloads/x.apk" has a single slash and matches
     * the dispatcher's paths.
     */
    private val base: String = server.url("/").toString().trimEnd('/')
    private val nm get() = app().getSystemService(NotificationManager::class.java)

    /**
     * Controls what the shadow package manager reports for canRequestPackageInstalls, which
     * decides whether the update screen sends the user to settings first.
     */
    private fun allowInstalls(on: Boolean) = shadowOf(app().packageManager).setCanRequestPackageInstalls(on)

    /** Both outlive a test: the install permission and FileProvider's roots (under the last test's cacheDir). */
    @Before @After fun reset() {
        // Runs both before and after each test, so no test starts with installs allowed or with
        // FileProvider roots left under an earlier test's cacheDir.
        allowInstalls(false)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
    @Before fun setUp() = useServer(base)
    @After fun tearDown() = server.shutdown()


    /**
     * The main screen checks on its own schedule; idling the main looper by 361 minutes reaches
     * the next check, and a new lastCheckedAt value shows that the check has finished.
     */
    @Test fun mainScreenShowsDotAndNotifiesOncePerVersion() {
        version = "0.10.0"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The update dot is the third child of the WebView's parent.
        val dot = (main.findWebView().parent as ViewGroup).getChildAt(2)
        fun nextCheck() {
            val last = AppUpdater.lastCheckedAt(app())
            ShadowLooper.idleMainLooper(361, TimeUnit.MINUTES)
            until { AppUpdater.lastCheckedAt(app()) != last }
        }
        // The first check runs at start-up; with 0.10.0 on the server the dot stays hidden, so
        // 0.10.0 is not treated as newer.
        until { AppUpdater.lastCheckedAt(app()) > 0 }
        assertEquals(View.GONE, dot.visibility)
        version = "0.11.0"
        nextCheck()
        assertEquals(View.VISIBLE, dot.visibility)
        assertEquals(UpdateActivity::class.java.name,
            shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent.component!!.className)
        // After the notification is dismissed, a new check of the same 0.11.0 posts nothing; only
        // a different version (0.12.0) posts again, so each version notifies once.
        nm.cancelAll()
        nextCheck()
        assertEquals(0, shadowOf(nm).size())
        version = "0.12.0"
        nextCheck()
        assertEquals(1, shadowOf(nm).size())
    }

    @Test fun updateScreenDownloadsWithProgressAndOpensInstaller() {
        allowInstalls(true)
        val a = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        val views = a.window.decorView.all()
        // The first Button is the download button; it is shown only after the screen has learned
        // which version is available.
        val button = views.filterIsInstance<Button>()[0]
        until { button.isShown }
        assertTrue(views.any { it is TextView && it.text == "มีเวอร์ชันใหม่: 0.11.0" })
        // A 404 for the APK shows the HTTP code, and the same button can start the download again.
        apkCode = 404
        button.performClick()
        until { views.any { it is TextView && it.text == "ดาวน์โหลดไม่สำเร็จ: HTTP 404" } }
        apkCode = 200
        button.performClick()
        var install: Intent? = null
        // The started activity is saved while polling, because nextStartedActivity removes it from
        // the queue.
        until { shadowOf(a).nextStartedActivity?.also { install = it } != null }
        val uri = install!!.data!!
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The installer gets a content URI from the app's FileProvider rather than a file path.
        assertEquals("content://com.lorvenia.android.files", "${uri.scheme}://${uri.authority}")
        // The file served through the content URI is exactly as long as the 300,000-byte body.
        assertEquals(apk.size.toLong(), a.contentResolver.query(uri, null, null, null, null)!!
            .use { it.moveToFirst(); it.getLong(it.getColumnIndex(OpenableColumns.SIZE)) })
        // The progress bar ends at 100 once the whole body has been read.
        assertEquals(100, views.filterIsInstance<ProgressBar>()[0].progress)
    }

    @Test fun updateScreenAsksInstallPermissionFirstAndContinuesOnReturn() {
        // Runs one check first, so that the screen can show the cached version even though the
        // intent carries only the download URL.
        runBlocking { AppUpdater.check(app()) }
        val c = Robolectric.buildActivity(UpdateActivity::class.java, Intent(app(), UpdateActivity::class.java)
            .putExtra(UpdateActivity.EXTRA_URL, "$base/downloads/x.apk")).setup()
        val a = c.get()
        val views = a.window.decorView.all()
        fun says(s: String) = views.any { it is TextView && it.text.startsWith(s) }
        // Installs are not allowed, so the screen opens the "unknown app sources" settings page
        // for this package before it downloads anything.
        val ask = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        assertEquals("package:com.lorvenia.android", ask.dataString)
        assertTrue(says("มีเวอร์ชันใหม่: 0.11.0"))
        // Coming back without the permission shows a "not allowed yet" message, and the button
        // asks again.
        c.pause().stop().restart().start().resume()
        assertTrue(says("ยังไม่ได้อนุญาต"))
        views.filterIsInstance<Button>()[0].performClick()
        assertEquals(ask.action, shadowOf(a).nextStartedActivity.action)
        allowInstalls(true)
        // Once the permission is granted, returning to the screen continues without another tap
        // and ends by starting the installer view intent.
        c.pause().stop().restart().start().resume()
        until { shadowOf(a).nextStartedActivity?.action == Intent.ACTION_VIEW }
    }

    @Test fun webApkDownloadOpensUpdateScreenOnThatFile() {
        PartnerDevice.setChoice(app(), PartnerDevice.CHOICE_OWNER)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = "${BuildConfig.APP_ORIGIN}/files/app-release.apk"
        // An APK-typed download from the app origin is not fetched by the WebView; MainActivity
        // opens the update screen on that URL instead.
        shadowOf(main.findWebView()).downloadListener.onDownloadStart(url, "UA", "", "application/vnd.android.package-archive", 9)
        val open = shadowOf(main).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, open.component!!.className)
        assertEquals(url, open.getStringExtra(UpdateActivity.EXTRA_URL))
        val update = Robolectric.buildActivity(UpdateActivity::class.java, open).setup().get()
        // A URL given by the page is labelled as the installer file from the web page, and the
        // permission request still comes first.
        assertTrue(update.window.decorView.all().any { it is TextView && it.text == "ไฟล์ติดตั้ง Lorvenia จากหน้าเว็บ" })
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(update).nextStartedActivity.action)
    }

    /**
     * Versions are compared part by part as numbers after trimming: 0.9.10 is older than 0.10.0
     * because 9 < 10. 0.10 equals 0.10.0 rather than being newer. A suffix such as "-beta" or an
     * empty string never counts as newer.
     */
    @Test fun versionAndUrlRules() = runBlocking {
        for ((a, b) in listOf("0.10.1" to "0.10.0", "0.11" to "0.10.0", " 1.0.0 " to "0.10.0", "0.10.0" to "0.9.9"))
            assertTrue("$a > $b", AppUpdater.isNewer(a, b))
        for ((a, b) in listOf("0.10.0" to "0.10.0", "0.10" to "0.10.0", "0.9.10" to "0.10.0", "0.11.0-beta" to "0.10.0", "" to "0.10.0"))
            assertFalse("$a > $b", AppUpdater.isNewer(a, b))
        assertTrue(AppUpdater.allowedUrl("${BuildConfig.APP_ORIGIN}/x.apk"))
        // A host that only starts with the origin's text, with more host name after it, is not
        // accepted.
        assertFalse(AppUpdater.allowedUrl("${BuildConfig.APP_ORIGIN}.evil.example/x.apk"))
        // An empty URL in the answer makes check return null, and nothing is cached for known.
        apkUrl = ""
        assertNull(AppUpdater.check(app()))
        assertNull(AppUpdater.known(app()))
        apkUrl = null
        assertEquals(AppUpdate("0.11.0", "$base/downloads/x.apk"), AppUpdater.check(app()))
        assertEquals(AppUpdate("0.11.0", "$base/downloads/x.apk"), AppUpdater.known(app()))
        assertTrue(AppUpdater.allowedUrl("$base/downloads/x.apk"))
        // Appending "0" to base changes the port number, so the URL no longer matches the server
        // and is refused.
        assertFalse(AppUpdater.allowedUrl("${base}0/x.apk"))
        // Once the server is down, check throws, while known still returns the version cached by
        // the earlier successful check.
        server.shutdown()
        assertThrows(Exception::class.java) { runBlocking { AppUpdater.check(app()) } }
        assertEquals("0.11.0", AppUpdater.known(app())?.version)
    }
}
