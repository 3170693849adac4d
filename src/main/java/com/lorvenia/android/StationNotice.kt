package com.lorvenia.android

/**
 * One station notification: a title and text, an optional target [page],
 * whether it should [ring], and the [keys] of the items it covers.
 */
data class StationNotice(
    val title: String,
    val text: String,
    val page: String?,
    val ring: Boolean = false,
    val keys: Set<String> = emptySet()
)
