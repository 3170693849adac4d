package com.lorvenia.android

import android.content.Context

/** Routes an ESC/POS byte stream to whichever transport the target printer uses. */
object PrinterSender {
    suspend fun send(context: Context, printer: NetworkPrinter, data: ByteArray) {
        if (printer.isBluetooth) {
            // One job at a time per Bluetooth device; different printers are not serialized
            // against each other.
            NetworkSender.oneAtATime("bt:${printer.btAddress}") {
                BluetoothSender.send(context, printer, data)
            }
        } else NetworkSender.send(printer, data)
    }
}
