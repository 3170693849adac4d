/*
 * Gives names to single-character strings that draw Bootstrap Icons glyphs. A glyph shows only
 * where the text is drawn in a font that maps these characters, such as the Bootstrap Icons font.
 * Some names come in pairs, a plain form and a `_FILL` form, and each form has its own separate
 * character.
 */
package com.lorvenia.android

/**
 * Bootstrap Icons glyph literals.
 */
object Bi {
    const val ARROW_REPEAT = "\uF130"
    const val ASPECT_RATIO = "\uF150"
    const val BATTERY_CHARGING = "\uF185"
    const val BELL = "\uF18A"
    const val BLUETOOTH = "\uF682"
    const val BRIEFCASE = "\uF1CC"
    const val CART = "\uF244"
    const val CASH_STACK = "\uF246"
    const val CHAT_DOTS = "\uF24A"
    const val CHECK_CIRCLE_FILL = "\uF26A"
    const val CHEVRON_RIGHT = "\uF285"
    const val CLIPBOARD = "\uF290"
    const val CLOUD_ARROW_DOWN = "\uF295"
    const val CPU = "\uF2D6"
    /**
     * `DISPLAY` and `DISPLAY_FILL` are different characters, so swapping between the outline and
     * filled icon means swapping the constant.
     */
    const val DISPLAY = "\uF302"
    const val DISPLAY_FILL = "\uF301"
    const val EXCLAMATION_CIRCLE_FILL = "\uF332"
    const val FILE_TEXT = "\uF38B"
    const val INFO_CIRCLE = "\uF431"
    const val INFO_CIRCLE_FILL = "\uF430"
    const val JOURNAL_TEXT = "\uF444"
    const val LINK = "\uF470"
    const val PENCIL_SQUARE = "\uF4CA"
    const val PERSON_WORKSPACE = "\uF67A"
    /**
     * `PHONE_VIBRATE` is a separate glyph, not a style of `PHONE`.
     */
    const val PHONE = "\uF4E7"
    const val PHONE_VIBRATE = "\uF4E6"
    const val PLAY_FILL = "\uF4F4"
    const val PLUS_CIRCLE = "\uF4FA"
    const val PRINTER = "\uF501"
    const val PRINTER_FILL = "\uF500"
    const val QUESTION_CIRCLE = "\uF505"
    const val RECEIPT = "\uF50F"
    const val SHARE = "\uF52E"
    const val SHIELD_CHECK = "\uF52F"
    const val SHOP = "\uF543"
    const val STOP_FILL = "\uF592"
    const val TRANSLATE = "\uF658"
    const val TRASH = "\uF5DE"
    const val WIFI = "\uF61C"
    const val WINDOW_STACK = "\uF6D2"
    const val X_CIRCLE_FILL = "\uF622"
}
