/*
 * Sends a byte buffer to a paired Bluetooth printer from call(). It looks the device up through
 * PrinterConnector and then takes one of two paths. An InnerPrinter device gets the whole buffer
 * in a single write over a socket opened with a secure attempt and then a fallback attempt. Any
 * other device gets the buffer in paced slices, then a size-dependent wait, then the connector's
 * trailer bytes. Both paths close their socket in a finally block, and any exception leaves call()
 * unwrapped through sneakyThrow.
 */
package app.printer.status;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import util.PrintUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.ranges.RangesKt;

public final class BluetoothSendTask implements Callable<Object> {
    public final String address;
    public final PrinterConnector connector;
    public final byte[] data;

    public BluetoothSendTask(PrinterConnector connector, String address, byte[] data) {
        this.connector = connector;
        this.address = address;
        this.data = data;
    }

    @Override
    public final Object call() {
        try {
            PrinterConnector connector = this.connector;
            String address = this.address;
            byte[] bytes = this.data;
            BluetoothDevice device = connector.findPairedDevice(address);
            if (device == null) {
                // An unpaired address ends the task early with ok false and a message, not with an
                // exception.
                return K0.o_2.W(new J0.c_2("ok", Boolean.FALSE), new J0.c_2("message", "Printer not found in paired devices. Pair it in Android Settings → Bluetooth first."));
            }
            BluetoothSocket socket = null;
            if (PrinterConnector.isInnerPrinterDevice(device)) {
                try {
                    connector.cancelDiscoveryIfNeeded();
                    BluetoothSocket innerSocket = null;
                    try {
                        innerSocket = connector.createSecureSocket(device);
                        innerSocket.connect();
                    } catch (IOException innerEx) {
                        PrinterConnector.closeQuietly(innerSocket);
                        // When the secure socket fails to connect, it is closed and one fallback
                        // socket is tried. If that also fails, the thrown IOException carries the
                        // fallback's message if it has one, else the first failure's message, else
                        // a fixed text.
                        try {
                            innerSocket = connector.createFallbackSocket(device);
                            innerSocket.connect();
                        } catch (IOException duplicateEx) {
                            PrinterConnector.closeQuietly(innerSocket);
                            String duplicateMessage = duplicateEx.getMessage();
                            if (duplicateMessage == null) {
                                duplicateMessage = innerEx.getMessage();
                                if (duplicateMessage == null) {
                                    duplicateMessage = "InnerPrinter socket connect failed";
                                }
                            }
                            throw new IOException(duplicateMessage);
                        }
                    }
                    // socket is set only after a connect succeeds, so the finally block closes a
                    // connected socket; sockets that failed to connect were closed above.
                    socket = innerSocket;
                    OutputStream paddedStream = socket.getOutputStream();
                    paddedStream.write(bytes, 0, bytes.length);
                    paddedStream.flush();
                    return K0.o_2.W(new J0.c_2("ok", Boolean.TRUE), new J0.c_2("message", "Sent " + bytes.length + " bytes to InnerPrinter"));
                } finally {
                    PrinterConnector.closeQuietly(socket);
                }
            }
            BluetoothSocket duplicateSocket = null;
            try {
                // Other devices connect through connectWithFallback. PrintUtils.splitChunks cuts
                // the buffer into chunks, and each chunk is paced separately.
                duplicateSocket = connector.connectWithFallback(device);
                OutputStream outputStream = duplicateSocket.getOutputStream();
                List escposChunks = PrintUtils.splitChunks(bytes);
                Iterator chunkIterator = escposChunks.iterator();
                int loopIndex = 0;
                while (chunkIterator.hasNext()) {
                    byte[] chunk = (byte[]) chunkIterator.next();
                    loopIndex++;
                    // Each chunk goes out in 512-byte slices with a short pause between them.
                    int end;
                    for (int offset = 0; offset < chunk.length; offset = end) {
                        end = Math.min(offset + 512, chunk.length);
                        outputStream.write(chunk, offset, end - offset);
                        outputStream.flush();
                        if (end < chunk.length) {
                            Thread.sleep(40);
                        }
                    }
                    // A chunk of 12288 bytes or more is followed by 350 ms even when it is the
                    // last chunk. A smaller chunk gets 40 ms only when another chunk follows;
                    // loopIndex counts from one, so loopIndex - 1 is the zero-based position.
                    if (chunk.length >= 12288) {
                        Thread.sleep(350);
                    } else {
                        int chunkIndex = loopIndex - 1;
                        if (chunkIndex < escposChunks.size() - 1) {
                            Thread.sleep(40);
                        }
                    }
                }
                // Wait in proportion to the data size, between 8 and 50 seconds, before the trailing bytes.
                Thread.sleep(RangesKt.coerceIn(8000L + bytes.length / 12, 8000L, 50000L));
                // Example of the wait above: a 120000-byte buffer waits 8000 + 10000 = 18000 ms,
                // and a 600000-byte buffer computes 58000 ms, which is capped at 50000. Only after
                // that wait is the trailer written, and 2 seconds pass before the socket closes.
                outputStream.write(PrinterConnector.TRAILER_BYTES);
                outputStream.flush();
                Thread.sleep(2000);
                return K0.o_2.W(new J0.c_2("ok", Boolean.TRUE), new J0.c_2("message", "Sent " + bytes.length + " bytes"));
            } finally {
                PrinterConnector.closeQuietly(duplicateSocket);
            }
        } catch (Throwable thrown) {
            // InterruptedException from the sleeps and IOException from the sockets both reach the
            // caller unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
