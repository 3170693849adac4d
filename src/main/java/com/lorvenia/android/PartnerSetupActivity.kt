package com.lorvenia.android

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Who set this device up: on a fresh install it asks whether a partner did (then takes the
 * partner's code) or the store owner did; with extra `partner_only` (from About) it asks for the
 * code alone.
 */
class PartnerSetupActivity : AppCompatActivity() {
    private lateinit var ui: Ui
    private lateinit var question: LinearLayout
    private lateinit var codeCard: LinearLayout
    private lateinit var codeField: EditText
    private lateinit var registerButton: View
    private lateinit var result: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLang.syncFromWeb(this)
        title = tr("ผู้ติดตั้งเครื่อง", "Device setup")
        ui = Ui(this)
        val partnerOnly = intent.getBooleanExtra("partner_only", false)
        val page = ui.column()
        page.addView(ui.hero(Bi.BRIEFCASE, tr("ใครติดตั้งเครื่องนี้?", "Who set up this device?"), tr(
            "ถ้าตัวแทนจำหน่ายติดตั้งเครื่องให้ กรอกรหัสตัวแทนเพื่อให้ตัวแทนดูแลเครื่องนี้ได้",
            "If a partner set this device up, enter the partner's code so they can look after it")))

        question = ui.card(page)
        question.addView(ui.row(Bi.BRIEFCASE, tr("ตัวแทนจำหน่ายติดตั้งให้", "A partner set it up"),
            tr("มีรหัสตัวแทน", "I have a partner code")) {
            question.visibility = View.GONE
            codeCard.visibility = View.VISIBLE
        }.first)
        question.addView(ui.divider())
        question.addView(ui.row(Bi.SHOP, tr("เจ้าของร้านติดตั้งเอง", "I'm the store owner"),
            tr("ไม่มีตัวแทน", "No partner")) {
            PartnerDevice.setChoice(this, PartnerDevice.CHOICE_OWNER)
            finish()
        }.first)

        codeCard = ui.card(page)
        codeCard.addView(ui.cardTitle(tr("รหัสตัวแทน", "Partner code"), Bi.BRIEFCASE))
        codeField = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT; isSingleLine = true }
        codeCard.addView(codeField, ui.matchWrap(6))
        registerButton = ui.primaryButton(tr("ลงทะเบียน", "Register")) { register() }
        codeCard.addView(registerButton, ui.matchWrap(8))
        result = ui.text("", 14f).apply { visibility = View.GONE }
        codeCard.addView(result, ui.matchWrap(8))

        question.visibility = if (partnerOnly) View.GONE else View.VISIBLE
        codeCard.visibility = if (partnerOnly) View.VISIBLE else View.GONE
        setScreenContent(ScrollView(this).apply { setBackgroundColor(UiColor.PAGE); addView(page) }, showBack = partnerOnly)
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    private fun register() {
        val code = codeField.text.toString().trim()
        if (code.isEmpty()) { codeField.error = tr("กรอกรหัส", "Enter the code"); return }
        ui.setButton(registerButton, enabled = false)
        lifecycleScope.launch {
            try {
                val name = PartnerDevice.register(this@PartnerSetupActivity, code)
                show(tr("ลงทะเบียนกับ $name แล้ว", "Registered with $name"), UiColor.GREEN)
                ui.setButton(registerButton, tr("เสร็จ", "Done"), enabled = true)
                registerButton.setOnClickListener { finish() }
            } catch (e: Exception) {
                show(tr("ลงทะเบียนไม่สำเร็จ: ", "Registration failed: ") + (e.message ?: e.javaClass.simpleName), UiColor.RED)
                ui.setButton(registerButton, enabled = true)
            }
        }
    }

    private fun show(text: String, color: Int) {
        result.text = text
        result.setTextColor(color)
        result.visibility = View.VISIBLE
    }
}
