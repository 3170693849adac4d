package com.lorvenia.android

/** A Bluetooth device this device is bonded with, as the printer picker lists it. */
data class PairedDevice(
    val name: String,
    val address: String,
    val looksLikePrinter: Boolean,
    val builtIn: Boolean = false,
)
