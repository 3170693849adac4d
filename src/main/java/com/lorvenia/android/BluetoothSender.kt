package com.lorvenia.android

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Sends raw ESC/POS bytes to a thermal printer paired over Classic Bluetooth, via
 * the SPP (RFCOMM) profile — just an output byte stream from Android's point of
 * view.
 *
 * Connecting tries these socket kinds in order and keeps the first that connects:
 *
 *  - Secure RFCOMM to the SPP service record.
 *  - Insecure RFCOMM to the SPP service record.
 *  - Hidden `createRfcommSocket(1)` on channel 1, which needs no service discovery.
 */
object BluetoothSender {
    /** SPP/RFCOMM service UUID — the well-known fixed UUID of the Serial Port Profile. */
    val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** Bytes per write. Small writes keep the printer's receive buffer from
     *  overflowing and dropping part of the job. */
    const val CHUNK = 512

    /** Pause between chunks so the printer's buffer can drain. */
    private const val CHUNK_GAP_MS = 8L

    /** True if BLUETOOTH_CONNECT is granted (always true below Android 12). */
    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Null when the BluetoothManager service is unavailable.
     */
    internal fun adapter(context: Context): BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * The devices this device is already bonded with: the built-in printer first,
     * then devices that look like printers, then by name. Throws a readable error
     * when there is no adapter, permission is missing or Bluetooth is off.
     */
    fun pairedDevices(context: Context): List<PairedDevice> {
        val bt = adapter(context)
            ?: throw IllegalStateException(
                tr("เครื่องนี้ไม่มี Bluetooth", "This device has no Bluetooth"))
        if (!hasPermission(context)) {
            throw SecurityException(
                tr("ยังไม่อนุญาตให้แอปใช้ Bluetooth", "The app isn't allowed to use Bluetooth yet"))
        }
        if (!bt.isEnabled) {
            throw IllegalStateException(
                tr("Bluetooth ปิดอยู่ — เปิด Bluetooth ก่อน", "Bluetooth is off. Turn Bluetooth on first"))
        }
        // A null bonded set is treated as no devices.
        return (bt.bondedDevices ?: emptySet())
            .map { d ->
                val name = d.name?.takeIf { it.isNotBlank() } ?: d.address
                // A blank or missing name is replaced by the address, so sorting and the built-in
                // check always have text.
                PairedDevice(
                    name = name,
                    address = d.address,
                    // 0x0600 = major device class "imaging" → printer/scanner.
                    looksLikePrinter = d.bluetoothClass?.majorDeviceClass == 0x0600,
                    builtIn = isBuiltInPrinter(name),
                )
            }
            .sortedWith(
                compareByDescending<PairedDevice> { it.builtIn }
                    .thenByDescending { it.looksLikePrinter }
                    .thenBy { it.name },
            )
    }

    /**
     * Matches after trimming and ignores case.
     */
    fun isBuiltInPrinter(name: String): Boolean = name.trim().equals("InnerPrinter", true)

    /** Paper width of the built-in printer: 80 mm for models starting with T or D, else 58 mm. */
    fun builtInPaperMm(model: String): Int {
        val m = model.trim().uppercase()
        // "T2" and "d1" give 80 mm; "V2" gives 58 mm.
        return if (m.startsWith("T") || m.startsWith("D")) 80 else 58
    }

    /** Connect to [printer]'s paired device and write [data], chunked (see [CHUNK]),
     *  throws [IOException] with a readable message on any failure — no adapter,
     *  permission, Bluetooth off, no or unpaired device, failed connection, or a
     *  dropped connection. [NetworkPrinter.btAddress] must be set — there is no
     *  discovery fallback. */
    suspend fun send(context: Context, printer: NetworkPrinter, data: ByteArray) =
        withContext(Dispatchers.IO) {
            // Built first so every error below names the printer. An empty btName falls back to
            // the address.
            val tag = "\"${printer.name}\" (Bluetooth ${printer.btName.ifEmpty { printer.btAddress }})"
            val bt = adapter(context)
                ?: throw IOException(tr("เครื่องนี้ไม่มี Bluetooth", "This device has no Bluetooth"))
            // Unlike pairedDevices, every failure here is reported as an IOException.
            if (!hasPermission(context)) {
                throw IOException(tr(
                    "ยังไม่อนุญาตให้แอป Lorvenia ใช้ Bluetooth — เปิดหน้าเครื่องพิมพ์ในแอปแล้วกดอนุญาต",
                    "Lorvenia isn't allowed to use Bluetooth. Open the Printers page in the app and allow it"))
            }
            if (!bt.isEnabled) {
                throw IOException(tr(
                    "Bluetooth ของเครื่องนี้ปิดอยู่ — เปิด Bluetooth แล้วลองใหม่",
                    "Bluetooth is off on this device. Turn it on and try again"))
            }
            // Rejects an empty or malformed address up front, because getRemoteDevice throws
            // IllegalArgumentException on one.
            if (!BluetoothAdapter.checkBluetoothAddress(printer.btAddress)) {
                throw IOException(tr(
                    "เครื่องพิมพ์ $tag ยังไม่ได้เลือกเครื่อง Bluetooth",
                    "Printer $tag has no Bluetooth device selected"))
            }
            val remote = bt.getRemoteDevice(printer.btAddress)
            // getRemoteDevice returns an object even for an unknown address, so the bond state is
            // what shows the pairing still exists.
            if (remote.bondState != BluetoothDevice.BOND_BONDED) {
                throw IOException(tr(
                    "เครื่องพิมพ์ $tag ไม่ได้จับคู่กับมือถือนี้แล้ว — จับคู่ใหม่ในการตั้งค่า Bluetooth ของ Android",
                    "Printer $tag is no longer paired with this device. Pair it again in Android's Bluetooth settings"))
            }
            val sock = connect(remote)
                ?: throw IOException(tr(
                    "ต่อเครื่องพิมพ์ $tag ไม่ได้ — ตรวจว่าเปิดเครื่องพิมพ์ อยู่ใกล้ๆ และไม่ได้ต่อค้างกับมือถือ/แท็บเล็ตเครื่องอื่น",
                    "Can't connect to printer $tag. Check it is on, nearby and not connected to another phone/tablet"))
            try {
                val out = sock.outputStream
                // Write in small chunks with a short pause between them so the
                // printer's receive buffer is not overrun. The pause trails the
                // last chunk too, and the drain delay runs before `finally`
                // closes the socket.
                for ((off, len) in chunks(data.size)) {
                    // For 1300 bytes this writes (0,512), (512,512) and (1024,276), pausing 8 ms
                    // after each. The drain wait is then 1300/40 + 300 = 332 ms. For 120000 bytes
                    // it is capped at 3000 ms.
                    out.write(data, off, len)
                    out.flush()
                    delay(CHUNK_GAP_MS)
                }
                // Give the printer time to physically drain before closing.
                delay(drainMillis(data.size))
            } catch (e: IOException) {
                // Any write failure is rewrapped with the printer tag. Earlier chunks may already
                // have printed, so a partial receipt can come out.
                throw IOException(tr(
                    "ส่งงานไปเครื่องพิมพ์ $tag ไม่ครบ: ",
                    "Job to printer $tag was incomplete: ") + e.message)
            } finally {
                // Close errors are swallowed so they can't replace the job's own result or its
                // write error.
                try { sock.close() } catch (_: IOException) {}
            }
        }

    /** Cancel any running discovery (best effort), then try each connection method
     *  in order and return the first socket that actually connected, or null if
     *  all of them failed. */
    internal fun connect(device: BluetoothDevice): BluetoothSocket? {
        // A running discovery slows down or breaks RFCOMM connects, so it is stopped first.
        try {
            val a = BluetoothAdapter.getDefaultAdapter()
            if (a != null && a.isDiscovering) a.cancelDiscovery()
        } catch (_: SecurityException) {
            // Not allowed to touch discovery — connect anyway.
        }
        val attempts: List<() -> BluetoothSocket> = listOf(
            { device.createRfcommSocketToServiceRecord(SPP) },
            { device.createInsecureRfcommSocketToServiceRecord(SPP) },
            {
                // This hidden method is reached by reflection. It opens RFCOMM channel 1 directly,
                // with no SPP service lookup.
                val m = device.javaClass.getMethod(
                    "createRfcommSocket", Int::class.javaPrimitiveType)
                m.invoke(device, 1) as BluetoothSocket
            },
        )
        for (makeSocket in attempts) {
            // If a socket kind can't be created, for example because the hidden method is missing,
            // the next kind is tried.
            val sock = try { makeSocket() } catch (_: Exception) { null } ?: continue
            try {
                // Blocks until connected or failed. In send this runs on the IO dispatcher.
                sock.connect()
                return sock
            } catch (_: Exception) {
                // A socket that failed to connect is closed before the next kind is tried, so it
                // doesn't keep holding the link.
                try { sock.close() } catch (_: IOException) {}
            }
        }
        // Null means all three kinds failed. The caller turns this into a readable error.
        return null
    }

    /** Offset/length pairs that cover [size] bytes in [chunk]-byte pieces. */
    fun chunks(size: Int, chunk: Int = CHUNK): List<Pair<Int, Int>> =
        (0 until size step chunk).map { off -> off to min(chunk, size - off) }

    /** Grace time to let an already-written job print before the socket is
     *  closed: 1 ms per 40 bytes plus a fixed 300 ms, capped at 3 s. */
    fun drainMillis(bytes: Int): Long = (bytes / 40L + 300L).coerceAtMost(3000L)
}
