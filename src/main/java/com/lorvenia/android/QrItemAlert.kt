package com.lorvenia.android

import java.math.BigDecimal

/** A QR-ordered item waiting for the staff to confirm it. */
data class QrItemAlert(
    val id: String,
    val productName: String?,
    val variantName: String?,
    val quantity: BigDecimal?,
    val tableName: String?,
)
