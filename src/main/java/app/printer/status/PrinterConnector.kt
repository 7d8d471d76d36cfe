/*
 * Answers Flutter method-channel calls that list paired Bluetooth devices, test a printer
 * connection and send raw bytes. onMethodCall validates the arguments, picks a timeout and hands a
 * Callable to runWithTimeout. runWithTimeout runs the task on a worker thread and gives a
 * ConnectionWaiter on a second thread the latch, the outcome holders and the channel result. The
 * nested dispatch and send tasks follow the same path: findPairedDevice resolves the address,
 * connectWithFallback opens a socket, and use closes it. Bluetooth steps check the Android 12
 * runtime permissions first; several throw without them, while getBondedDevicesSafe and
 * cancelDiscoveryIfNeeded return quietly.
 */
package app.printer.status

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.meertek.pos.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import plugin.PrinterHost

/**
 * The activity is used only as the Context for permission checks.
 */
class PrinterConnector(@JvmField val context: MainActivity) : MethodChannel.MethodCallHandler, PrinterHost {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "listPaired" -> runWithTimeout(result, PAIRED_LOOKUP_TIMEOUT_MS, app.printer.status.PrinterStatusTask(this, 0))
            "testConnection" -> {
                // A missing address and a blank address both become an empty string, so both get
                // the same invalid_argument error.
                val address = call.argument<String>("address")?.trim().orEmpty()
                if (address.isEmpty()) {
                    result.error("invalid_argument", "Bluetooth address is required", null)
                    return
                }
                // Inner printers get a 6-second window; other addresses use the 12-second lookup
                // timeout.
                val timeoutMs = if (isInnerPrinter(address)) 6_000L else PAIRED_LOOKUP_TIMEOUT_MS
                // Any address runs the task, which answers "Printer not found" for one that is not
                // paired.
                runWithTimeout(result, timeoutMs, app.printer.status.PrinterDispatchTask(this, address, 0))
            }
            "sendRaw" -> {
                val address = call.argument<String>("address")?.trim().orEmpty()
                val data = call.argument<ByteArray>("data")
                if (address.isEmpty()) {
                    result.error("invalid_argument", "Bluetooth address is required", null)
                    return
                }
                // An empty payload is rejected like a missing one, so no task runs for it.
                if (data == null || data.isEmpty()) {
                    result.error("invalid_argument", "Missing print data", null)
                    return
                }
                // Inner printers always get 45 s, whatever the size. For 120,000 bytes to another
                // printer, the estimate is 8,000 + 10,000 = 18,000 ms and the total is 30,000 +
                // 18,000 + 30,000 = 78,000 ms, which is raised to the 90,000 floor. From 640,000
                // bytes, the total reaches the 240,000 ceiling: 160,000 + 50,000 + 30,000.
                val sendTimeoutMs = if (isInnerPrinter(address)) {
                    INNER_SEND_TIMEOUT_MS
                } else {
                    // Scale the time budget with the payload size, within fixed bounds.
                    val estimatedMs = (8_000L + data.size / 12L).coerceIn(8_000L, 50_000L)
                    (data.size / 4L + estimatedMs + SEND_TIMEOUT_MS).coerceIn(90_000L, 240_000L)
                }
                runWithTimeout(result, sendTimeoutMs, app.printer.status.BluetoothSendTask(this, address, data))
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Probes a connection by resolving the inner printer, connecting and closing the socket at
     * once through use. It returns "ok" only when both steps succeed, and a non-inner address
     * fails before any Bluetooth call.
     */
    private inner class PrinterDispatchTask(
        private val connector: PrinterConnector,
        private val address: String,
    ) : Callable<Any> {
        override fun call(): Any {
            if (!isInnerPrinter(address)) {
                throw IllegalArgumentException("Only InnerPrinter is supported.")
            }

            val device = connector.findPairedDevice(address)
                ?: throw IllegalArgumentException("InnerPrinter is not paired in Android.")

            connector.connectWithFallback(device).use { }
            return "ok"
        }
    }

    /**
     * Reads only the bond list, so isPaired is always true and isConnected always false. A null
     * name becomes an empty string.
     */
    private inner class PrinterStatusTask(
        private val connector: PrinterConnector,
    ) : Callable<Any> {
        override fun call(): Any {
            val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: throw IllegalStateException("Bluetooth is not available on this device.")

            if (!adapter.isEnabled) {
                throw IllegalStateException("Bluetooth is not enabled.")
            }

            val devices = connector.getBondedDevicesSafe(adapter)
            return devices.map { device ->
                mapOf(
                    "name" to (device.name ?: ""),
                    "address" to device.address,
                    "isPaired" to true,
                    "isConnected" to false,
                )
            }
        }
    }

    /**
     * Writes the whole payload in one call and flushes before use closes the socket. Its own
     * argument checks throw IOException, whereas the dispatch task throws
     * IllegalArgumentException.
     */
    private inner class BluetoothSendTask(
        private val connector: PrinterConnector,
        private val address: String,
        private val data: ByteArray,
    ) : Callable<Any> {
        override fun call(): Any {
            if (!isInnerPrinter(address)) {
                throw IOException("Only InnerPrinter is supported.")
            }

            val device = connector.findPairedDevice(address)
                ?: throw IOException("InnerPrinter is not paired in Android.")

            connector.connectWithFallback(device).use { socket ->
                socket.outputStream.write(data)
                socket.outputStream.flush()
            }
            return ""
        }
    }

    /**
     * Returns at once without waiting. The worker counts the latch down in finally, even when the
     * task throws, so the latch is released exactly once. The value or the Throwable stays in the
     * Ref holders for ConnectionWaiter.
     */
    fun runWithTimeout(result: MethodChannel.Result, timeoutMs: Long, task: Callable<Any>) {
        val done = CountDownLatch(1)
        val resultRef = Ref.ObjectRef<Any?>()
        val errorRef = Ref.ObjectRef<Throwable?>()

        Thread {
            try {
                resultRef.element = task.call()
            } catch (error: Throwable) {
                errorRef.element = error
            } finally {
                done.countDown()
            }
        }.start()

        Thread(ConnectionWaiter(done, timeoutMs, result, resultRef, errorRef, this)).start()
    }

    fun findPairedDevice(address: String): BluetoothDevice? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("Bluetooth permission denied.")
        }
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw IllegalStateException("Bluetooth is not available on this device.")

        if (!adapter.isEnabled) {
            throw IllegalStateException("Bluetooth is not enabled.")
        }

        val devices = getBondedDevicesSafe(adapter)
        val normalizedAddress = normalizeAddress(address)
        // An exact match on the normalized address comes first, so letter case and surrounding
        // spaces in the argument do not matter.
        val direct = devices.firstOrNull { normalizeAddress(it.address) == normalizedAddress }
        if (direct != null) {
            return direct
        }

        // No exact address match: fall back to any paired InnerPrinter.
        if (isInnerPrinter(address)) {
            // For the argument "innerprinter", no address equals "INNERPRINTER", but
            // isInnerPrinter is true. The first bonded device that looks like an inner printer is
            // then returned, even though its address differs from the argument.
            return devices.firstOrNull { isInnerPrinterDevice(it) }
        }

        return null
    }

    fun connectWithFallback(device: BluetoothDevice): BluetoothSocket {
        // An active scan competes with the connect, so it is stopped first.
        cancelDiscoveryIfNeeded()
        // The socket tried last, closed when its connect fails.
        var socket: BluetoothSocket? = null
        return try {
            createSecureSocket(device).also { socket = it }.apply { connect() }
        } catch (secureError: IOException) {
            closeQuietly(socket)
            try {
                createFallbackSocket(device).also { socket = it }.apply { connect() }
            } catch (fallbackError: IOException) {
                closeQuietly(socket)
                throw IOException(fallbackError.message ?: secureError.message ?: "Bluetooth socket connect failed")
            }
        }
    }

    fun cancelDiscoveryIfNeeded() {
        // Returns silently without an adapter, and on Android 12+ without scan permission.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (adapter.isDiscovering) {
            adapter.cancelDiscovery()
        }
    }

    fun createSecureSocket(device: BluetoothDevice): BluetoothSocket {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("Bluetooth permission denied.")
        }
        return device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
    }

    fun createFallbackSocket(device: BluetoothDevice): BluetoothSocket {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("Bluetooth permission denied.")
        }
        // Calls the device's non-public createRfcommSocket(int) by reflection on channel 1, which
        // skips the UUID service lookup. Reflection errors surface as their own exception types,
        // not as IOException.
        return device.javaClass
            .getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            .invoke(device, 1) as BluetoothSocket
    }

    /**
     * As a member extension, this is resolved ahead of the standard Closeable.use. It runs the
     * block only for a non-null socket and always closes through closeQuietly, so a close failure
     * is swallowed while a block exception still propagates.
     */
    private fun BluetoothSocket?.use(block: (BluetoothSocket) -> Unit) {
        try {
            this?.let(block)
        } finally {
            closeQuietly(this)
        }
    }

    fun getBondedDevicesSafe(adapter: BluetoothAdapter): Set<BluetoothDevice> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            // Missing connect permission yields an empty set instead of an exception, so callers
            // simply see no devices.
            return emptySet()
        }
        return adapter.bondedDevices ?: emptySet()
    }

    companion object {
        private const val PAIRED_LOOKUP_TIMEOUT_MS = 12_000L
        private const val SEND_TIMEOUT_MS = 30_000L
        private const val INNER_SEND_TIMEOUT_MS = 45_000L

        val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        @JvmField
        val TRAILER_BYTES = byteArrayOf(0x1B, 0x64, 0x05, 0x1D, 0x56, 0x41, 0x10)

        @JvmStatic
        fun closeQuietly(socket: BluetoothSocket?) {
            try {
                socket?.close()
            } catch (_: IOException) {
                // Ignore close failures.
            }
        }

        @JvmStatic
        fun describeError(error: Exception): String {
            val message = error.message?.trim().orEmpty()
            val lower = message.lowercase()
            // The order of checks matters: a SecurityException, or any message containing
            // "permission", wins even if the message also mentions a socket. "read failed, socket
            // might closed" maps to the connection hint, and an exception with no message gets the
            // pairing hint.
            return when {
                error is SecurityException || lower.contains("permission") ->
                    "Bluetooth permission denied. Allow Bluetooth access in app settings."
                lower.contains("read failed") || lower.contains("socket") || lower.contains("connect") ->
                    "Could not connect to the printer. Turn it on, confirm it is paired, and stay within range."
                message.isNotEmpty() -> message
                else -> "Bluetooth connection failed. Pair the printer in Android Settings → Bluetooth."
            }
        }

        fun isInnerPrinter(address: String): Boolean {
            // Accepts either a device name or an address, so both "Inner Printer 58" and "
            // 00:11:22:33:44:55 " return true.
            val normalizedName = address.trim().lowercase()
            return normalizedName.contains("innerprinter") ||
                normalizedName.contains("inner printer") ||
                normalizeAddress(address) == "00:11:22:33:44:55"
        }

        @JvmStatic
        fun isInnerPrinterDevice(device: BluetoothDevice): Boolean {
            if (normalizeAddress(device.address) == "00:11:22:33:44:55") {
                return true
            }
            val name = device.name?.trim()?.lowercase().orEmpty()
            return name.contains("innerprinter") || name.contains("inner printer")
        }

        /**
         * The root locale keeps uppercasing independent of the device language, so "aa:bb" and
         * "AA:BB" compare equal.
         */
        fun normalizeAddress(address: String): String =
            address.trim().uppercase(Locale.ROOT).trim()
    }
}
