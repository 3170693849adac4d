/*
 * Keeps the customer-screen switches (shown or not, HD mode) and the customer code in one private
 * SharedPreferences file; every getter reads it afresh, and every setter writes one key with
 * apply(), which updates memory at once and saves to disk later.
 */
package com.lorvenia.android

import android.content.Context
import android.content.SharedPreferences

/**
 * ค่าตั้งของจอลูกค้า เก็บใน SharedPreferences "customer_screen":
 * เปิด/ปิดจอลูกค้า, โหมด HD และ customer code
 */
object CustomerScreenSettings {
    private const val PREFS = "customer_screen"

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ── customer screen on/off ────────────────────────────────────────────
    fun enabled(c: Context)              = prefs(c).getBoolean("enabled", true)   // default ON
    fun setEnabled(c: Context, on: Boolean) { prefs(c).edit().putBoolean("enabled", on).apply() }

    // ── HD mode ───────────────────────────────────────────────────────────
    fun hd(c: Context)                = prefs(c).getBoolean("hd", false)
    fun setHd(c: Context, on: Boolean) { prefs(c).edit().putBoolean("hd", on).apply() }

    // ── customer code ─────────────────────────────────────────────────────
    fun code(c: Context): String?      = prefs(c).getString("code", null)
    /**
     * The code is stored exactly as given, and code() returns null until it is first set.
     */
    fun setCode(c: Context, code: String) { prefs(c).edit().putString("code", code).apply() }
}
