/*
 * Builds a standalone offline HTML page that reloads retryUrl. The reload happens when the button
 * is pressed, when the browser fires "online", or every 10 seconds while navigator.onLine is true.
 * It uses location.replace, so the page does not stay in the history.
 */
package com.lorvenia.android

/**
 * หน้า HTML ที่แสดงตอนไม่มีอินเทอร์เน็ต — โหลด retryUrl ใหม่เมื่อกลับมาออนไลน์
 */
object NoInternetPage {

    /**
     * Backslashes are escaped first so the escapes added for quotes are not doubled; a'b becomes
     * a\'b. The characters < and > are percent-encoded so the URL cannot close the script block.
     */
    fun html(retryUrl: String): String {
        // escape retryUrl ก่อนแทรกลงใน string ของ JS
        val safeUrl = retryUrl.replace("\\", "\\\\").replace("'", "\\'")
            .replace("<", "%3C").replace(">", "%3E")
        // ลองใหม่เมื่อเบราว์เซอร์แจ้ง online หรือทุก 10 วินาทีถ้า navigator.onLine
        return """<!DOCTYPE html><html lang="th"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>Lorvenia</title></head>
<body style="font-family:sans-serif;text-align:center;padding:48px 16px;color:#111827;background:#fff">
<h1 style="font-size:22px">ไม่มีการเชื่อมต่ออินเทอร์เน็ต</h1>
<p style="color:#4b5563">ต่อ Wi-Fi หรือเน็ตมือถือแล้ว แอปจะโหลดหน้าให้เอง</p>
<p style="color:#6b7280;font-size:14px">ขายตอนไม่มีเน็ตได้ ถ้าเคยเปิดหน้าขาย (POS) ในแอปนี้ตอนมีเน็ตมาก่อนอย่างน้อยหนึ่งครั้ง</p>
<button onclick="go()" style="margin-top:16px;padding:12px 24px;font-size:16px;font-weight:bold;color:#fff;background:#2563eb;border:0;border-radius:8px">ลองใหม่</button>
<script>
function go(){location.replace('$safeUrl')}
window.addEventListener('online',go);
setInterval(function(){if(navigator.onLine)go()},10000);
</script></body></html>"""
    }
}
