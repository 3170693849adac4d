package com.lorvenia.android

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64

/** High-level print operations: renders HTML or images to ESC/POS raster jobs and sends them to a printer. */
class PrintService(
    private val context: Context,
    private val renderer: HtmlRenderer,
    private val systemPrinter: SystemPrinter?
) {

    /**
     * Print rendered HTML. [printerName] is the name of a configured printer, or the
     * "Android (เลือกเครื่องพิมพ์ทุกครั้ง)" sentinel to route through the OS print service
     * ([kind] then tells whether the document is an A4 kind). Any other value goes
     * [HtmlRenderer] → ESC/POS bitmap → the printer from [PrinterStore], at the matching paper width.
     */
    suspend fun printHtml(
        printerName: String,
        kind: String?,
        html: String,
    ) {
        if (printerName == PrinterStore.SYSTEM_PRINTER) {
            requireSystemPrinter().printHtml(html, kind, isA4Kind(kind))
            return
        }
        val printer = requirePrinter(printerName)
        // If the CSS declared `@page { size: WWmm HHmm ... }`, use that paper width and
        // render at that height. Otherwise fall back to the printer's configured width.
        // The width is clamped to the printer's paper width.
        val paper = paperFromCss(html)
        // A declared width can only narrow the print area. For example, 58mm on an 80mm printer
        // stays 58, while 100mm becomes 80.
        val paperMm = paper?.let { minOf(it.first, printer.paperMm.toDouble()) } ?: printer.paperMm.toDouble()
        val cssHeightPx = paper?.let { HtmlRenderer.mmToCssPx(it.second) }
        val widthPx = HtmlRenderer.mmToCssPx(paperMm)
        val bitmap = renderer.render(html, widthPx, cssHeightPx)
        // The bitmap is recycled in finally, so it is freed even when sending throws.
        try {
            // Scale the printer's dot width to the share of the paper actually used.
            val sendPx = Math.round(printer.dotsWidth * paperMm / printer.paperMm).toInt()
            // Only pages without a declared height get the final flag set.
            val data = EscPos.imageJob(bitmap, sendPx, printer.cut, cssHeightPx == null)
            PrinterSender.send(context, printer, data)
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Print a pre-rendered image (data URL or base64) directly as an ESC/POS raster job.
     * [widthMm] is the paper width to print at; it defaults to the printer's paper width.
     */
    suspend fun printImage(printerName: String, data: String, widthMm: Double?) {
        // Accept both a bare base64 payload and a "data:image/…;base64,…" URL.
        val comma = data.indexOf(',')
        // Everything after the first comma is the payload. Bare base64 has no comma and is used
        // whole.
        val b64 = if (comma >= 0) data.substring(comma + 1) else data
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        // decodeByteArray returns null for bytes that aren't a decodable image. Base64.decode
        // throws on malformed input first.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("รูปที่ส่งมาพิมพ์เปิดไม่ได้")

        // Android-local sentinel → OS print service (throws when no system printer is available).
        if (printerName == PrinterStore.SYSTEM_PRINTER) {
            requireSystemPrinter().printBitmap(bitmap)
            return
        }

        try {
            val printer = requirePrinter(printerName)
            // Width stays between 10mm and the printer's paper width. coerceIn throws if the
            // printer's paperMm is below 10.
            val paperMm = (widthMm ?: printer.paperMm.toDouble()).coerceIn(10.0, printer.paperMm.toDouble())
            val sendPx = Math.round(printer.dotsWidth * paperMm / printer.paperMm).toInt()
            val out = EscPos.imageJob(bitmap, sendPx, printer.cut)
            PrinterSender.send(context, printer, out)
        } finally {
            bitmap.recycle()
        }
    }

    suspend fun openCashDrawer(printerName: String, pin: Int) {
        if (printerName == PrinterStore.SYSTEM_PRINTER)
            throw IllegalStateException("ลิ้นชักต้องต่อกับเครื่องพิมพ์ใบเสร็จ (LAN/Wi-Fi หรือ Bluetooth)")
        PrinterSender.send(context, requirePrinter(printerName), EscPos.drawerPulse(pin))
    }

    /** Render a kitchen slip with [KitchenSlipRenderer] at the dot width chosen for the printer
     *  and print it. */
    suspend fun printKitchenSlip(printerName: String, job: KitchenJob, footerRight: String? = null) {
        val printer = requirePrinter(printerName)
        // The same width is used to render and to send, so the slip isn't rescaled.
        val widthPx = KitchenSlipRenderer.dotsFor(job, printer)
        val bitmap = KitchenSlipRenderer.render(job, widthPx, footerRight)
        try {
            val data = EscPos.imageJob(bitmap, widthPx, printer.cut)
            PrinterSender.send(context, printer, data)
        } finally {
            bitmap.recycle()
        }
    }

    private fun requireSystemPrinter(): SystemPrinter = systemPrinter
        ?: throw IllegalStateException(
            "สถานีพิมพ์เปิดหน้าต่างพิมพ์ของ Android ไม่ได้ — เลือกเครื่องพิมพ์ใบเสร็จ (LAN/Wi-Fi หรือ Bluetooth) แทน"
        )

    private fun requirePrinter(name: String): NetworkPrinter {
        // An empty name is rejected before any lookup.
        if (name.isEmpty()) throw IllegalArgumentException("ไม่ได้ระบุเครื่องพิมพ์")
        return PrinterStore.find(context, name)
            ?: throw IllegalArgumentException(
                "ไม่พบเครื่องพิมพ์ \"$name\" ในแอป Lorvenia เครื่องนี้"
            )
    }

    companion object {
        // Document kinds that are printed as A4 pages by the OS print service.
        private val A4_KINDS = setOf(
            "tax_invoice", "delivery_note", "payment_voucher",
            "wht_certificate", "rental_contract", "custom_job_order",
            "document_a4", "report_a4",
        )

        /**
         * A null kind is never A4.
         */
        fun isA4Kind(kind: String?): Boolean = kind != null && kind in A4_KINDS

        /** Read a paper size declared in CSS as `@page { size: ...mm ...mm ... }` — both width
         *  and height. Returns (wMm, hMm), or null when there is no such declaration, either
         *  axis can't be read, or either is not positive. */
        fun paperFromCss(html: String): Pair<Double, Double>? {
            // The lazy match stays inside one @page block. Both axes need an explicit mm unit, so
            // "size: 80mm 200mm" gives (80.0, 200.0).
            val m = Regex("""@page\s*\{[^}]*?size\s*:\s*([\d.]+)mm\s+([\d.]+)mm""", RegexOption.IGNORE_CASE)
                .find(html) ?: return null
            // The character class also admits text like "1.2.3", which fails to parse here and
            // yields null.
            val wMm = m.groupValues[1].toDoubleOrNull() ?: return null
            val hMm = m.groupValues[2].toDoubleOrNull() ?: return null
            if (wMm <= 0 || hMm <= 0) return null
            return wMm to hMm
        }
    }
}
