/*
 * Groups a station's current alerts by kind; every list defaults to empty.
 */
package com.lorvenia.android

data class StationAlerts(
    val qrItems: List<QrItemAlert> = emptyList(),
    val staffCalls: List<TableAlert> = emptyList(),
    val billRequests: List<TableAlert> = emptyList(),
    val kioskCash: List<KioskAlert> = emptyList(),
    val kioskPaid: List<KioskAlert> = emptyList()
)
