/*
 * Finds a bonded Bluetooth device that has a fixed address or a name containing "innerprinter" or
 * "inner printer", and opens an RFCOMM socket to it. cancelDiscovery does nothing when scan
 * permission is missing on Android 12 and later. Connecting first tries a socket for
 * SERIAL_PORT_UUID. If that fails, it tries a socket on channel 1 made by reflection, and it
 * closes each socket whose connect fails.
 */
package app.printer.status

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.Locale
import java.util.UUID

object InnerPrinterConnector {
    private val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    @JvmStatic
    fun findInnerPrinter(adapter: BluetoothAdapter): BluetoothDevice? {
        val devices = adapter.bondedDevices ?: emptySet()
        // The address is checked before the name, so a device with a null name can still match by
        // address. A null name becomes empty and never matches by name.
        return devices.firstOrNull { device ->
            val address = device.address.trim().uppercase(Locale.ROOT).trim()
            if (address == "00:11:22:33:44:55") {
                return@firstOrNull true
            }
            val name = device.name?.trim()?.lowercase().orEmpty()
            name.contains("innerprinter") || name.contains("inner printer")
        }
    }

    @JvmStatic
    fun cancelDiscovery(adapter: BluetoothAdapter, context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (adapter.isDiscovering) {
            adapter.cancelDiscovery()
        }
    }

    @JvmStatic
    fun connectInnerPrinter(context: Context, device: BluetoothDevice): BluetoothSocket {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("Bluetooth permission denied.")
        }

        var socket: BluetoothSocket? = null
        return try {
            // The socket is stored before connect() so the catch can close it. If creating the
            // socket threw, socket is still null and closeQuietly skips it.
            device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID).also { socket = it }.apply { connect() }
        } catch (secureError: IOException) {
            PrinterConnector.closeQuietly(socket)
            try {
                device.javaClass
                    .getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    .invoke(device, 1)
                    .let { it as BluetoothSocket }
                    .also { socket = it }
                    .apply { connect() }
            } catch (fallbackError: Exception) {
                PrinterConnector.closeQuietly(socket)
                // Any exception from the reflective attempt, not just an IOException, ends here as
                // an IOException. Its message comes from the fallback error, then from the first
                // attempt, then from the fixed text.
                throw IOException(fallbackError.message ?: secureError.message ?: "InnerPrinter socket connect failed")
            }
        }
    }
}
