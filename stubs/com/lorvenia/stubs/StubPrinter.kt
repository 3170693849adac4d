/*
 * STAND-IN for a LAN receipt printer (raw port, like 9100), for runs on this machine only: it
 * accepts connections on a loopback port and saves each job's bytes to a file in [dir].
 */
package com.lorvenia.stubs

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class StubPrinter(private val dir: File, port: Int = 0, private val log: (String) -> Unit = { println("stub printer: $it") }) {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    val jobs = ArrayList<File>()

    fun start(): StubPrinter {
        dir.mkdirs()
        thread(isDaemon = true, name = "stub-printer") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                socket.use {
                    val bytes = it.getInputStream().readBytes()
                    val file = File(dir, "job-${jobs.size + 1}.bin").apply { writeBytes(bytes) }
                    synchronized(jobs) { jobs.add(file) }
                    log("${bytes.size} bytes → $file")
                }
            }
        }
        return this
    }

    fun stop() = server.close()
}
