package com.lorvenia.android

/** A table's staff call or bill request. */
data class TableAlert(val id: String, val tableName: String?, val requestedAt: String?, val note: String?)
