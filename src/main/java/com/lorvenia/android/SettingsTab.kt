package com.lorvenia.android

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

/** The settings screens that share one frame, in tab order. */
enum class SettingsTab(val glyph: String, val th: String, val en: String, val screen: Class<out Activity>) {
    PRINTERS(Bi.PRINTER, "เครื่องพิมพ์", "Printers", PrinterSettingsActivity::class.java),
    CUSTOMER(Bi.DISPLAY, "จอลูกค้า", "Customer display", CustomerScreenActivity::class.java),
    ABOUT(Bi.INFO_CIRCLE, "เกี่ยวกับ", "About", AboutActivity::class.java),
}

/**
 * Shows [content] in the settings frame: the up arrow in the action bar ([showBack]) and, with a
 * [tab], a tab bar whose other tabs open their screens in place of this one.
 */
fun AppCompatActivity.setScreenContent(content: View, tab: SettingsTab? = null, showBack: Boolean = true) {
    supportActionBar?.setDisplayHomeAsUpEnabled(showBack)
    if (tab == null) {
        setContentView(content)
        return
    }
    title = tr(tab.th, tab.en)
    val ui = Ui(this)
    val tabs = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(UiColor.CARD)
        for (t in SettingsTab.values()) {
            val color = if (t == tab) UiColor.BRAND else UiColor.MUTED
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPadding(0, ui.dp(8), 0, ui.dp(8))
                if (t == tab) background = ui.rounded(UiColor.BRAND_SOFT, 0)
                addView(ui.icon(t.glyph, 18f, color))
                addView(ui.text(tr(t.th, t.en), 12f, color, bold = t == tab, center = true))
                if (t != tab) setOnClickListener {
                    startActivity(Intent(this@setScreenContent, t.screen))
                    finish()
                }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
    }
    setContentView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(tabs, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(ui.divider())
        addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    })
}
