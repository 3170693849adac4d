package com.lorvenia.android

import java.net.URLEncoder

/**
 * Logic ล้วน ๆ ของจอลูกค้า แยกไว้ไม่ให้พึ่งแอนดรอยด์ เพื่อทดสอบง่าย
 * ( 1) เลือกจอลูกค้าจากรายการดิสเพลย์ ( 2) สร้าง customer URL ( 3) อธิบายดิสเพลย์แต่ละจอ
 */
object CustomerScreenRules {

    /** เลือกจอลูกค้า: ตัดจอหลัก (id 0), จอ private และจอที่ OFF ออก
     *  จากนั้นให้จอ presentation มาก่อน แล้วเรียงตาม id น้อยไปมาก; ไม่มีจอเหลือ → null */
    fun pick(displays: List<DisplayInfo>): Int? = displays
        .filter { it.id != DEFAULT_DISPLAY }
        .filterNot { (it.flags and FLAG_PRIVATE) != 0 }
        .filter   { it.state != STATE_OFF }
        .sortedWith(compareBy({ !(it.presentationCategory || (it.flags and FLAG_PRESENTATION) != 0) }, { it.id }))
        .firstOrNull()
        ?.id

    /** clean customer code (trim + uppercase + A-Z/0-9 ยาว 4..12) → `null` ถ้ารูปแบบไม่ตรง */
    fun cleanCode(code: String?): String? {
        // A null code becomes an empty string here, which fails the pattern, so null input yields
        // null.
        val raw = code?.trim()?.uppercase().orEmpty()
        // Example: " ab12 " becomes "AB12", while "abc" (3 chars) or "AB-12" yields null.
        return raw.takeIf { it.matches(Regex("^[A-Z0-9]{4,12}$")) }
    }

    /** สร้าง customer URL: `<origin>/posdp?code=<encoded>` หรือ `<origin>/posdp-hd?code=…` ถ้า [hd] = จริง.
     *  ถ้า code ใช้ไม่ได้ คืน null */
    fun url(origin: String, code: String?, hd: Boolean): String? {
        val clean = cleanCode(code) ?: return null
        // After cleanCode only A-Z and 0-9 remain, so encoding leaves the code unchanged.
        val enc = URLEncoder.encode(clean, "UTF-8")
        val path = if (hd) "posdp-hd" else "posdp"
        // origin is inserted verbatim; it is not trimmed or checked for a trailing slash.
        return "$origin/$path?code=$enc"
    }

    fun describe(d: DisplayInfo, chosen: Boolean): String {
        val parts = mutableListOf<String>()
        if (d.id == DEFAULT_DISPLAY) parts += tr("จอหลัก", "main")
        // Same presentation test as pick, so the listing agrees with the chosen display.
        if (d.presentationCategory || (d.flags and FLAG_PRESENTATION) != 0) parts += "presentation"
        if ((d.flags and FLAG_PRIVATE) != 0) parts += "private"
        if ((d.flags and FLAG_SECURE) != 0) parts += "secure"
        parts += when (d.state) {
            STATE_OFF -> tr("ปิด", "off")
            2         -> tr("เปิด", "on")
            else      -> "state=${d.state}"
        }
        if (chosen) parts += tr("ใช้เป็นจอลูกค้า", "used as customer display")
        // Refresh rate is rounded to a whole number, e.g. 59.94 shows as 60Hz.
        return "#${d.id} \"${d.name}\" ${d.width}×${d.height} ${"%.0f".format(d.refreshRate)}Hz " +
            "flags=${d.flags} · ${parts.joinToString(" · ")}"
    }

    data class DisplayInfo(
        val id: Int,
        val name: String,
        val flags: Int,
        val state: Int,
        val presentationCategory: Boolean,
        val width: Int,
        val height: Int,
        val refreshRate: Float,
    )

    const val DEFAULT_DISPLAY = 0
    const val FLAG_SECURE = 0x2
    const val FLAG_PRESENTATION = 0x8
    const val FLAG_PRIVATE = 0x4
    const val STATE_OFF = 1
}
