package com.lorvenia.android

import android.app.Application
import android.webkit.WebView

class LorveniaApp : Application() {
    override fun onCreate() {
        // Application.onCreate runs before any activity or service starts, so these settings and
        // channels are ready first.
        super.onCreate()
        // อ่าน lang preference ก่อนทุกอย่าง
        AppLang.init(this)
        // ให้ WebView วาดทั้งเอกสาร ไม่ใช่เฉพาะส่วนที่มองเห็น
        WebView.enableSlowWholeDocumentDraw()
        // สร้าง notification channel
        StationService.createChannels(this)
        AppUpdater.createChannel(this)
    }
}
