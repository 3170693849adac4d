package com.lorvenia.android

import android.content.Context
import org.json.JSONArray

/** The printers saved on this device, as a JSON array of [NetworkPrinter.toJson] in SharedPreferences. */
object PrinterStore {
    private const val PREFS = "printers"
    private const val KEY = "list"

    /** The printer name that goes to Android's print dialog; the main screen always offers it. */
    const val SYSTEM_PRINTER = "Android (เลือกเครื่องพิมพ์ทุกครั้ง)"

    fun all(context: Context): List<NetworkPrinter> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        val array = JSONArray(raw)
        return (0 until array.length()).map { NetworkPrinter.fromJson(array.getJSONObject(it)) }
    }

    /** The saved printers' names, then the Android print dialog. */
    fun names(context: Context): List<String> = all(context).map { it.name } + SYSTEM_PRINTER

    fun find(context: Context, name: String): NetworkPrinter? = all(context).firstOrNull { it.name == name }

    fun save(context: Context, printers: List<NetworkPrinter>) {
        val array = JSONArray()
        printers.forEach { array.put(it.toJson()) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, array.toString()).apply()
    }
}
