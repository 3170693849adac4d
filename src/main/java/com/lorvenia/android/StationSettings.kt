package com.lorvenia.android

import android.content.Context
import java.util.UUID

/** The print station's pairing and switches, kept in SharedPreferences "station". */
class StationSettings(context: Context) {
    private val prefs = context.getSharedPreferences("station", Context.MODE_PRIVATE)

    val token: String? get() = prefs.getString("token", null)
    val storeId: String? get() = prefs.getString("store_id", null)
    val storeName: String? get() = prefs.getString("store_name", null)
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(v) = prefs.edit().putBoolean("enabled", v).apply()
    var notifyOrders: Boolean
        get() = prefs.getBoolean("notify_orders", true)
        set(v) = prefs.edit().putBoolean("notify_orders", v).apply()
    var notifyPrintFailures: Boolean
        get() = prefs.getBoolean("notify_print_failures", true)
        set(v) = prefs.edit().putBoolean("notify_print_failures", v).apply()

    val isPaired: Boolean get() = !token.isNullOrEmpty() && !storeId.isNullOrEmpty()

    /** Made once and kept, so the server sees the same computer across pairings. */
    val computerId: String
        get() = prefs.getString("computer_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("computer_id", it).apply() }

    /** The id for the next notice, counted on from [first] across restarts so no unread notice is replaced. */
    fun nextNoticeId(first: Int): Int =
        prefs.getInt("next_notice_id", first).also { prefs.edit().putInt("next_notice_id", it + 1).apply() }

    fun save(pair: PairResult) {
        prefs.edit().putString("token", pair.token).putString("store_id", pair.storeId)
            .putString("store_name", pair.storeName.ifEmpty { null }).putBoolean("enabled", true).apply()
    }

    /** Forgets the store and stops the station; the computer id and the switches stay. */
    fun clearPairing() {
        prefs.edit().remove("token").remove("store_id").remove("store_name").putBoolean("enabled", false).apply()
    }
}
