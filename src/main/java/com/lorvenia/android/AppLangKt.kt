@file:JvmName("AppLangKt")

package com.lorvenia.android

/** เลือกสตริง th/en ตาม [AppLang.current] */
fun tr(th: String, en: String): String = if (AppLang.isEn) en else th
