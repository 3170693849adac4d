/*
 * Turns an Android bitmap into ESC/POS command bytes and builds a separate drawer-pulse command.
 * imageJob drives the pipeline: scaleToWidth fits the image to the dot width, and trimBlankBottom
 * can crop empty space. raster then packs one bit per dot, using isDark as the threshold. Bytes
 * are only returned, never sent.
 */
package com.lorvenia.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import java.io.ByteArrayOutputStream
import java.io.IOException

object EscPos {
  private val INIT = byteArrayOf(0x1B, 0x40)
  private val CUT = byteArrayOf(0x1D, 0x56, 0x42, 0x00)

  private fun feed(lines: Int): ByteArray =
    byteArrayOf(0x1B, 0x64, lines.toByte())

  /**
   * Pin 5 puts 1 in the third byte; any other pin value puts 0 there.
   */
  fun drawerPulse(pin: Int): ByteArray =
    byteArrayOf(0x1B, 0x70, (if (pin == 5) 1 else 0).toByte(), 0x19, 0xFA.toByte())

  /**
   * Build a full ESC/POS print job: init, GS v 0 raster, feed, optional cut. [trimBottom] strips
   * trailing blank rows from the scaled image before rasterizing.
   */
  fun imageJob(source: Bitmap, dotsWidth: Int, cut: Boolean, trimBottom: Boolean = false): ByteArray {
    val scaled = scaleToWidth(source, dotsWidth)
    val bitmap = if (trimBottom) trimBlankBottom(scaled) else scaled
    // scaleToWidth may return source itself, so identity checks decide ownership: the scaled copy
    // is freed only when trimming replaced it and it is not the caller's bitmap.
    if (bitmap !== scaled && scaled !== source) scaled.recycle()
    val out = ByteArrayOutputStream()
    out.write(INIT)
    out.write(raster(bitmap))
    out.write(feed(4))
    if (cut) out.write(CUT)
    if (bitmap !== source) bitmap.recycle()
    return out.toByteArray()
  }

  /** Crop trailing blank rows, keeping a small margin below the last dark row. */
  fun trimBlankBottom(bitmap: Bitmap): Bitmap {
    val w = bitmap.width
    val row = IntArray(w)
    var bottom = -1
    var y = bitmap.height - 1
    while (y >= 0) {
      bitmap.getPixels(row, 0, w, 0, y, w, 1)
      var dark = false
      for (x in 0 until w) {
        if (isDark(row[x])) {
          dark = true
          break
        }
      }
      if (dark) {
        bottom = y
        break
      }
      y--
    }
    // Keeps 16 rows below the last dark row, so with height 1000 and last dark row 500, end is
    // 517. An all-blank image gives bottom -1 and end 16, capped at the height.
    val end = (bottom + 17).coerceAtLeast(1).coerceAtMost(bitmap.height)
    return if (end >= bitmap.height) bitmap else Bitmap.createBitmap(bitmap, 0, 0, w, end)
  }

  /** Scale to the printable width (dots), white background. */
  fun scaleToWidth(source: Bitmap, width: Int): Bitmap {
    if (source.width == width) return source
    // Height keeps the aspect ratio, rounded and at least 1, so a 384x600 source scaled to 576
    // dots becomes 576x900.
    val height = maxOf(1, Math.round(source.height.toDouble() * width / source.width).toInt())
    val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    canvas.drawBitmap(Bitmap.createScaledBitmap(source, width, height, true), 0f, 0f, paint)
    return out
  }

  /** Raster image command (GS v 0). Chunks the image into bands of at most 255 rows. */
  @Throws(IOException::class)
  fun raster(bitmap: Bitmap): ByteArray {
    val w = bitmap.width
    // Rows are padded to whole bytes, so 576 dots give 72 bytes and 578 give 73.
    val bytesPerRow = (w + 7) / 8
    val out = ByteArrayOutputStream()
    val row = IntArray(w)
    var y0 = 0
    while (y0 < bitmap.height) {
      // A 600-row image goes out as bands of 255, 255 and 90 rows, each with its own header.
      val rows = minOf(255, bitmap.height - y0)
      out.write(
        byteArrayOf(
          0x1D, 0x76, 0x30, 0x00,
          (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(),
          (rows and 0xFF).toByte(), (rows shr 8).toByte(),
        ),
      )
      for (y in 0 until rows) {
        bitmap.getPixels(row, 0, w, 0, y0 + y, w, 1)
        val bytes = ByteArray(bytesPerRow)
        for (x in 0 until w) {
          // The leftmost pixel maps to the high bit, so x = 10 sets 0x20 in byte 1.
          if (isDark(row[x])) bytes[x shr 3] = (bytes[x shr 3].toInt() or (0x80 ushr (x and 7))).toByte()
        }
        out.write(bytes)
      }
      y0 += rows
    }
    return out.toByteArray()
  }

  internal fun isDark(argb: Int): Boolean {
    val alpha = argb ushr 24
    if (alpha < 128) return false // transparent pixels stay blank
    val r = (argb shr 16) and 0xFF
    val g = (argb shr 8) and 0xFF
    val b = argb and 0xFF
    // Weighted luminance under 160 counts as dark, so mid-gray 128 prints and light gray 200 stays
    // blank.
    return (r * 299 + g * 587 + b * 114) / 1000 < 160
  }
}
