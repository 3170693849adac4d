/*
 * Client for a print-station agent API: device status and registration, pairing, heartbeats,
 * claiming kitchen jobs, documents and alerts, creating pair codes and reporting print results.
 * Each public call builds a JSON body and goes through send, which switches to the IO dispatcher,
 * adds headers, throws ApiException on a non-2xx status and returns only the response's data
 * field. parseClaim turns a claim or alerts payload into ClaimData. Store-scoped paths come from
 * path with enc. Tokens are passed in per call, so the only state held is baseUrl and the shared
 * HTTP client.
 */
package com.lorvenia.android

import android.content.Context
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Typed client for the print-station-agent API. */
class StationApi(val baseUrl: String = "https://app.station.example") {

    // A debug override wins when present; otherwise the production URL is used.
    constructor(context: Context) : this(debugBaseUrl(context) ?: "https://app.station.example")

    /**
     * One client serves every call; a server that stops responding makes execute in send throw
     * once these timeouts pass, instead of blocking forever.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Only storeId is encoded here, so callers must encode any dynamic segment in rest themselves,
     * as reportJob and reportDocument do for jobId; for example storeId "a b" gives
     * "/api/print-station-agent/a%20b/heartbeat".
     */
    private fun path(storeId: String, rest: String): String =
        "/api/print-station-agent/${enc(storeId)}/$rest"

    suspend fun partnerStatus(deviceId: String, appVersion: String): JSONObject {
        val body = JSONObject().put("device_id", deviceId).put("platform", "android")
            .put("app_version", appVersion)
        // No token is sent, and a response with no data object yields an empty JSONObject rather
        // than null, so callers can read fields with opt defaults.
        return send("POST", "/api/public/partner-devices/status", null, body) as? JSONObject ?: JSONObject()
    }

    suspend fun partnerRegister(code: String, deviceId: String, model: String, appVersion: String): JSONObject {
        val body = JSONObject().put("code", code).put("device_id", deviceId).put("platform", "android")
            .put("model", model).put("app_version", appVersion)
        // Unlike partnerStatus, a missing data object is treated as failure here.
        return send("POST", "/api/public/partner-devices/register", null, body) as? JSONObject
            ?: throw IllegalStateException(tr("ลงทะเบียนไม่สำเร็จ", "Registration failed"))
    }

    suspend fun pair(code: String, name: String, computerId: String): PairResult {
        val body = JSONObject().put("code", code).put("name", name).put("computer_id", computerId)
        // getString throws JSONException if token or store_id is absent, while agent_id and
        // store_name fall back to "" through optString.
        val data = send("POST", "/api/public/print-station-agent/pair", null, body) as? JSONObject
            ?: throw IllegalStateException("จับคู่ไม่สำเร็จ")
        return PairResult(
            data.getString("token"),
            data.optString("agent_id"),
            data.getString("store_id"),
            data.optString("store_name")
        )
    }

    suspend fun heartbeat(token: String, storeId: String, computerId: String, printers: List<String>) {
        val path = path(storeId, "heartbeat")
        val body = JSONObject().put("store_id", storeId).put("computer_id", computerId)
            .put("printers", JSONArray(printers))
        // Response data is ignored; only a non-2xx status surfaces, as ApiException.
        send("POST", path, token, body)
    }

    suspend fun claim(
        token: String, storeId: String, stationId: String, printers: List<String>, sendAlerts: Boolean
    ): ClaimData {
        val path = path(storeId, "claim")
        // The features list is constant, so every claim advertises cash_drawer.
        val body = JSONObject().put("store_id", storeId).put("station_id", stationId)
            .put("printers", JSONArray(printers)).put("alerts", sendAlerts)
            .put("features", JSONArray(listOf("cash_drawer")))
        // Missing data gives an empty claim with a null qz flag and null alerts instead of an
        // error.
        val data = send("POST", path, token, body) as? JSONObject ?: return ClaimData(null, emptyList(), emptyList(), null)
        return parseClaim(data)
    }

    /** The newest Android version and its APK URL: `{"version", "url"}`, or null. */
    suspend fun latestApp(): JSONObject? =
        send("GET", "/api/public/app-versions/android/latest", null, null) as? JSONObject

    /** Staff-auth: create a 6-digit pairing code for this store. */
    suspend fun createPairCode(userToken: String, storeId: String): String {
        val path = "/api/print-station-printers/${enc(storeId)}/agents/pair-code"
        val data = send("POST", path, userToken, JSONObject()) as? JSONObject
        // Only a code of exactly six characters is accepted; "12345" or a missing code becomes
        // ApiException 500 even on a successful response.
        return data?.optString("code")?.takeIf { it.length == 6 }
            ?: throw ApiException(500, "ขอรหัสจับคู่ไม่สำเร็จ")
    }

    /** Lightweight QR / staff-call / bill-request / kiosk poll — no job claim. */
    suspend fun alerts(token: String, storeId: String): StationAlerts? {
        val path = path(storeId, "alerts")
        val body = JSONObject().put("store_id", storeId)
        val data = send("POST", path, token, body) as? JSONObject ?: return null
        // Reuses the claim parser and keeps only alerts, which is null when data has no "alerts"
        // object.
        return parseClaim(data).alerts
    }

    suspend fun reportJob(token: String, storeId: String, stationId: String, jobId: String, printerName: String?, error: String?) {
        val path = path(storeId, "jobs/${enc(jobId)}/result")
        // ok is derived from error being null, and error is sent as "" on success; JSONObject.NULL
        // keeps the printer_name key present when unknown, since putting a Kotlin null would
        // remove it.
        val body = JSONObject().put("store_id", storeId).put("station_id", stationId)
            .put("ok", error == null).put("retry", false)
            .put("printer_name", printerName ?: JSONObject.NULL)
            .put("error", error ?: "")
        send("PATCH", path, token, body)
    }

    suspend fun reportDocument(token: String, storeId: String, stationId: String, jobId: String, error: String?) {
        // Same body as reportJob, minus printer_name.
        val path = path(storeId, "documents/${enc(jobId)}/result")
        val body = JSONObject().put("store_id", storeId).put("station_id", stationId)
            .put("ok", error == null).put("retry", false).put("error", error ?: "")
        send("PATCH", path, token, body)
    }

    /** Perform a request; returns the unwrapped `data` field, or null if there is none. */
    private suspend fun send(method: String, path: String, token: String?, body: JSONObject?): Any? =
        withContext(Dispatchers.IO) {
            // Plain concatenation, so path must begin with '/' and baseUrl should not end with
            // one; debugBaseUrl trims trailing slashes for this.
            val b = Request.Builder().url(baseUrl + path)
                .header("Accept", "application/json")
                .header("User-Agent", "PosStationAndroid/${BuildConfig.VERSION_NAME}")
                .header("Cookie", "ui_lang=${AppLang.current}")
            // GET callers pass a null body, which OkHttp requires; the POST and PATCH callers all
            // pass a body, even an empty object, as OkHttp requires for those methods.
            val rb = body?.toString()?.toRequestBody(JSON)
            b.method(method, rb)
            // Public endpoints pass a null token and get no Authorization header.
            if (token != null) b.header("Authorization", "Bearer $token")
            http.newCall(b.build()).execute().use { resp ->
                val text = resp.body?.string()
                // An empty or non-JSON body, such as an HTML error page, parses to null instead of
                // throwing, so the status-based message below still applies.
                val parsed = try { JSONObject(text ?: "") } catch (e: Exception) { null }
                if (!resp.isSuccessful) {
                    // For example a 404 with {"message":""} or no JSON body throws
                    // ApiException(404, "HTTP 404").
                    val msg = parsed?.optString("message")?.takeIf { it.isNotEmpty() } ?: ("HTTP ${resp.code}")
                    throw ApiException(resp.code, msg)
                }
                // Absent or JSON-null data becomes null; a non-object data value is returned as is
                // and the callers' as? JSONObject casts turn it into null.
                if (parsed != null && !parsed.isNull("data")) parsed.get("data") else null
            }
        }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        // URLEncoder is form-encoding (space → '+'); convert spaces to %20 for a path segment.
        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        /** The server set in SharedPreferences "debug_server" ("base_url"), e.g. one on this machine. */
        fun debugBaseUrl(context: Context): String? =
            context.getSharedPreferences("debug_server", Context.MODE_PRIVATE).getString("base_url", null)
                ?.trimEnd('/')?.takeIf { it.isNotEmpty() }

        fun parseClaim(d: JSONObject): ClaimData {
            // Three-valued: null when the key is missing or JSON null, otherwise optBoolean, which
            // also accepts "true" and "false" strings.
            val qz = if (d.has("qz_enabled") && !d.isNull("qz_enabled")) d.optBoolean("qz_enabled") else null
            // optJSONArray gives null for a missing or non-array value, and objects() turns that
            // into an empty list.
            val jobs = d.optJSONArray("jobs").objects().map {
                // Numbers are read as strings and then parsed: paper_width_mm "80.0" becomes 80,
                // "abc" becomes null; quantity as BigDecimal keeps "1.5" exact; copy index and
                // total default to 1.
                KitchenJob(
                    id = it.optString("id"), source = it.str("source"),
                    copyIndex = it.optInt("copy_index", 1), copyTotal = it.optInt("copy_total", 1),
                    department = it.str("department"), printerName = it.str("printer_name"),
                    paperWidthMm = it.str("paper_width_mm")?.toDoubleOrNull()?.toInt(),
                    productName = it.str("product_name"), variantName = it.str("variant_name"),
                    quantity = it.str("quantity")?.toBigDecimalOrNull(), note = it.str("note"),
                    tableName = it.str("table_name"), zoneName = it.str("zone_name"),
                    queueNumber = it.str("queue_number"), createdAt = it.str("created_at")
                )
            }
            val docs = d.optJSONArray("documents").objects().map {
                // printerName and html default to "" rather than null; drawer_pin is parsed like
                // paper width.
                DocumentJob(
                    id = it.optString("id"), kind = it.str("kind"), printerName = it.str("printer_name") ?: "",
                    html = it.str("html") ?: "", drawerPin = it.str("drawer_pin")?.toDoubleOrNull()?.toInt()
                )
            }
            // Alerts are null only when "alerts" is missing or not an object; each inner list is
            // empty when its array is absent.
            val alerts = d.optJSONObject("alerts")?.let { a ->
                StationAlerts(
                    qrItems = a.optJSONArray("qr_items").objects().map {
                        QrItemAlert(it.optString("id"), it.str("product_name"), it.str("variant_name"),
                            it.str("quantity")?.toBigDecimalOrNull(), it.str("table_name"))
                    },
                    staffCalls = a.optJSONArray("staff_calls").objects().map {
                        // Staff calls and bill requests share the TableAlert shape and field
                        // names.
                        TableAlert(it.optString("id"), it.str("table_name"), it.str("requested_at"), it.str("note"))
                    },
                    billRequests = a.optJSONArray("bill_requests").objects().map {
                        TableAlert(it.optString("id"), it.str("table_name"), it.str("requested_at"), it.str("note"))
                    },
                    kioskCash = a.optJSONArray("kiosk_cash").objects().map {
                        // Kiosk cash and kiosk paid entries carry only an id and a queue number.
                        KioskAlert(it.optString("id"), it.str("queue_number"))
                    },
                    kioskPaid = a.optJSONArray("kiosk_paid").objects().map {
                        KioskAlert(it.optString("id"), it.str("queue_number"))
                    }
                )
            }
            return ClaimData(qz, jobs, docs, alerts)
        }

        private fun JSONArray?.objects(): List<JSONObject> {
            if (this == null) return emptyList()
            val out = ArrayList<JSONObject>()
            // Non-object entries are skipped, so [{"id":1}, 5, null] yields one object.
            for (i in 0 until length()) optJSONObject(i)?.let { out.add(it) }
            return out
        }

        // Missing, JSON-null or empty values become null.
        private fun JSONObject.str(key: String): String? =
            if (has(key) && !isNull(key)) opt(key).toString().takeIf { it.isNotEmpty() } else null
    }
}
