/*
 * Robolectric tests of the printer settings screen. An add dialog validates and saves LAN and
 * Bluetooth printers to PrinterStore. Tapping a printer opens a menu whose rows are, as these
 * tests use them, test page, drawer, edit and delete. Tabs hand off to other settings screens.
 * Dialogs are reached through ShadowDialog's latest dialog, and the main looper is idled after
 * every click so that results are visible before assertions.
 */
package com.lorvenia.android

import android.bluetooth.BluetoothAdapter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import com.lorvenia.android.PrintRig.hex
import com.lorvenia.android.PrintRig.idle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowPageWebView::class, ShadowWebViewFeature::class, ShadowWebViewCompat::class],
    instrumentedPackages = ["androidx.webkit"],
)
class PrinterSettingsActivityTest {
    /**
     * Lazy so that a test can save printers before the activity is first built and reads them.
     */
    private val screen by lazy { Robolectric.buildActivity(PrinterSettingsActivity::class.java).setup().get() }

    @After
    fun reset() = ShadowWebViewCompat.listeners.clear()

    /** Taps the clickable view holding the text [label]. */
    private fun tap(label: String, root: View = screen.window.decorView) {
        // Matches the exact text, then climbs to the first clickable ancestor, since labels sit
        // inside clickable rows.
        var v: View = root.all().first { it is TextView && it.text.toString() == label }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.views() = window!!.decorView.all()
    private fun AlertDialog.edits() = views().filterIsInstance<EditText>()
    private fun AlertDialog.save() { getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    /**
     * Clicks row i of the dialog's list: 0 test page, 1 drawer, 2 edit, 3 delete in the printer
     * menu.
     */
    private fun AlertDialog.item(i: Int) { listView.performItemClick(null, i, 0); idle() }
    private fun saved() = PrinterStore.all(app())

    @Test
    fun addsEditsRenamesAndDeletesLanPrinters() {
        PrinterStore.save(app(), listOf(NetworkPrinter("Kitchen", "127.0.0.2")))
        tap("เพิ่มเครื่องพิมพ์")
        val add = dialog()
        val (name, host, port) = add.edits()
        // An invalid save must leave the dialog showing and put the message on that field.
        fun error(field: EditText, expected: String) { add.save(); assertTrue(add.isShowing); assertEquals(expected, field.error.toString()) }
        error(name, "กรุณาตั้งชื่อ")
        name.setText("Kitchen")
        error(name, "ชื่อนี้ใช้แล้ว")
        // The system printer's name is refused like a name already in use.
        name.setText(PrinterStore.SYSTEM_PRINTER)
        error(name, "ชื่อนี้ใช้แล้ว")
        // The padding is trimmed, so the printer is saved as Front.
        name.setText(" Front ")
        error(host, "กรุณากรอก IP")
        // A space inside the host is refused.
        host.setText("127.0.0 .1")
        error(host, "กรุณากรอก IP")
        host.setText("127.0.0.1")
        // 65536 is one past the largest port; an empty port is refused as well.
        port.setText("65536")
        error(port, "พอร์ตไม่ถูกต้อง")
        port.setText("")
        error(port, "พอร์ตไม่ถูกต้อง")
        port.setText("9101")
        // Checks the radio button whose id is 58, which is saved as paperMm 58.
        add.views().filterIsInstance<RadioGroup>().last().check(58)
        add.save()
        assertFalse(add.isShowing)
        val front = NetworkPrinter("Front", "127.0.0.1", 9101, 58)
        // The new printer is appended after the existing one.
        assertEquals(listOf(NetworkPrinter("Kitchen", "127.0.0.2"), front), saved())

        tap("Front")
        dialog().item(2)
        dialog().edits()[1].setText("127.0.0.3")
        dialog().save()
        assertEquals(front.copy(host = "127.0.0.3"), saved()[1])
        tap("Front")
        dialog().item(2)
        dialog().edits()[0].setText("Bar")
        dialog().save()
        // Renaming keeps the printer's position in the list and shows a toast.
        assertEquals(listOf("Kitchen", "Bar"), saved().map { it.name })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("เปลี่ยนชื่อแล้ว"))

        tap("Bar")
        dialog().item(3)
        // Delete asks for confirmation, and its positive button removes the printer.
        dialog().save()
        tap("Kitchen")
        dialog().item(3)
        dialog().save()
        assertEquals(emptyList<NetworkPrinter>(), saved())
    }

    @Test
    fun addsBluetoothPrinters() {
        val inner = PrintRig.bonded("00:11:22:33:44:01", "InnerPrinter")
        val cafe = PrintRig.bonded("00:11:22:33:44:02", "Cafe BT")
        // The set order does not matter, because the picker always lists the built-in printer
        // first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(cafe, inner))
        for (device in listOf(cafe, inner)) {
            tap("เพิ่มเครื่องพิมพ์")
            val add = dialog()
            add.views().first { it is TextView && it.text == "Bluetooth" }.performClick()
            if (device == cafe) add.edits()[0].setText("Cafe")
            add.save()
            // Saving before a device is picked keeps the dialog open and shows a toast asking for
            // a pick.
            assertTrue(add.isShowing)
            if (device == cafe) assertEquals("กด \"เลือกเครื่อง Bluetooth\" ก่อน", ShadowToast.getTextOfLatestToast())
            add.views().first { it is Button && it.text == "เลือกเครื่อง Bluetooth" }.performClick()
            idle()
            // the built-in printer heads the list
            dialog().item(if (device == inner) 0 else 1)
            add.save()
            assertFalse(add.isShowing)
        }
        // Cafe keeps its typed name with 80 mm and the cutter, while the unnamed built-in device
        // gets a fixed Thai name.
        assertEquals(listOf(
            NetworkPrinter("Cafe", "", 9100, 80, true, "bluetooth", cafe.address, "Cafe BT"),
            // Robolectric's Build.MODEL starts with neither T nor D: 58 mm, no cutter
            NetworkPrinter("เครื่องพิมพ์ในตัว", "", 9100, 58, false, "bluetooth", inner.address, "InnerPrinter"),
        ), saved())
    }

    @Test
    fun testPrintAndDrawerReachThePrinter() = PrintRig.LanPrinter().use { lan ->
        PrinterStore.save(app(), listOf(lan.printer("Front")))
        tap("Front")
        dialog().item(0)
        val page = hex(lan.next())
        // Only the two ends are checked, because the raster in between depends on how the test
        // page renders.
        assertTrue(page.startsWith("1b401d7630004800") && page.endsWith("1b64041d564200"))
        tap("Front")
        dialog().item(1)
        // These are the same bytes EscPos.drawerPulse gives for 0 or 2.
        assertEquals("1b700019fa", hex(lan.next()))
        // The confirmation toast can lag behind the bytes, so the looper is idled until it
        // appears.
        PrintRig.await { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("ส่งคำสั่งเปิดลิ้นชักแล้ว") } }
        // use returns the lambda's last value, and Unit keeps the test's return type Unit as JUnit
        // requires.
        Unit
    }

    @Test
    fun tabsOpenTheOtherSettingsScreens() {
        // Masks out the home-as-up bit to check that up navigation is on.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, screen.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        assertEquals("เครื่องพิมพ์", screen.title)
        tap("จอลูกค้า")
        // The tab starts the other screen and finishes this one rather than stacking it.
        assertEquals(CustomerScreenActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
