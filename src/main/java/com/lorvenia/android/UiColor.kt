/*
 * Holds the ARGB colors used by Ui. Pairs such as BRAND and BRAND_SOFT put a strong tone over a
 * light fill, as in hero. Each hex literal is converted with toInt because values above
 * Int.MAX_VALUE are Long literals.
 */
package com.lorvenia.android

/** Palet warna UI. */
object UiColor {
    const val BRAND = 0xFF2563EB.toInt()
    const val BRAND_SOFT = 0xFFEAF1FE.toInt()
    const val TEXT = 0xFF111827.toInt()
    const val MUTED = 0xFF6B7280.toInt()
    const val BORDER = 0xFFE6E9F0.toInt()
    const val PAGE = 0xFFF6F8FC.toInt()
    const val CARD = 0xFFFFFFFF.toInt()
    const val GREEN = 0xFF16A34A.toInt()
    const val GREEN_SOFT = 0xFFDCFCE7.toInt()
    const val RED = 0xFFDC2626.toInt()
    const val RED_SOFT = 0xFFFEE2E2.toInt()
    const val AMBER = 0xFFD97706.toInt()
    const val AMBER_SOFT = 0xFFFEF3C7.toInt()
    const val ICON_SOFT = 0xFFF1F5F9.toInt()
    const val ICON = 0xFF64748B.toInt()
}
