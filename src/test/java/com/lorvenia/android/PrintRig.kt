package com.lorvenia.android

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice

/** Helpers shared by the printing tests. */
object PrintRig {
    /** Idles the main looper (fake clock on) until [value] gives non-null; IO work runs meanwhile. */
    fun <T> await(value: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /** A LAN receipt printer on 127.0.0.1 keeping the bytes of each connection. */
    class LanPrinter : AutoCloseable {
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        private val jobs = LinkedBlockingQueue<ByteArray>()
        val port get() = server.localPort
        init {
            thread(isDaemon = true) {
                runCatching { while (true) server.accept().use { jobs += it.getInputStream().readBytes() } }
            }
        }
        fun printer(name: String, paperMm: Int = 80) = NetworkPrinter(name, "127.0.0.1", port, paperMm)
        fun next(): ByteArray = await { jobs.poll() }
        override fun close() = server.close()
    }

    /** A bonded Bluetooth device named [name], Bluetooth on and allowed. */
    fun bonded(address: String, name: String): BluetoothDevice {
        shadowOf(app() as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        return adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
        }
    }

    /** What the next socket to [device] is sent. */
    fun btSink(device: BluetoothDevice): InputStream {
        ShadowBluetoothDevice.reset()
        return shadowOf(device.createRfcommSocketToServiceRecord(BluetoothSender.SPP)).outputStreamSink
    }
}

/** Android's print dialog: keeps each job's name and attributes. */
@Implements(PrintManager::class)
class ShadowPrintDialog {
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter?, attrs: PrintAttributes?): PrintJob? {
        jobs += name to attrs
        return null
    }

    companion object { val jobs = mutableListOf<Pair<String, PrintAttributes?>>() }
}
