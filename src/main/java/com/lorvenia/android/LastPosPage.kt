package com.lorvenia.android

import android.content.Context

/**
 * จำหน้า POS ของร้านที่เปิดล่าสุดไว้ในการตั้งค่า "offline_start"
 */
object LastPosPage {
    private const val PREFS = "offline_start"
    private const val KEY = "last_pos_url"

    // เฉพาะ path หน้า POS ของร้าน: /store/<id>/pos
    private val POS_PATH = Regex("^/store/[^/?#]+/pos/?$")

    /**
     * URL หน้า POS บน origin (ตัด query/fragment ออก) หรือ null สำหรับ URL อื่น
     */
    fun posUrl(url: String, origin: String = BuildConfig.APP_ORIGIN): String? {
        // Requiring the trailing "/" rejects hosts that merely begin with the origin text.
        if (!url.startsWith("$origin/")) return null
        val path = url.substring(origin.length)
            .substringBefore('#')
            .substringBefore('?')
        return if (POS_PATH.matches(path)) origin + path else null
    }

    /**
     * บันทึก URL ถ้าเป็นหน้า POS และต่างจากค่าที่จำไว้
     */
    fun remember(context: Context, url: String) {
        val pos = posUrl(url) ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Skips the write when the stored URL is already this one.
        if (prefs.getString(KEY, null) == pos) return
        prefs.edit().putString(KEY, pos).apply()
    }

    /**
     * The stored value is revalidated, so anything that is no longer a POS URL reads back as null.
     */
    fun get(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)?.let(::posUrl)
}
