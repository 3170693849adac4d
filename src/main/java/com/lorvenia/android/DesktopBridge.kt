/*
 * Connects an Android WebView page to native printing, cash drawer, full-screen, station and
 * customer-screen actions through a web message channel. install registers a listener named
 * lorveniaNative for the app origin only. Where document-start scripts are supported, it also
 * injects SCRIPT before page code runs; otherwise onPageStarted injects SCRIPT when a page of that
 * origin starts loading. The injected script numbers each call, posts a JSON request and keeps a
 * pending promise for it. onMessage runs the request in the coroutine scope and posts back a reply
 * with the same id, an ok flag, the result and the error, except for systemPrint, which gets no
 * reply.
 */
package com.lorvenia.android

import android.net.Uri
import android.util.Log
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * สะพาน `window.lorveniaNative` — Android (WebView) ↔ หน้าเว็บของแอป.
 *
 * หน้าเว็บเรียกคำสั่ง (พิมพ์ / ลิ้นชักเงิน / เต็มจอ / Station / จอลูกค้า) ผ่าน
 * `window.lorveniaDesktop`; native ทำงานจริงแล้วตอบกลับด้วย `lorveniaReply`.
 */
class DesktopBridge(
    private val scope: CoroutineScope,
    private val service: PrintService,
    private val systemPrinter: SystemPrinter,
    private val printerNames: () -> List<String>,
    private val isFullScreen: () -> Boolean,
    private val toggleFullScreen: () -> Boolean,
    /** เปิดหน้าจอ Station — รับค่า autoPair จากหน้าเว็บ */
    private val openStation: (Boolean) -> Unit = {},
    /** สถานะจอ Station สำหรับ `window.lorveniaDesktop.stationStatus()`. */
    private val stationStatus: () -> JSONObject = { JSONObject() },
    /** แสดงจอลูกค้าด้วยรหัส `code` จากหน้าเว็บ. */
    private val showCustomerScreen: (String) -> JSONObject = { JSONObject() },
    /** สถานะจอลูกค้าสำหรับ `window.lorveniaDesktop.customerScreenStatus()`. */
    private val customerScreenStatus: () -> JSONObject = { JSONObject() },
    /** ข้อมูลเครื่องสำหรับ `window.lorveniaDesktop.partnerDevice()`; คืน null ได้. */
    private val partnerDevice: () -> JSONObject? = { null },
) {
    /** web message listener รองรับในเครื่องนี้ไหม */
    val supported: Boolean =
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
    // Checked once at construction; it decides whether install or onPageStarted injects SCRIPT.
    private val documentStart: Boolean =
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)

    /** ลงทะเบียน listener และสคริปต์ (ถ้าเครื่องรองรับ document-start) */
    fun install(web: WebView) {
        // Without listener support nothing is registered, and onPageStarted also returns early, so
        // the page never gets window.lorveniaDesktop.
        if (!supported) return
        // The same one-origin set limits both the listener and the document-start script.
        val allowed = setOf(ORIGIN)

        // The origin and frame are checked again in onMessage before any command runs.
        WebViewCompat.addWebMessageListener(web, "lorveniaNative", allowed) { _, message, sourceOrigin, isMainFrame, reply ->
            onMessage(message, sourceOrigin, isMainFrame, reply)
        }
        if (documentStart) {
            WebViewCompat.addDocumentStartJavaScript(web, SCRIPT, allowed)
        }
    }

    /** fallback เมื่อไม่รองรับ document-start: ฉีดสคริปต์ตอนหน้าของ origin แอปเริ่มโหลด */
    fun onPageStarted(web: WebView, url: String?) {
        // When document-start injection is active the script is already in place, so this path
        // returns. The script also returns by itself if window.lorveniaDesktop already exists.
        if (!supported || documentStart) return
        // A null or unparsable URL stops here without injecting anything.
        val host = url?.let { Uri.parse(it) } ?: return
        // Only scheme and host are compared, since Uri.host leaves out the port. A URL on the app
        // host with any path or query matches.
        if ("${host.scheme}://${host.host}" == ORIGIN) {
            web.evaluateJavascript(SCRIPT, null)
        }
    }

    /** บอกหน้าเว็บว่าสถานะเต็มจอเปลี่ยน */
    fun notifyFullScreen(web: WebView, on: Boolean) {
        // The event is dispatched only when the bridge object exists, so pages without the script
        // ignore it. The value of on is written into the JavaScript as the literal true or false.
        web.evaluateJavascript(
            "window.lorveniaDesktop && window.dispatchEvent(new CustomEvent(" +
                "'lullaposfullscreenchange', { detail: { fullScreen: $on } }))",
            null
        )
    }

    private fun onMessage(
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        reply: JavaScriptReplyProxy
    ) {
        if (!isMainFrame || "${sourceOrigin.scheme}://${sourceOrigin.host}" != ORIGIN) return
        // Null data or text that is not a JSON object returns here without posting any reply.
        val msg = try {
            JSONObject(message.data ?: return)
        } catch (_: Exception) {
            return
        }
        // Missing keys fall back to defaults: method becomes an empty string, which reaches the
        // else branch and produces an error reply, and id becomes 0.
        val method = msg.optString("lorvenia")
        val id = msg.optInt("id")
        val args = msg.optJSONObject("args") ?: JSONObject()

        // systemPrint (ไม่มี reply) → หน้าต่างพิมพ์ของระบบ Android
        if (method == "systemPrint") {
            Log.i(TAG, "window.print() จากหน้าเว็บ → หน้าต่างพิมพ์ของ Android")
            // Runs directly on the listener callback, outside scope. The id 0 the script sends is
            // never read.
            systemPrinter.printHtml(args.optString("html"), args.optString("title"), true)
            return
        }

        // Each request runs in its own coroutine, so replies can arrive in a different order from
        // the calls. The script matches each reply by its id.
        scope.launch {
            var resultValue: Any? = null
            var error: String? = null
            try {
                // Any exception from a branch is caught below and becomes ok false. This includes
                // the one thrown by first() when printerNames() returns an empty list.
                resultValue = when (method) {
                    "printers" -> JSONArray(printerNames())
                    "defaultPrinter" -> printerNames().first()
                    "isFullScreen" -> isFullScreen()
                    "toggleFullScreen" -> toggleFullScreen()
                    "openStation" -> {
                        // optBoolean gives false when autoPair is missing. The true result only
                        // means the callback returned.
                        openStation(args.optBoolean("autoPair"))
                        true
                    }
                    "stationStatus" -> stationStatus()
                    "showCustomerScreen" -> showCustomerScreen(args.optString("code"))
                    "customerScreenStatus" -> customerScreenStatus()
                    "partnerDevice" -> partnerDevice()
                    "printHtml" -> {
                        val printer = args.optString("printer")
                        // An empty or missing kind is passed to the service as null rather than as
                        // an empty string.
                        val kind = args.optString("kind").takeIf { it.isNotEmpty() }
                        val html = args.optString("html")
                        service.printHtml(printer, kind, html)
                        true
                    }
                    "printImage" -> {
                        val printer = args.optString("printer")
                        val data = args.optString("data")
                        // widthMm is null when the key is missing, is JSON null, or is not
                        // numeric, because optDouble returns NaN in that case. For example, 58
                        // gives 58.0 and "abc" gives null.
                        val widthMm = if (args.has("widthMm") && !args.isNull("widthMm")) {
                            args.optDouble("widthMm").takeIf { !it.isNaN() }
                        } else null
                        service.printImage(printer, data, widthMm)
                        true
                    }
                    "openCashDrawer" -> {
                        val printer = args.optString("printer")
                        // Any pin other than 5 becomes 2, including a missing pin, which optInt
                        // reads as 0. For example, pin 3 is sent as 2. The script applies the same
                        // rule before posting.
                        val pin: Int = if (args.optInt("pin") == 5) 5 else 2
                        service.openCashDrawer(printer, pin)
                        true
                    }
                    else -> throw UnsupportedOperationException("ไม่รู้จักคำสั่ง $method")
                }
            } catch (e: Exception) {
                // Falls back to the exception's simple class name, so a failed request always
                // carries a non-null error string.
                error = e.message ?: e.javaClass.simpleName
                Log.w(TAG, "พิมพ์จากหน้าเว็บไม่สำเร็จ ($method): $error")
            }
            // A null result, from a failure or from partnerDevice returning null, is sent as JSON
            // null. The script resolves with result when ok is true; otherwise it rejects with
            // error, or with 'print failed' if error is empty.
            reply.postMessage(
                JSONObject()
                    .put("lorveniaReply", id)
                    .put("ok", error == null)
                    .put("result", resultValue ?: JSONObject.NULL)
                    .put("error", error ?: JSONObject.NULL)
                    .toString()
            )
        }
    }

    // Holds the origin and script shared by install, onPageStarted and onMessage.
    companion object {
        private const val TAG = "LorveniaBridge"
        private const val ORIGIN = BuildConfig.APP_ORIGIN

        /**
         * สคริปต์ที่ฉีดเข้าหน้าเว็บ (เฉพาะ top frame): สร้าง `window.lorveniaDesktop`
         * ที่เรียก native ผ่าน `lorveniaNative` และแทนที่ `window.print`.
         */
        val SCRIPT = """
            (() => {
              if (window !== window.top || window.lorveniaDesktop || !window.lorveniaNative) return;
              const nativeBridge = window.lorveniaNative;
              const pending = new Map();
              let seq = 0;
              nativeBridge.addEventListener('message', (e) => {
                let m;
                try { m = JSON.parse(e.data); } catch (_) { return; }
                if (!m || m.lorveniaReply == null || !pending.has(m.lorveniaReply)) return;
                const p = pending.get(m.lorveniaReply);
                pending.delete(m.lorveniaReply);
                m.ok ? p.resolve(m.result) : p.reject(new Error(m.error || 'print failed'));
              });
              const call = (method, args) => new Promise((resolve, reject) => {
                const id = ++seq;
                pending.set(id, { resolve, reject });
                nativeBridge.postMessage(JSON.stringify({ lorvenia: method, id, args: args || {} }));
              });
              const bridge = Object.freeze({
                version: 1,
                platform: 'android',
                printers: () => call('printers'),
                defaultPrinter: () => call('defaultPrinter'),
                printHtml: (printer, kind, html) => call('printHtml', { printer, kind, html }),
                printImage: (printer, base64Png, widthMm) => call('printImage', { printer, data: base64Png, widthMm }),
                isFullScreen: () => call('isFullScreen'),
                toggleFullScreen: () => call('toggleFullScreen'),
                openCashDrawer: (printer, pin) => call('openCashDrawer', { printer, pin: pin === 5 ? 5 : 2 }),
                openStation: (autoPair) => call('openStation', { autoPair: !!autoPair }),
                stationStatus: () => call('stationStatus'),
                showCustomerScreen: (code) => call('showCustomerScreen', { code: String(code || '') }),
                customerScreenStatus: () => call('customerScreenStatus'),
                partnerDevice: () => call('partnerDevice'),
              });
              Object.defineProperty(window, 'lorveniaDesktop', { value: bridge, writable: false, configurable: false });
              // Android WebView ไม่มีกล่องพิมพ์ของตัวเอง — ถ่ายสำเนาหน้า "ตอนนี้" (หน้าเว็บเปิดพื้นที่พิมพ์ → print() → ซ่อนทันที)
              // แล้วให้ Android เปิดหน้าต่างพิมพ์จากสำเนานั้น
              // สำเนาไม่เอาสคริปต์ — สคริปต์ของหน้าจะทำงานซ้ำในสำเนา (เปลี่ยนหน้า/เรียก API/สั่งพิมพ์ซ้ำ)
              const snapshot = () => {
                const copy = document.documentElement.cloneNode(true);
                copy.querySelectorAll('script, video, audio, iframe').forEach((n) => n.remove());
                return '<!DOCTYPE html>' + copy.outerHTML;
              };
              window.print = function () {
                try {
                  nativeBridge.postMessage(JSON.stringify({ lorvenia: 'systemPrint', id: 0,
                    args: { html: snapshot(), title: document.title } }));
                } catch (_) {}
              };
            })();
        """.trimIndent()
    }
}
