/*
 * Keeps a customer page on a secondary display in step with the saved settings and the attached
 * displays. start() registers a display listener on the main looper. Every add, remove or change
 * event, every code change and start() itself lead to refresh(), which dismisses, reuses or
 * recreates the one CustomerPresentation held in presentation. pick() turns Android displays into
 * DisplayInfo records and lets CustomerScreenRules choose among them. lastProblem is shared across
 * the process and reports the last failure, while status() gives the current state as JSON.
 */
package com.lorvenia.android

import android.app.Activity
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import org.json.JSONObject

/**
 * จอลูกค้า = เพจของ Lorvenia บนจอที่ 2 (ดู [CustomerScreenRules]).
 * ใช้ Presentation API ของ Android กับ WebView.
 */
class CustomerScreen(private val activity: Activity) : DisplayManager.DisplayListener {

    private val dm = activity.getSystemService(DisplayManager::class.java)
    private var presentation: CustomerPresentation? = null
    private var started = false

    fun start() {
        // Without this guard, a second start() would register the listener twice.
        if (started) return
        started = true
        dm.registerDisplayListener(this, Handler(Looper.getMainLooper()))
        refresh()
    }

    fun stop() {
        if (!started) return
        started = false
        dm.unregisterDisplayListener(this)
        dismiss()
    }

    /** เปลี่ยนรหัสจอลูกค้า (ถ้ารหัสใช้ได้และต่างจากเดิม) แล้ว refresh; คืนสถานะปัจจุบัน. **/
    fun setCode(code: String): JSONObject {
        val cleaned = CustomerScreenRules.cleanCode(code)
        // An invalid code cleans to null and is not saved. refresh() and status() still run, so
        // the caller gets the current state either way.
        if (cleaned != null && cleaned != CustomerScreenSettings.code(activity)) {
            CustomerScreenSettings.setCode(activity, cleaned)
        }
        refresh()
        return status()
    }

    /** เปิด ปิด หรืออัปเดตจอลูกค้าตามการตั้งค่าและจอที่มี — เรียกทุกครั้งที่จอเปลี่ยน. **/
    fun refresh() {
        // Covers both the stopped and the disabled case. lastProblem keeps its previous text on
        // this path.
        if (!started || !CustomerScreenSettings.enabled(activity)) { dismiss(); return }
        val target = pick(dm)
        if (target == null) {
            dismiss()
            lastProblem = tr("ไม่พบจอที่สอง", "No second screen found")
            return
        }
        val url = CustomerScreenRules.url(
            BuildConfig.APP_ORIGIN, CustomerScreenSettings.code(activity),
            CustomerScreenSettings.hd(activity))

        val shown = presentation
        // On the same display and still showing, only the URL is passed on, and load() itself
        // skips a URL that has not changed.
        if (shown != null && shown.display.displayId == target.displayId && shown.isShowing) {
            shown.load(url)
            return
        }
        // Any earlier presentation, whether on another display or already closed, is dismissed
        // before a new one is built.
        dismiss()
        try {
            val p = CustomerPresentation(activity, target)
            p.setOnDismissListener {
                /** dismiss() ของเราเคลียร์ presentation ไว้ก่อนแล้ว — ที่มาถึงนี่คือถูกปิดจากที่อื่น. **/
                if (presentation === p) presentation = null
            }
            p.show()
            // load() works in either order: if the views are not built yet, the URL waits in
            // pendingUrl.
            p.load(url)
            // Assigned only after show() returns, so a failing show leaves presentation null.
            presentation = p
            lastProblem = null
            Log.i(TAG, "เปิดจอลูกค้าบนจอ #${target.displayId} \"${target.name}\"")
        } catch (e: Exception) {
            // Any exception from building or showing becomes the lastProblem text: the localized
            // prefix, then the exception's simple class name, a colon and its message.
            presentation = null
            lastProblem = tr("เปิดหน้าจอบนจอที่สองไม่ได้: ", "Couldn't open the page on the second screen: ") +
                e.javaClass.simpleName + ": " + e.message
            Log.w(TAG, lastProblem!!)
        }
    }

    /** แสดงแพทเทิร์นทดสอบบนจอลูกค้า.
     *  คืน false = ยังไม่มีจอลูกค้าแสดงอยู่. **/
    fun showTestPattern(): Boolean {
        val shown = presentation ?: return false
        shown.showTest()
        return true
    }

    fun status(): JSONObject {
        // Recomputed on each call, so available and display describe the displays attached at this
        // moment.
        val target = pick(dm)
        return JSONObject()
            .put("available", target != null)
            .put("enabled", CustomerScreenSettings.enabled(activity))
            .put("shown", presentation?.isShowing == true)
            .put("hd", CustomerScreenSettings.hd(activity))
            .put("display", target?.name ?: JSONObject.NULL)
    }

    private fun dismiss() {
        // presentation is cleared before the dialog closes, so the dismiss listener's identity
        // check fails for this call. Exceptions from the dialog's dismiss are ignored.
        val shown = presentation ?: return
        presentation = null
        try { shown.dismiss() } catch (e: Exception) { }
    }

    /** จอถูกเพิ่ม ถอด หรือเปลี่ยน — ตรวจสถานะใหม่ทุกครั้ง. **/
    override fun onDisplayAdded(displayId: Int) { refresh() }
    override fun onDisplayRemoved(displayId: Int) { refresh() }
    override fun onDisplayChanged(displayId: Int) { refresh() }

    companion object {
        private const val TAG = "LorveniaCustomerScreen"
        /** ข้อความปัญหาล่าสุดตอนเปิดจอลูกค้า (null = ไม่มีปัญหา). **/
        @Volatile var lastProblem: String? = null

        /** จอที่ใช้เป็นจอลูกค้า หรือ null — เลือกโดย [CustomerScreenRules.pick]. **/
        fun pick(dm: DisplayManager): Display? {
            // Collects the ids of displays that Android lists in the presentation category, used
            // to flag each DisplayInfo.
            val presentationIds = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
                .map { it.displayId }.toSet()
            val all = dm.displays.toList()
            val infos = all.map { d -> info(d, d.displayId in presentationIds) }
            val id = CustomerScreenRules.pick(infos) ?: return null
            // Maps the chosen id back to its Display, and returns null if no display in the list
            // has that id.
            return all.firstOrNull { it.displayId == id }
        }

        fun info(d: Display, presentationCategory: Boolean): CustomerScreenRules.DisplayInfo {
            val mode = d.mode
            // A null display name becomes an empty string, and width and height are the mode's
            // physical pixels.
            return CustomerScreenRules.DisplayInfo(
                d.displayId,
                d.name ?: "",
                d.flags,
                d.state,
                presentationCategory,
                mode.physicalWidth,
                mode.physicalHeight,
                d.refreshRate,
            )
        }
    }
}
