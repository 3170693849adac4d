package com.lorvenia.android

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import org.json.JSONObject

/**
 * Koppelt dit device aan een partner-account en onthoudt de keuze.
 */
object PartnerDevice {
    private const val PREFS = "partner_device"
    const val CHOICE_PARTNER = "partner"
    const val CHOICE_OWNER = "owner"
    const val CHOICE_LEGACY = "legacy" // bestaande install die update deed

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** "partner", "owner", "legacy" of null = nog niet gekozen. */
    fun choice(context: Context): String? = prefs(context).getString("choice", null)

    fun partnerName(context: Context): String? = prefs(context).getString("name", null)
    fun partnerCode(context: Context): String? = prefs(context).getString("code", null)
    fun isPartner(context: Context): Boolean = choice(context) == CHOICE_PARTNER

    /**
     * A null ANDROID_ID becomes "", which bridgeInfo and refresh treat as having no device id.
     */
    fun deviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * For example, "Google" and "Pixel 7" give "Google Pixel 7"; equal parts appear once, and the
     * result is capped at 150 characters.
     */
    fun model(): String = listOf(Build.MANUFACTURER, Build.MODEL)
        .filter { it.isNotBlank() }.distinct().joinToString(" ").take(150)

    /** Vraag-tijd: alleen op een verse installatie. Een update (install-time !=
     *  update-time) is een bestaande klant → legacy. */
    fun needsAsk(context: Context): Boolean {
        if (choice(context) != null) return false
        val isUpdate = try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // The times are equal only on a fresh install; a lookup failure also counts as fresh,
            // so the user is asked.
            pi.firstInstallTime != pi.lastUpdateTime
        } catch (e: Exception) { false }
        if (isUpdate) {
            // Storing legacy makes the choice non-null, so this check runs only once.
            setChoice(context, CHOICE_LEGACY)
            return false
        }
        return true
    }

    fun setChoice(context: Context, value: String) {
        prefs(context).edit().putString("choice", value).apply()
    }

    private fun savePartner(context: Context, name: String, code: String) {
        prefs(context).edit().putString("choice", CHOICE_PARTNER)
            .putString("name", name).putString("code", code).apply()
    }

    /** Device-info voor de bridge. Null als dit geen partner-device is of er geen device-id is. */
    fun bridgeInfo(context: Context): JSONObject? {
        if (!isPartner(context)) return null
        val id = deviceId(context)
        if (id.isEmpty()) return null
        return JSONObject().put("device_id", id).put("platform", "android")
    }

    /** Koppelt dit device met een partner-code; geeft de partnernaam terug. */
    suspend fun register(context: Context, code: String): String {
        val res = StationApi(context).partnerRegister(code, deviceId(context), model(),
            BuildConfig.VERSION_NAME)
        val name = res.optString("partner_name")
        // optString yields "" for a missing key, so an empty name or code can be stored.
        savePartner(context, name, res.optString("partner_code"))
        return name
    }

    /** Koppeling controleren. Is het device niet meer geregistreerd, dan wordt
     *  de opgeslagen partnerkeuze gewist. */
    suspend fun refresh(context: Context): Boolean {
        val id = deviceId(context)
        if (id.isEmpty()) return false
        val s = StationApi(context).partnerStatus(id, BuildConfig.VERSION_NAME)
        return if (s.optBoolean("registered")) {
            savePartner(context, s.optString("partner_name"), s.optString("partner_code"))
            true
        } else {
            // Clears every key, including the choice, so needsAsk will return true again; owner
            // and legacy choices are never wiped here.
            if (isPartner(context)) prefs(context).edit().clear().apply()
            false
        }
    }
}
