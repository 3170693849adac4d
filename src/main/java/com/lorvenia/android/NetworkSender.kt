/*
 * Sends raw print bytes to a LAN printer over a TCP socket and serialises work per key with
 * coroutine Mutexes kept in one shared map. send locks on "host:port", so jobs for the same
 * printer run one after another, while different printers can proceed in parallel. oneAtATime
 * takes the same per-key locks, so a caller using a printer's "host:port" key also waits for that
 * printer's sends.
 */
package com.lorvenia.android

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * ตัวส่งข้อมูลพิมพ์ไปเครื่องพิมพ์ผ่าน socket
 */
object NetworkSender {

    // lock ต่อ key — งานที่ใช้ key เดียวกันทำทีละงาน
    private val locks = HashMap<String, Mutex>()

    /**
     * The plain HashMap is guarded by synchronized because callers may run on different threads.
     * getOrPut makes equal keys share one Mutex.
     */
    private fun lockFor(key: String): Mutex = synchronized(locks) {
        locks.getOrPut(key) { Mutex() }
    }

    // รัน block โดยถือ lock ของ key นั้นไว้ตลอด
    suspend fun <T> oneAtATime(key: String, block: suspend () -> T): T {
        val mutex = lockFor(key)
        // withLock is inline, so this return leaves oneAtATime directly, and the lock is released
        // even when block throws.
        mutex.withLock { return block() }
    }

    suspend fun send(printer: NetworkPrinter, data: ByteArray) {
        // เรียงงานพิมพ์ต่อเครื่องพิมพ์ (host:port) — ส่งทีละงาน ไม่ขนานกัน
        val lockKey = "${printer.host}:${printer.port}"
        val mutex = lockFor(lockKey)
        mutex.withLock {
            // The blocking socket calls run on the IO dispatcher while the mutex stays held.
            withContext(Dispatchers.IO) {
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(printer.host, printer.port), 5000)
                    socket.soTimeout = 15000
                    val out = socket.getOutputStream()
                    var offset = 0
                    // Writes in chunks of at most 4096 bytes, so 10000 bytes go out as 4096, 4096
                    // and 1808. Empty data only connects and flushes.
                    while (offset < data.size) {
                        val len = minOf(4096, data.size - offset)
                        out.write(data, offset, len)
                        offset += len
                    }
                    out.flush()
                }
            } catch (e: SocketTimeoutException) {
                // This catch must come first because SocketTimeoutException is an IOException. A
                // connect that takes longer than 5000 ms ends up here.
                throw IOException(
                    "เครื่องพิมพ์ \"${printer.name}\" (${printer.host}) ไม่ตอบสนอง " +
                    "— ตรวจว่าเปิดเครื่องและอยู่วง Wi-Fi/LAN เดียวกัน"
                )
            } catch (e: IOException) {
                // Other socket errors are rethrown with the printer's name, address and the
                // original message.
                throw IOException(
                    "ต่อเครื่องพิมพ์ \"${printer.name}\" (${printer.host}:${printer.port}) ไม่ได้: ${e.message}"
                )
            }
            }
        }
    }
}
