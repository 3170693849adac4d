/*
 * Rule tests for the printing helpers. They cover which URLs count as a POS page, how paper size
 * is read from page CSS, which document kinds are A4, and the exact ESC/POS bytes built from
 * bitmaps and drawer numbers. Expected bytes are compared as lowercase hex strings made by
 * PrintRig.hex.
 */
package com.lorvenia.android

import android.graphics.Bitmap
import android.graphics.Color
import com.lorvenia.android.PrintRig.hex
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintRulesTest {
    @Test
    fun posUrlKeepsOnlyStorePosPagesOnTheAppOrigin() {
        val o = BuildConfig.APP_ORIGIN
        // Only the app origin followed by /store/<non-empty id>/pos is kept, with a trailing slash
        // kept and the query and fragment dropped. Deeper paths, an empty store id, a host that
        // merely starts with the origin, and other origins all give null.
        for ((url, pos) in listOf(
            "$o/store/s-1/pos" to "$o/store/s-1/pos",
            "$o/store/s-1/pos/?table=3#bill" to "$o/store/s-1/pos/",
            "$o/store/s-1/pos/items" to null,
            "$o/store//pos" to null,
            "$o/pos" to null,
            "$o.evil.com/store/s-1/pos" to null,
            "http://app.vendor.example/store/s-1/pos" to null,
        )) assertEquals(url, pos, LastPosPage.posUrl(url))
    }

    @Test
    fun paperSizeAndA4KindsComeFromThePage() {
        // The size comes from any @page rule, case-insensitively, even one after an @page rule
        // without a size. It needs two positive mm numbers, so auto, named sizes, zero and
        // malformed numbers give null.
        for ((css, paper) in listOf(
            "<style>@page { size: 80mm 200mm }</style>" to (80.0 to 200.0),
            "@PAGE{margin:0;SIZE:58mm 100.5mm}" to (58.0 to 100.5),
            "@page :first { margin: 0 } p {} @page { size: 72mm 90mm }" to (72.0 to 90.0),
            "p { size: 80mm 200mm }" to null,
            "@page { size: 80mm auto }" to null,
            "@page { size: A4 }" to null,
            "@page { size: 0mm 90mm }" to null,
            "@page { size: 1.2.3mm 90mm }" to null,
        )) assertEquals(css, paper, PrintService.paperFromCss(css))
        assertEquals(listOf(true, true, false, false, false),
            listOf("tax_invoice", "report_a4", "receipt", "", null).map { PrintService.isA4Kind(it) })
    }

    @Test
    fun escPosRasterAndDrawerBytes() {
        // The 128 grey pixel counts as dark, while the 200 grey and the transparent pixel count as
        // white. So row 0 is 80 40 (x 0 is bit 7 of byte 0, x 9 is bit 6 of byte 1) and row 1 is
        // 00 00.
        val b = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.WHITE)
        b.setPixel(0, 0, Color.BLACK)
        b.setPixel(9, 0, Color.rgb(128, 128, 128))
        b.setPixel(8, 1, Color.rgb(200, 200, 200))
        b.setPixel(1, 1, Color.TRANSPARENT)
        // GS v 0, 2 bytes a row (leftmost pixel = bit 7), 2 rows
        assertEquals("1d7630000200020080400000", hex(EscPos.raster(b)))
        // bands of at most 255 rows
        val tall = hex(EscPos.raster(Bitmap.createBitmap(1, 256, Bitmap.Config.ARGB_8888)))
        // The 256 rows split into bands of 255 and 1. Skipping the first 8-byte header and its 255
        // row bytes leaves the second band's header and its single byte.
        assertEquals("1d76300001000100" + "00", tall.substring(8 * 2 + 255 * 2))
        // blank rows below the last dark row are cut to 16 (row 99 → 116 rows), no cut command
        val long = Bitmap.createBitmap(8, 300, Bitmap.Config.ARGB_8888).apply { setPixel(3, 99, Color.BLACK) }
        assertEquals("1b401d76300001007400" + "00".repeat(99) + "10" + "00".repeat(16) + "1b6404",
            hex(EscPos.imageJob(long, 8, cut = false, trimBottom = true)))
        // Drawers 2 and 0 give identical bytes; 5 differs only in the third byte.
        assertEquals(listOf("1b700019fa", "1b700119fa", "1b700019fa"), listOf(2, 5, 0).map { hex(EscPos.drawerPulse(it)) })
    }
}
