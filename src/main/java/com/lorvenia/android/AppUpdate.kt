package com.lorvenia.android

/** An app version and its URL. */
data class AppUpdate(val version: String, val url: String)
