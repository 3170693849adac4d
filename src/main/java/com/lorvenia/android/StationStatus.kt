package com.lorvenia.android

enum class StationState { STOPPED, RUNNING, ERROR }

/** What the station screen shows: the state, its text and the print counters. */
data class StationStatus(
    val state: StationState = StationState.STOPPED,
    val text: String = "",
    val printed: Int = 0,
    val failed: Int = 0,
)
