/*
 * Builds styled Android views in code rather than XML. Sizes are converted with the screen density
 * read at construction, and colors come from UiColor. Small factories (text, icon, rounded,
 * ripple, matchWrap) are combined by larger builders such as hero, card, row and switchRow. Some
 * builders attach the new view to a parent passed in; others return it, or a Pair holding an inner
 * view, for the caller to place and update. The set* helpers later find children by the "label"
 * and "icon" tags the builders assign, so a builder and its setter must agree on those tags.
 */
package com.lorvenia.android

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.res.ResourcesCompat
import kotlin.math.roundToInt

/** Pembantu pembuatan view secara programatik (kolom konten dibatasi lebar 720dp). */
class Ui(private val context: Context) {
    private val density = context.resources.displayMetrics.density
    /**
     * Rounds to the nearest pixel: at density 2.625, dp(1) is 2.625, which becomes 3, and dp(16)
     * is exactly 42.
     */
    fun dp(v: Int): Int = (v * density).roundToInt()

    /**
     * Loaded on first access, so the font resource is read only when the first icon is built; the
     * nullable result is handed straight to the TextView typeface.
     */
    val iconFont: Typeface? by lazy { ResourcesCompat.getFont(context, R.font.bootstrap_icons) }

    fun rounded(color: Int, radiusDp: Int, strokeColor: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radiusDp).toFloat()
            // The border is always 1dp wide; a null stroke color leaves the shape with no border.
            if (strokeColor != null) setStroke(dp(1), strokeColor)
        }

    /**
     * The white rounded drawable is only the ripple mask, clipping the press effect to the same
     * corner radius; content may be null, as in row, where only the ripple is drawn.
     */
    fun ripple(content: Drawable?, radiusDp: Int, color: Int = 0x222563EB): Drawable =
        RippleDrawable(ColorStateList.valueOf(color), content, rounded(Color.WHITE, radiusDp))

    fun matchWrap(top: Int = 0, bottom: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            // Margins are given in dp and converted here; the width always fills the parent.
            topMargin = dp(top); bottomMargin = dp(bottom)
        }

    fun icon(glyph: String, sizeSp: Float, color: Int): TextView = TextView(context).apply {
        text = glyph; typeface = iconFont; textSize = sizeSp; setTextColor(color)
        // Turning off font padding keeps icon-font glyphs centered instead of shifted by the
        // font's extra top and bottom spacing.
        gravity = Gravity.CENTER; includeFontPadding = false
    }

    /** Badge ikon lingkaran. */
    fun iconBadge(glyph: String, sizeDp: Int, iconSp: Float, color: Int, background: Int): FrameLayout =
        FrameLayout(context).apply {
            // An oval drawn in a square sizeDp by sizeDp frame is a circle; the icon fills the
            // frame and centers itself through the gravity set in icon().
            this.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(background) }
            addView(icon(glyph, iconSp, color), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // LinearLayout params are set here so that a plain addView into a LinearLayout, as in
            // hero and row, keeps the square size.
            layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
        }

    fun text(value: CharSequence, sizeSp: Float, color: Int = UiColor.TEXT, bold: Boolean = false,
             center: Boolean = false): TextView = TextView(context).apply {
        text = value; textSize = sizeSp; setTextColor(color)
        if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        if (center) gravity = Gravity.CENTER_HORIZONTAL
        // Line height becomes 1.15 times the font's natural spacing.
        setLineSpacing(0f, 1.15f)
    }

    fun note(value: CharSequence) = text(value, 13f, UiColor.MUTED)

    /** Wadah konten utama — kolom vertikal berpusat, lebar diikat 720dp. */
    fun column(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(8), dp(16), dp(28))
        // Re-centers the content on wide screens: the side padding is half the width beyond 720dp,
        // but never less than 16dp. At density 2 and a width of 2560px, dp(720) is 1440, so side
        // is (2560 - 1440) / 2 = 560px and the content keeps 1440px. At 1080px the difference is
        // negative, so dp(16) wins.
        addOnLayoutChangeListener { v, l, _, r, _, _, _, _, _ ->
            val w = r - l
            val side = maxOf(dp(16), (w - dp(720)) / 2)
            // The padding change is posted rather than applied during the layout pass. The
            // equality check stops the listener from posting again once the padding has settled,
            // which prevents a layout loop.
            if (v.paddingLeft != side) v.post { v.setPadding(side, dp(8), side, dp(28)) }
        }
    }

    /** Hero ikon + judul + subjudul. */
    fun hero(glyph: String, title: String, subtitle: String): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(8), dp(16), dp(8), dp(8))
            // A 96dp circle with a 42sp glyph; the title and subtitle sit 14dp and 4dp below it.
            addView(iconBadge(glyph, 96, 42f, UiColor.BRAND, UiColor.BRAND_SOFT))
            addView(text(title, 20f, bold = true, center = true), matchWrap(14))
            addView(text(subtitle, 14f, UiColor.MUTED, center = true), matchWrap(4))
        }

    /** Kartu putih berbingkai — tempat konten dikelompokkan. */
    fun card(parent: LinearLayout, topDp: Int = 12, paddingDp: Int = 16): LinearLayout {
        val c = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp))
            background = rounded(UiColor.CARD, 14, UiColor.BORDER)
        }
        // The card is attached before it is returned, so callers only need to add children to it.
        parent.addView(c, matchWrap(topDp))
        return c
    }

    /** Judul kelompok kartu (tebal). */
    fun section(parent: LinearLayout, title: String) =
        parent.addView(text(title, 15f, bold = true), matchWrap(22))

    /** Baris judul dalam kartu: ikon berwarna brand + judul. */
    fun cardTitle(title: String, glyph: String? = null): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // A fixed 26dp icon column keeps titles aligned; weight 1 gives the title the
            // remaining width.
            if (glyph != null) addView(icon(glyph, 17f, UiColor.BRAND), LinearLayout.LayoutParams(dp(26), WRAP_CONTENT))
            addView(text(title, 16f, bold = true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }

    /** Dasar tombol: [ikon][label]. */
    private fun buttonBase(label: String, glyph: String?, fg: Int, bg: Drawable,
                           heightDp: Int, onClick: () -> Unit): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            // Clickable and focusable so the ripple background responds to presses and focus.
            isClickable = true; isFocusable = true; background = bg
            minimumHeight = dp(heightDp); setPadding(dp(14), dp(10), dp(14), dp(10))
            glyph?.let {
                addView(icon(it, 17f, fg), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    marginEnd = dp(8)
                })
            }
            val tv = text(label, 15f, fg, bold = true).apply {
                // The "label" tag is what setButton looks up to change this text later.
                gravity = Gravity.CENTER; tag = "label"
            }
            addView(tv)
            setOnClickListener { onClick() }
        }

    /** Tombol utama (CTA). */
    fun primaryButton(label: String, glyph: String? = null, onClick: () -> Unit): LinearLayout =
        buttonBase(label, glyph, Color.WHITE, ripple(rounded(UiColor.BRAND, 12), 12, 0x40FFFFFF), 52, onClick)

    /** Tombol sekunder bertepi abu. */
    fun secondaryButton(label: String, glyph: String? = null, color: Int = UiColor.BRAND, onClick: () -> Unit): LinearLayout =
        buttonBase(label, glyph, color, ripple(rounded(Color.WHITE, 12, 0xFFD5DAE3.toInt()), 12), 46, onClick)

    /** Ganti label dan status aktif sebuah tombol. */
    fun setButton(button: View, label: String? = null, enabled: Boolean? = null) {
        // Because of the null-safe call, a view with no "label"-tagged child keeps its text
        // unchanged.
        label?.let { (button.findViewWithTag<TextView>("label"))?.text = it }
        // Disabling also dims the view to 45% opacity; a null argument leaves that property as it
        // was.
        enabled?.let { button.isEnabled = it; button.alpha = if (it) 1f else 0.45f }
    }

    /**
     * Baris rapi: ikon-badge bulat + judul + subjudul [subtitle] (boleh null/kosong) + chevron.
     * Mengembalikan (baris, view subjudul) agar pemanggil bisa memperbarui teks saat runtime.
     */
    fun row(glyph: String, title: String, subtitle: CharSequence? = null,
            iconColor: Int = UiColor.ICON, iconBg: Int = UiColor.ICON_SOFT,
            chevron: Boolean = true, onClick: (() -> Unit)? = null): Pair<LinearLayout, TextView> {
        // A null subtitle becomes empty text, and both null and empty hide the view. Visibility is
        // set only here, so a caller that later fills in text through the returned TextView must
        // show the view itself.
        val subView = note(subtitle ?: "").apply {
            visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        val r = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(10), dp(4), dp(10))
            addView(iconBadge(glyph, 42, 19f, iconColor, iconBg))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, dp(8), 0)
                addView(text(title, 15f, bold = true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
                addView(subView)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // The chevron appears only on clickable rows, even when chevron is true.
            if (chevron && onClick != null)
                addView(icon(Bi.CHEVRON_RIGHT, 15f, 0xFF9CA3AF.toInt()))
            if (onClick != null) {
                // A ripple with no content draws nothing at rest, so the row stays transparent
                // until pressed.
                background = ripple(null, 10)
                isClickable = true
                setOnClickListener { onClick() }
            }
        }
        return r to subView
    }

    /** Baris info (ikon + label kiri, nilai kanan). */
    fun infoRow(glyph: String, label: String, value: String): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(9), 0, dp(9))
            addView(icon(glyph, 18f, UiColor.ICON), LinearLayout.LayoutParams(dp(30), WRAP_CONTENT))
            addView(text(label, 15f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(text(value, 14f, UiColor.MUTED).apply {
                // Caps the value at 200dp so a long value leaves room for the weighted label; the
                // text aligns to the end edge.
                gravity = Gravity.END; maxWidth = dp(200)
            })
        }

    /** Pil status ●. */
    fun pill(): TextView = TextView(context).apply {
        textSize = 13f; setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        setPadding(dp(12), dp(5), dp(12), dp(5)); gravity = Gravity.CENTER_VERTICAL
    }

    fun setPill(pill: TextView, label: String, color: Int, soft: Int) {
        // Each call builds a new rounded background with a 20dp radius.
        pill.text = "●  $label"; pill.setTextColor(color); pill.background = rounded(soft, 20)
    }

    /** Badge ikon + label. */
    fun badge(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14), dp(7), dp(14), dp(7))
        // setBadge looks up both the "icon" and "label" tags, so pass it views built here.
        addView(icon("", 15f, UiColor.GREEN).apply { tag = "icon" },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(8) })
        addView(text("", 14f, bold = true).apply { tag = "label" })
    }

    fun setBadge(badge: LinearLayout, glyph: String, label: String, color: Int, soft: Int) {
        badge.findViewWithTag<TextView>("icon").apply { text = glyph; setTextColor(color) }
        badge.findViewWithTag<TextView>("label").apply { text = label; setTextColor(color) }
        badge.background = rounded(soft, 20)
    }

    /** Baris ON/OFF: judul (+subjudul) kiri, SwitchCompat kanan. Mengembalikan (baris, switch). */
    fun switchRow(title: String, subtitle: String? = null, checked: Boolean,
                  onChange: (Boolean) -> Unit): Pair<LinearLayout, SwitchCompat> {
        val sw = SwitchCompat(context).apply {
            // The initial state is set before the listener is attached, so building the row does
            // not fire onChange.
            isChecked = checked
            setOnCheckedChangeListener { _, c -> onChange(c) }
        }
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(6), 0, dp(6))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(title, 15f, bold = true))
                if (subtitle != null) addView(note(subtitle))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(12) })
            addView(sw)
            isClickable = true
            // Tapping anywhere on the row toggles the switch, which fires its checked listener and
            // so onChange.
            setOnClickListener { sw.toggle() }
        }
        return row to sw
    }

    /** Baris uji: ikon hasil (✓/✗) + label. */
    fun checkLine(ok: Boolean, label: String): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(5), 0, dp(5))
            // ok selects both the glyph and the color, GREEN or RED.
            addView(icon(if (ok) Bi.CHECK_CIRCLE_FILL else Bi.X_CIRCLE_FILL, 16f, if (ok) UiColor.GREEN else UiColor.RED),
                LinearLayout.LayoutParams(dp(28), WRAP_CONTENT))
            addView(text(label, 14f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }

    fun divider(): View = View(context).apply { setBackgroundColor(UiColor.BORDER) }
        .also { it.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(1)).apply { topMargin = dp(6); bottomMargin = dp(6) } }
}
