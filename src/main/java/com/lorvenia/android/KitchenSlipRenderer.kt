/*
 * Renders one kitchen job as a white ARGB bitmap for a receipt printer. blocks turns the job into
 * an ordered list of row, rule and text blocks. render runs layout twice over that same list:
 * first with a null canvas to measure the height, then with a canvas of that height to draw. All
 * sizes are multiplied by SUPERSAMPLE, so the bitmap is three times wider than the dot count
 * passed to render. time formats the order and print times as HH:mm in Bangkok time.
 */
package com.lorvenia.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import java.math.BigDecimal
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * วาด bon ครัวใบละ 1 รายการเป็น bitmap สำหรับส่งเครื่องพิมพ์
 */
object KitchenSlipRenderer {

    // วาดที่ความละเอียด 3 เท่าของ dot เครื่องพิมพ์
    private const val SUPERSAMPLE = 3

    /**
     * ความกว้างเป้า (dots): 58mm → 384, ขนาดอื่น → 576, ไม่ระบุ → ตามเครื่อง;
     * ห้ามเกินความกว้างพิมพ์จริงของเครื่อง
     */
    fun dotsFor(job: KitchenJob, printer: NetworkPrinter): Int {
        // For example, an 80 mm job gives 576 dots, but on a printer with dotsWidth 384 the min
        // below returns 384.
        val paperDots = when (job.paperWidthMm) {
            null -> printer.dotsWidth
            58 -> 384
            else -> 576
        }
        return minOf(paperDots, printer.dotsWidth)
    }

    private enum class Kind { ROW, RULE, TEXT }

    /**
     * size is a text size in printer dots before SUPERSAMPLE scaling. right is only drawn for ROW
     * blocks, and boxed only affects TEXT blocks. RULE blocks use none of the fields.
     */
    private data class Block(
        val kind: Kind,
        val text: String = "",
        val right: String = "",
        val size: Int = 0,
        val bold: Boolean = false,
        val boxed: Boolean = false,
    )

    /** แปลงงานครัวเป็นลำดับ block สำหรับจัดหน้า */
    private fun blocks(job: KitchenJob, footerRight: String?): List<Block> {
        val out = mutableListOf<Block>()
        val total = job.copyTotal
        val copy = job.copyIndex
        /**
         * The header row shows the copy counter on the right only when a job has more than one
         * copy, e.g. "จาน 2/3".
         */
        out += Block(
            Kind.ROW,
            text = job.department ?: "",
            right = if (total > 1) "จาน $copy/$total" else "",
            size = 28,
            bold = true,
        )
        out += Block(Kind.RULE)

        /**
         * Kiosk jobs show the queue number instead of a table, with a fixed label when queueNumber
         * is null.
         */
        if (job.source == "kiosk") {
            out += Block(
                Kind.TEXT,
                text = job.queueNumber?.let { "คิว $it · กลับบ้าน" } ?: "Kiosk · กลับบ้าน",
                size = 40,
                bold = true,
            )
        } else {
            // A null or empty table name prints as "-" so the table line is never blank.
            val table = job.tableName?.takeIf { it.isNotEmpty() } ?: "-"
            out += Block(Kind.TEXT, text = "โต๊ะ $table", size = 40, bold = true)
            job.zoneName?.takeIf { it.isNotEmpty() }?.let {
                out += Block(Kind.TEXT, text = it, size = 24)
            }
        }

        out += Block(Kind.TEXT, text = job.productName ?: "", size = 52, bold = true)
        job.variantName?.takeIf { it.isNotEmpty() }?.let {
            out += Block(Kind.TEXT, text = it, size = 32)
        }
        val qty = job.quantity
        /**
         * The quantity line only appears on single-copy jobs. compareTo ignores scale, so 1.00
         * counts as one and is hidden, while total 1 with qty 2 shows "จำนวน 2".
         */
        if (total == 1 && qty != null && qty.compareTo(BigDecimal.ONE) != 0) {
            out += Block(Kind.TEXT, text = "จำนวน ${OrderAlerts.formatQty(qty)}", size = 36, bold = true)
        }
        job.note?.takeIf { it.isNotEmpty() }?.let {
            out += Block(Kind.TEXT, text = "หมายเหตุ: ${job.note}", size = 30, bold = true, boxed = true)
        }

        out += Block(Kind.RULE)
        /**
         * When no footerRight is given, the right side shows the current time as the print time.
         */
        out += Block(
            Kind.ROW,
            text = "สั่ง ${time(job.createdAt)}",
            right = footerRight ?: "พิมพ์ ${time(null)}",
            size = 22,
        )
        return out
    }

    fun render(job: KitchenJob, dots: Int, footerRight: String? = null): Bitmap {
        val widthPx = dots * SUPERSAMPLE
        val blocks = blocks(job, footerRight)
        // This is the measuring pass. ceil rounds the float y up to whole pixels, e.g. 1234.4
        // becomes 1235. Both passes must get the same blocks and width, or the drawing could run
        // past the bitmap height.
        val height = ceil(layout(null, blocks, widthPx)).toInt()
        val bitmap = Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        layout(canvas, blocks, widthPx)
        return bitmap
    }

    /**
     * เลย์เอาต์เดียว: วาดเมื่อส่ง canvas ให้ ไม่งั้นวัดความสูงอย่างเดียว
     */
    private fun layout(canvas: Canvas?, blocks: List<Block>, w: Int): Float {
        // With SUPERSAMPLE 3 the margin is 24 px, and every later offset scales the same way.
        val margin = 8f * SUPERSAMPLE
        val inner = w - 2f * margin
        val dark = Paint().apply { color = Color.BLACK; style = Paint.Style.FILL }
        val boxPaint = Paint().apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 3f * SUPERSAMPLE
        }
        var y = margin
        for (block in blocks) {
            if (block.kind == Kind.RULE) {
                // The rule is a 9 px bar from y+18 to y+27. Each rule advances y by 48 px, even
                // during the measuring pass.
                canvas?.drawRect(margin, y + 6f * SUPERSAMPLE, margin + inner, y + 9f * SUPERSAMPLE, dark)
                y += 16f * SUPERSAMPLE
                continue
            }
            val textSize = block.size * SUPERSAMPLE.toFloat()
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                this.textSize = textSize
                typeface = if (block.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
            // For example, size 28 gives textSize 84, and 84 × 1.35 = 113.4 rounds to a line
            // height of 113.
            val lineHeight = (textSize * 1.35f).roundToInt().toFloat()
            if (block.kind == Kind.ROW) {
                canvas?.let {
                    val fm = paint.fontMetrics
                    // This centres the glyph box (descent − ascent) inside lineHeight and converts
                    // that top edge into a baseline by subtracting ascent.
                    val top = y + (lineHeight - (fm.descent - fm.ascent)) / 2f - fm.ascent
                    val rightW = if (block.right.isNotEmpty()) paint.measureText(block.right) else 0f
                    val gap = if (rightW > 0f) rightW + margin else 0f
                    // ข้อความซ้ายที่ยาวเกินถูกตัดเป็น ... ไม่ให้ทับข้อความฝั่งขวา
                    val leftLimit = inner - gap
                    // The left text is limited to the width left after the right text plus one
                    // margin. ellipsize clamps a negative limit to 0.
                    val shown = ellipsize(block.text, paint, leftLimit)
                    it.drawText(shown, margin, top, paint)
                    if (block.right.isNotEmpty()) {
                        it.drawText(block.right, w - margin - rightW, top, paint)
                    }
                }
                y += lineHeight
                continue
            }
            val textTop = y + if (block.boxed) margin else 0f
            // Boxed text is inset by one margin on each side and one margin from the top, leaving
            // room inside the border.
            val textWidth = (inner - if (block.boxed) margin * 2f else 0f).toInt()
            val layout = StaticLayout.Builder.obtain(block.text, 0, block.text.length, paint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0f, 1f)
                .setIncludePad(true)
                .build()
            // Even empty text reserves at least one lineHeight.
            val contentHeight = maxOf(layout.height.toFloat(), lineHeight)
            canvas?.run {
                save()
                translate(margin + if (block.boxed) margin else 0f, textTop)
                layout.draw(this)
                restore()
            }
            val bottom = textTop + contentHeight + (if (block.boxed) margin else 0f)
            if (block.boxed) {
                // 4.5 px is half the 9 px stroke width.
                canvas?.drawRect(margin + 4.5f, y, margin + inner - 4.5f, bottom, boxPaint)
            }
            // Each text block is followed by a 12 px gap.
            y = bottom + 4f * SUPERSAMPLE
        }
        // Adds three margins (72 px) of blank space below the last block.
        return y + margin * 3f
    }

    private fun ellipsize(text: String, paint: TextPaint, width: Float): String =
        TextUtils.ellipsize(
            text,
            paint,
            width.coerceAtLeast(0f),
            TextUtils.TruncateAt.END,
        ).toString()

    /** HH:mm เวลาไทย — ถ้าไม่มีเวลาหรืออ่านไม่ได้ ใช้เวลาปัจจุบัน */
    fun time(iso: String?): String {
        // A null or unparseable string falls back to Instant.now(), so the result is always a
        // time.
        val instant = iso?.let { parseInstant(it) } ?: Instant.now()
        return HHMM.format(instant.atZone(BANGKOK))
    }

    private fun parseInstant(value: String): Instant? =
        try {
            // Tries Instant.parse first. If that fails, tries OffsetDateTime.parse, which accepts
            // an explicit offset. If both fail, returns null.
            Instant.parse(value)
        } catch (_: Exception) {
            try {
                OffsetDateTime.parse(value).toInstant()
            } catch (_: Exception) {
                null
            }
        }

    /**
     * The zone is fixed, so printed times do not depend on the device's zone setting.
     */
    private val BANGKOK: ZoneId = ZoneId.of("Asia/Bangkok")
    private val HHMM = DateTimeFormatter.ofPattern("HH:mm")

    /** งานตัวอย่างสำหรับทดลองพิมพ์ */
    fun sample(paperWidthMm: Int, printerName: String) = KitchenJob(
        "sample",
        "table",
        1,
        2,
        "ครัวร้อน",
        printerName,
        paperWidthMm,
        "ข้าวผัดกะเพราหมูสับไข่ดาวไม่สุก",
        "พิเศษ เพิ่มข้าว",
        BigDecimal(2),
        "ไม่ใส่ถั่วฝักยาว เผ็ดน้อย แยกน้ำปลาพริกใส่ถ้วยเล็กให้ด้วย",
        "A5",
        "ในร้าน",
        createdAt = null,
    )
}
