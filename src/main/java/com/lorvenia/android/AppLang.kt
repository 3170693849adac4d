/*
 * Keeps the app's UI language as "th" or "en" in memory and in private shared preferences, and
 * keeps it in step with the web's `ui_lang` cookie for the app origin. `init` loads the stored
 * value; before it runs, `current` stays "th". `syncFromWeb` copies the cookie's value into the
 * app, and `set` goes the other way by saving the value and then writing the cookie. Every value
 * passes through `normalize` before it is saved, so `current` only ever holds "th" or "en".
 */
@file:JvmName("AppLangKt")

package com.lorvenia.android

import android.content.Context
import android.webkit.CookieManager

/**
 * ภาษา UI ของแอป ("th" / "en") — เก็บใน `lang` prefs และซิงก์กับ cookie `ui_lang` ของเว็บ
 */
object AppLang {
    private const val PREFS = "app_lang"
    private const val KEY = "lang"
    private const val COOKIE_HOST = BuildConfig.APP_ORIGIN

    /** ภาษาปัจจุบันของ UI สถานต่อ — "th" เป็นค่าเริ่ม */
    @Volatile
    var current: String = "th"
        private set

    val isEn: Boolean get() = current == "en"

    fun init(context: Context) {
        current = normalize(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null)
        ) ?: "th"
    }

    /**
     * ดึง `ui_lang` จาก cookie เว็บมาตั้งภาษาของแอปให้ตรง
     */
    fun syncFromWeb(context: Context) {
        val webLang = cookieLang() ?: return
        // Saves only when the cookie differs, so a matching cookie causes no preferences write.
        if (webLang != current) save(context, webLang)
    }

    /**
     * ตั้งภาษา + เขียน cookie `ui_lang` เอง
     */
    fun set(context: Context, lang: String) {
        val normalized = normalize(lang) ?: return
        save(context, normalized)
        try {
            CookieManager.getInstance().apply {
                setCookie(
                    COOKIE_HOST,
                    "ui_lang=$normalized; Path=/; Max-Age=31536000; SameSite=Lax"
                )
                // Writes the cookie to storage right away instead of waiting for the cookie
                // manager to do it later.
                flush()
            }
        } catch (_: Exception) {
            // best-effort — ไม่ให้เปลี่ยนภาษาพัง
        }
    }

    private fun save(context: Context, lang: String) {
        current = lang
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, lang).apply()
    }

    /**
     * For a cookie string "a=1; ui_lang=EN" this yields "en". A missing cookie, an unknown value
     * or a thrown exception gives null, so the caller keeps the current language.
     */
    private fun cookieLang(): String? = try {
        CookieManager.getInstance().getCookie(COOKIE_HOST)
            ?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("ui_lang=") }
            ?.substringAfter('=')
            ?.let { normalize(it) }
    } catch (_: Exception) {
        null
    }

    /**
     * Trims and lowercases the input, so " EN " becomes "en". Anything else, such as "fr", empty
     * or null, becomes null.
     */
    fun normalize(v: String?): String? = when (v?.trim()?.lowercase()) {
        "en" -> "en"
        "th" -> "th"
        else -> null
    }
}

/** เลือกสตริง th/en ตาม [AppLang.current] */
fun tr(th: String, en: String): String = if (AppLang.isEn) en else th
