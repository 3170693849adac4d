/*
 * Carries one kitchen ticket's fields. Every field but id is optional, and copyIndex and copyTotal
 * default to 1, so a single-copy job needs only an id.
 */
package com.lorvenia.android

import java.math.BigDecimal

data class KitchenJob(
    val id: String,
    val source: String? = null,
    val copyIndex: Int = 1,
    val copyTotal: Int = 1,
    val department: String? = null,
    val printerName: String? = null,
    val paperWidthMm: Int? = null,
    val productName: String? = null,
    val variantName: String? = null,
    val quantity: BigDecimal? = null,
    val note: String? = null,
    val tableName: String? = null,
    val zoneName: String? = null,
    val queueNumber: String? = null,
    val createdAt: String? = null,
)
