/*
 * STAND-IN for the app's server, for runs on this machine only: the print-station-agent,
 * partner-device and app-version endpoints that StationApi and AppUpdater call, with their JSON
 * shapes. It issues pairing codes and station tokens, hands out the kitchen jobs, documents and
 * alerts an operator queues (POST JSON to /stub/... while it runs, see README), removes them once
 * reported and logs each result. It is not the real server and keeps everything in memory.
 */
package com.lorvenia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class StubServer(port: Int = 0, private val log: (String) -> Unit = { println("stub server: $it") }) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    private val stores = HashMap<String, String>()          // store id → name
    private val codes = HashMap<String, String>()           // pairing code → store id
    private val tokens = HashMap<String, String>()          // station token → store id
    private val jobs = ArrayList<JSONObject>()              // queued kitchen jobs
    private val documents = ArrayList<JSONObject>()         // queued documents
    private val handedOut = HashSet<String>()               // ids claimed and not yet reported
    private var alerts = JSONObject()
    private val partners = HashMap<String, String>()        // partner code → partner name
    private val partnerDevices = HashMap<String, String>()  // device id → partner code
    private var nextId = 1
    /** Answered to every station call while set: 401 (token revoked) or 403 (no permission). */
    @Volatile var refuse: Int? = null
    @Volatile var qzEnabled = true
    /** The newest app version offered; its APK is served at /downloads/lorvenia.apk. */
    @Volatile var latestVersion = "0.10.0"
    var apk: ByteArray = "stand-in APK".toByteArray()
    val results = ArrayList<String>()

    fun start(): StubServer {
        http.createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { reply(ex, 500, error(e.toString())) } }
        http.start()
        log("listening on $url")
        return this
    }

    fun stop() = http.stop(0)

    @Synchronized fun addStore(id: String, name: String) { stores[id] = name }

    /** A 6-digit pairing code for [storeId], as the web's print station page makes one. */
    @Synchronized fun pairCode(storeId: String): String {
        stores.getOrPut(storeId) { storeId }
        val code = (100000..999999).random().toString()
        codes[code] = storeId
        return code
    }

    @Synchronized fun queueJob(job: JSONObject) = queue(jobs, job)
    @Synchronized fun queueDocument(doc: JSONObject) = queue(documents, doc)
    @Synchronized fun setAlerts(a: JSONObject) { alerts = a }
    @Synchronized fun addPartner(code: String, name: String) { partners[code] = name }

    private fun queue(list: MutableList<JSONObject>, o: JSONObject): String {
        if (!o.has("id")) o.put("id", "j${nextId++}")
        list.add(o)
        log("queued ${o.getString("id")} for ${o.optString("printer_name")}")
        return o.getString("id")
    }

    @Synchronized private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val parts = path.trim('/').split('/')
        when {
            path.startsWith("/stub/") -> operator(ex, parts[1], body)
            path == "/downloads/lorvenia.apk" -> {
                ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) }
            }
            path == "/api/public/app-versions/android/latest" ->
                data(ex, JSONObject().put("version", latestVersion).put("url", "$url/downloads/lorvenia.apk"))
            path == "/api/public/print-station-agent/pair" -> {
                val store = codes.remove(body.optString("code"))
                    ?: return reply(ex, 400, error("Invalid or expired pairing code"))
                val token = "tok-" + java.util.UUID.randomUUID()
                tokens[token] = store
                log("paired ${body.optString("name")} (${body.optString("computer_id")}) with store $store")
                data(ex, JSONObject().put("token", token).put("agent_id", "a${tokens.size}")
                    .put("store_id", store).put("store_name", stores[store]))
            }
            path.matches(Regex("/api/print-station-printers/[^/]+/agents/pair-code")) -> {
                val user = bearer(ex) ?: return reply(ex, 401, error("Sign in first"))
                log("pairing code asked by a signed-in user (${user.length}-character token)")
                data(ex, JSONObject().put("code", pairCode(parts[2])))
            }
            path.startsWith("/api/print-station-agent/") -> station(ex, parts[2], parts.drop(3), body)
            path == "/api/public/partner-devices/register" -> {
                val name = partners[body.optString("code")] ?: return reply(ex, 404, error("Unknown partner code"))
                partnerDevices[body.optString("device_id")] = body.optString("code")
                data(ex, JSONObject().put("partner_name", name).put("partner_code", body.optString("code")))
            }
            path == "/api/public/partner-devices/status" -> {
                val code = partnerDevices[body.optString("device_id")]
                data(ex, JSONObject().put("registered", code != null).put("partner_code", code ?: JSONObject.NULL)
                    .put("partner_name", code?.let { partners[it] } ?: JSONObject.NULL))
            }
            else -> reply(ex, 404, error("Not found"))
        }
    }

    private fun station(ex: HttpExchange, storeId: String, rest: List<String>, body: JSONObject) {
        refuse?.let { return reply(ex, it, error(if (it == 401) "Token revoked" else "Forbidden")) }
        if (tokens[bearer(ex)] != storeId) return reply(ex, 401, error("Invalid token"))
        val all = JSONObject().put("qz_enabled", qzEnabled)
        when (rest.firstOrNull()) {
            "heartbeat" -> { log("heartbeat, printers ${body.optJSONArray("printers")}"); data(ex, JSONObject()) }
            "alerts" -> data(ex, all.put("alerts", alerts))
            "claim" -> {
                val claimed = { list: List<JSONObject> -> JSONArray(list.filter { handedOut.add(it.getString("id")) }) }
                all.put("jobs", claimed(jobs)).put("documents", claimed(documents))
                if (body.optBoolean("alerts")) all.put("alerts", alerts)
                data(ex, all)
            }
            "jobs", "documents" -> {
                val id = rest[1]
                (if (rest[0] == "jobs") jobs else documents).removeAll { it.getString("id") == id }
                handedOut.remove(id)
                val line = "${rest[0]} $id: " + if (body.optBoolean("ok")) "printed" else "failed: ${body.optString("error")}"
                results.add(line); log(line)
                data(ex, JSONObject())
            }
            else -> reply(ex, 404, error("Not found"))
        }
    }

    /** The operator's side: /stub/jobs, /stub/documents, /stub/alerts, /stub/pair-code, ... */
    private fun operator(ex: HttpExchange, what: String, body: JSONObject) {
        val answer: Any = when (what) {
            "jobs" -> queueJob(body)
            "documents" -> queueDocument(body)
            "alerts" -> { setAlerts(body); "ok" }
            "pair-code" -> { addStore(body.optString("store_id", "s1"), body.optString("store_name", "Demo store")); pairCode(body.optString("store_id", "s1")) }
            "partners" -> { addPartner(body.getString("code"), body.getString("name")); "ok" }
            "version" -> { latestVersion = body.getString("version"); "ok" }
            "qz" -> { qzEnabled = body.getBoolean("enabled"); "ok" }
            "refuse" -> { refuse = if (body.isNull("status")) null else body.getInt("status"); "ok" }
            "results" -> JSONArray(results)
            else -> return reply(ex, 404, error("Not found"))
        }
        reply(ex, 200, JSONObject().put("data", answer))
    }

    private fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }

    private fun error(message: String) = JSONObject().put("message", message)
    private fun data(ex: HttpExchange, d: JSONObject) = reply(ex, 200, JSONObject().put("data", d))

    private fun reply(ex: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
