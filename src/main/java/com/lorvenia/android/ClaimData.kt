package com.lorvenia.android

/** [jobs] + [qzEnabled] (null = ไม่รู้) + [documents] + [alerts] (เตือนทั่วสถานี) **/
data class ClaimData(
    val qzEnabled: Boolean?,
    val jobs: List<KitchenJob>,
    val documents: List<DocumentJob>,
    val alerts: StationAlerts?,
)
