/*
 * Holds one HTML print request with its target printer and an optional drawer pin.
 */
package com.lorvenia.android

data class DocumentJob(
    val id: String,
    val kind: String?,
    val printerName: String,
    val html: String,
    val drawerPin: Int?,
)
