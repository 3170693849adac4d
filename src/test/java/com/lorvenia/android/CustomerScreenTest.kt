/*
 * Robolectric tests for the customer display. They cover the Presentation that MainActivity shows
 * on a second screen, the CustomerScreen code API and the settings page. ShadowDisplayManager adds
 * and removes displays, and each shown screen is found as the latest dialog, which is a
 * Presentation. Helpers find a TextView by part of its text and tap it through its nearest
 * clickable parent.
 */
package com.lorvenia.android

import android.app.Activity
import android.app.Presentation
import android.content.ClipboardManager
import android.content.Intent
import android.view.Display
import android.view.View
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CustomerScreenTest {
    /**
     * lastProblem is static, so a problem recorded in one test would otherwise show in the next.
     */
    @After fun reset() { CustomerScreen.lastProblem = null }

    private fun View.text(s: String) = all().filterIsInstance<TextView>().first { s in it.text }
    /**
     * A label's TextView is often not clickable itself, so the tap climbs parents until it reaches
     * one that is.
     */
    private fun View.tap(s: String) { var v: View = text(s); while (!v.isClickable) v = v.parent as View; v.performClick() }
    private fun shown() = ShadowDialog.getLatestDialog() as Presentation
    /**
     * The Presentation's first WebView shows the customer page, and its last loaded URL shows
     * which page that is.
     */
    private fun shownUrl() = shadowOf(shown().window!!.decorView.all().filterIsInstance<WebView>()[0]).lastLoadedUrl

    @Test fun mainScreenShowsWelcomeOnPresentationDisplayWhileStarted() {
        useServer("http://127.0.0.1:9")
        // Only the second display gets FLAG_PRESENTATION, so it is chosen first; when it is
        // removed, the screen moves to the other added display.
        val other = ShadowDisplayManager.addDisplay("w800dp-h480dp")
        val tv = ShadowDisplayManager.addDisplay("w1024dp-h600dp")
        shadowOf(app().getSystemService(android.hardware.display.DisplayManager::class.java).getDisplay(tv))
            .setFlags(Display.FLAG_PRESENTATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val p = shown()
        assertEquals(tv, p.display.displayId)
        assertEquals(View.VISIBLE, p.window!!.decorView.text("ยินดีต้อนรับ").visibility)
        ShadowDisplayManager.removeDisplay(tv)
        // Display removal arrives through the main looper, which has to run before the old
        // Presentation is dismissed.
        ShadowLooper.idleMainLooper()
        assertFalse(p.isShowing)
        assertEquals(other, shown().display.displayId)
        // Stopping the main activity dismisses the customer screen.
        main.stop()
        assertFalse(shown().isShowing)
    }

    @Test fun setCodeShowsCustomerPageAndKeepsCodeOnBadInput() {
        ShadowDisplayManager.addDisplay("w1024dp-h600dp")
        val screen = CustomerScreen(Robolectric.buildActivity(Activity::class.java).setup().get())
        screen.start()
        // setCode trims and upper-cases the code, loads the customer page and hides the welcome
        // text; its result is a JSON object that reports whether a screen is shown.
        assertTrue(screen.setCode(" ab12 ").getBoolean("shown"))
        assertEquals("${BuildConfig.APP_ORIGIN}/posdp?code=AB12", shownUrl())
        assertEquals(View.GONE, shown().window!!.decorView.text("ยินดีต้อนรับ").visibility)
        // An invalid code is refused, and the stored code stays the last good one.
        screen.setCode("x-1")
        assertEquals("AB12", CustomerScreenSettings.code(app()))
        screen.stop()
    }

    @Test fun settingsPageFindsScreenAndReports() {
        val page = Robolectric.buildActivity(CustomerScreenActivity::class.java).setup().get()
        val root = page.window.decorView
        // With only the main display, the page says no second screen was found, and the test-page
        // button shows the same message as a toast.
        assertEquals("ไม่พบจอที่สอง", root.text("ไม่พบจอ").text)
        root.tap("แสดงหน้าทดสอบ")
        assertEquals("ไม่พบจอที่สอง", ShadowToast.getTextOfLatestToast())
        val id = ShadowDisplayManager.addDisplay("w1024dp-h600dp")
        // A display added while the page is open is picked up once the looper runs, and a
        // Presentation appears on it.
        ShadowLooper.idleMainLooper()
        assertEquals(id, shown().display.displayId)
        assertTrue(root.text("ป้ายต้อนรับ").isShown)
        // The report counts both the built-in display and the added one, and the chosen display's
        // line carries the "used as customer screen" label.
        val report = root.text("จอทั้งหมด 2 จอ").text.toString()
        assertTrue(report, report.contains(Regex("#$id .*ใช้เป็นจอลูกค้า")))
        root.tap("คัดลอกผลตรวจ")
        assertEquals(report, page.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        root.tap("แชร์ผลตรวจ")
        val share = shadowOf(page).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(report, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun settingsPageSwitchesOffOnHdAndTestPattern() {
        ShadowDisplayManager.addDisplay("w1024dp-h600dp")
        CustomerScreenSettings.setCode(app(), "AB12")
        val root = Robolectric.buildActivity(CustomerScreenActivity::class.java).setup().get().window.decorView
        val sw = root.all().filterIsInstance<SwitchCompat>()[0]
        // Turning the switch off dismisses the Presentation, and the test-page button then says
        // the screen is not showing.
        sw.performClick()
        assertFalse(shown().isShowing)
        assertEquals("ปิดจอลูกค้าไว้", root.text("ปิดจอ").text)
        root.tap("แสดงหน้าทดสอบ")
        assertEquals("จอลูกค้าไม่ได้แสดงอยู่", ShadowToast.getTextOfLatestToast())
        sw.performClick()
        // The second radio button selects HD, which saves the setting and reloads the customer
        // page on the posdp-hd path.
        root.all().filterIsInstance<RadioButton>()[1].performClick()
        assertTrue(CustomerScreenSettings.hd(app()))
        assertEquals("${BuildConfig.APP_ORIGIN}/posdp-hd?code=AB12", shownUrl())
        root.tap("แสดงหน้าทดสอบ")
        val pattern = shown().window!!.decorView.text("ใช้งานได้")
        assertTrue(pattern.isShown)
        // The test pattern hides itself within 15 seconds of being shown.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        assertFalse(pattern.isShown)
    }
}
