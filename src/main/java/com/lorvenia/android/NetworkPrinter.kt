/*
 * Holds one printer's connection and paper settings and converts them to and from a JSONObject.
 * fromJson needs only "name"; missing keys fall back to port 9100, 80 mm paper, cutting on, and
 * LAN.
 */
package com.lorvenia.android

import org.json.JSONObject

/**
 * เครื่องพิมพ์เครือข่าย (LAN หรือ Bluetooth)
 */
data class NetworkPrinter(
    val name: String,
    val host: String,
    val port: Int = 9100,
    val paperMm: Int = 80,
    val cut: Boolean = true,
    // connection: "lan" (host:port) หรือ "bluetooth"
    val connection: String = CONNECTION_LAN,
    val btAddress: String = "",
    val btName: String = ""
) {
    /**
     * Any connection string other than "bluetooth" counts as LAN here.
     */
    val isBluetooth: Boolean get() = connection == CONNECTION_BLUETOOTH
    /**
     * Bluetooth printers show btName, or btAddress when the name is empty; LAN printers show host
     * and port, for example "printer:9100".
     */
    val where: String
        get() = if (isBluetooth) "Bluetooth ${btName.ifEmpty { btAddress }}" else "$host:$port"

    /** กว้างพิมพ์เป็น "จุด" ของหัวพิมพ์ */
    val dotsWidth: Int get() = if (paperMm <= 58) 384 else 576

    /**
     * Writes every constructor field under its own name, so fromJson can rebuild an equal printer
     * from the result.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("name", name).put("host", host).put("port", port)
        .put("paperMm", paperMm).put("cut", cut)
        .put("connection", connection).put("btAddress", btAddress).put("btName", btName)

    companion object {
        const val CONNECTION_LAN = "lan"
        const val CONNECTION_BLUETOOTH = "bluetooth"

        // connection ที่ไม่ใช่ "bluetooth" (รวมถึงไม่มีค่า) ถือเป็น "lan"
        fun fromJson(o: JSONObject) = NetworkPrinter(
            name = o.getString("name"),
            host = o.optString("host"),
            port = o.optInt("port", 9100),
            paperMm = o.optInt("paperMm", 80),
            cut = o.optBoolean("cut", true),
            connection = if (o.optString("connection") == CONNECTION_BLUETOOTH) CONNECTION_BLUETOOTH else CONNECTION_LAN,
            btAddress = o.optString("btAddress"),
            btName = o.optString("btName")
        )
    }
}
