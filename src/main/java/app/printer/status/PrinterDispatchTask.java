/*
 * Runs one of two printer jobs from call(), chosen by mode. Mode 0 treats the owner as a
 * PrinterConnector and the payload as a Bluetooth address, and checks that the paired printer can
 * be reached. Any other mode treats the owner as a PrinterManager and the payload as a byte
 * buffer, then prints it through the backend that manager.detectBackend() picks. That backend is
 * either an IPosPrinterService, or the InnerPrinter over Bluetooth with an IWoyouService as
 * fallback, or PrinterManager's unsupported result. Outcomes are returned as results with ok and
 * message entries, print results add a backend entry, and exceptions escaping the switch are
 * rethrown unwrapped.
 */
package app.printer.status;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import com.iposprinter.iposprinterservice.IPosPrinterService;
import ipos.IPosPrinterServiceProxy;
import plugin.PrinterHost;
import plugin.PrinterManager;
import util.PrintUtils;
import woyou.aidlservice.jiuiv5.IWoyouService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class PrinterDispatchTask implements Callable<Object> {
    /**
     * 0 selects the reachability check, and every other value selects printing.
     */
    public final int mode;
    public final PrinterHost owner;
    /**
     * Holds a String address in mode 0 and a byte[] in every other mode; any other type makes the
     * cast in call() throw ClassCastException.
     */
    public final Serializable payload;

    public PrinterDispatchTask(PrinterHost owner, Serializable localBytes, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = localBytes;
    }

    @Override
    public final Object call() {
        try {
            Serializable localBytes = this.payload;
            PrinterHost owner = this.owner;
            switch (mode) {
                case 0:
                    PrinterConnector connector = (PrinterConnector) owner;
                    String address = (String) localBytes;
                    BluetoothDevice device = connector.findPairedDevice(address);
                    if (device == null) {
                        return K0.o_2.W(
                            new J0.c_2("ok", Boolean.FALSE),
                            new J0.c_2("message", "Printer not found in paired devices. Pair it in Android Settings → Bluetooth, then tap Refresh.")
                        );
                    }
                    // A device name that is null or empty after trimming is replaced by the
                    // hardware address, so the message always names something.
                    String trimmedName = device.getName();
                    String deviceName = trimmedName != null ? StringsKt.trim(trimmedName).toString() : null;
                    if (deviceName == null || deviceName.length() == 0) {
                        deviceName = null;
                    }
                    if (deviceName == null) {
                        deviceName = device.getAddress();
                    }
                    // InnerPrinter devices are reported ready with ok true, and no socket is
                    // opened for them.
                    if (PrinterConnector.isInnerPrinterDevice(device)) {
                        String innerMessage = "InnerPrinter ready (" + deviceName + "). Use Built-in connection type on Sunmi for best results.";
                        return K0.o_2.W(
                            new J0.c_2("ok", Boolean.TRUE),
                            new J0.c_2("message", innerMessage)
                        );
                    }
                    // The socket is opened only to prove a connection can be made, and it is
                    // closed on success and on failure alike. An exception from connectWithFallback
                    // is not caught here and reaches the caller through the rethrow at the end.
                    BluetoothSocket socket = null;
                    try {
                        socket = connector.connectWithFallback(device);
                        return K0.o_2.W(
                            new J0.c_2("ok", Boolean.TRUE),
                            new J0.c_2("message", "Connected to " + deviceName + " (" + device.getAddress() + ")")
                        );
                    } finally {
                        PrinterConnector.closeQuietly(socket);
                    }
                default:
                    PrinterManager manager = (PrinterManager) owner;
                    byte[] bytes = (byte[]) localBytes;
                    // The ordinal picks the path: 0 uses the IPos service, 1 tries the
                    // InnerPrinter over Bluetooth and then the Woyou service, and 2 returns the
                    // unsupported result. Any other ordinal throws NoWhenBranchMatchedException.
                    int ordinal = manager.detectBackend().ordinal();
                    if (ordinal == 0) {
                        IPosServiceBinder posBinder = (IPosServiceBinder) manager.iposBinder;
                        // A failed bind and a null service after binding are reported with
                        // different messages, both with ok false and backend ipos.
                        if (!IPosServiceBinder.ensureBound(posBinder)) {
                            return K0.o_2.W(
                                new J0.c_2("ok", Boolean.FALSE),
                                new J0.c_2("backend", "ipos"),
                                new J0.c_2("message", "Could not connect to built-in printer service.")
                            );
                        }
                        IPosPrinterService iposService = posBinder.service;
                        if (iposService == null) {
                            return K0.o_2.W(
                                new J0.c_2("ok", Boolean.FALSE),
                                new J0.c_2("backend", "ipos"),
                                new J0.c_2("message", "Built-in printer service disconnected.")
                            );
                        }
                        try {
                            ((IPosPrinterServiceProxy) iposService).initPrinter();
                            Function1 function0 = new IPosServiceCall(iposService, 0);
                            Map result = PrintUtils.runCall(function0);
                            if (result != null) {
                                Map mutableMap = new LinkedHashMap(result);
                                mutableMap.put("backend", "ipos");
                                return mutableMap;
                            }
                            List chunks = PrintUtils.splitChunks(bytes);
                            // An empty chunk list returns ok false, and no chunk call is made.
                            if (chunks.isEmpty()) {
                                return K0.o_2.W(
                                    new J0.c_2("ok", Boolean.FALSE),
                                    new J0.c_2("backend", "ipos"),
                                    new J0.c_2("message", "Nothing to print.")
                                );
                            }
                            Iterator it = chunks.iterator();
                            while (it.hasNext()) {
                                byte[] chunk = (byte[]) it.next();
                                Function1 function02 = new IPosRawPrintCall(iposService, chunk, 0);
                                Map firstAttempt = PrintUtils.runCall(function02);
                                // Only a failed first attempt is retried; the retry's result decides.
                                Map secondAttempt = firstAttempt == null ? null : PrintUtils.runCall(new IPosRawPrintCall(iposService, chunk, 1));
                                // Example: chunk A gets null on its first attempt, so no retry
                                // runs and the loop moves on. Chunk B gets a map, so the retry
                                // runs. If the retry also returns a map, that copy with backend
                                // ipos becomes the result and later chunks are not sent.
                                if (secondAttempt != null) {
                                    Map mutableMap2 = new LinkedHashMap(secondAttempt);
                                    mutableMap2.put("backend", "ipos");
                                    return mutableMap2;
                                }
                            }
                            // After every chunk has gone out, IPosServiceCall with flag 1 runs,
                            // and a non-null map from it replaces the success result.
                            Function1 function03 = new IPosServiceCall(iposService, 1);
                            Map result2 = PrintUtils.runCall(function03);
                            if (result2 != null) {
                                Map newMap = new LinkedHashMap(result2);
                                newMap.put("backend", "ipos");
                                return newMap;
                            }
                            return K0.o_2.W(
                                new J0.c_2("ok", Boolean.TRUE),
                                new J0.c_2("backend", "ipos"),
                                new J0.c_2("message", "Sent to built-in printer")
                            );
                        } catch (RemoteException remote) {
                            // A RemoteException becomes ok false with its own message, or a fixed
                            // text when the message is null. Other exceptions from this block go
                            // to the outer rethrow.
                            String message = remote.getMessage();
                            return K0.o_2.W(
                                new J0.c_2("ok", Boolean.FALSE),
                                new J0.c_2("backend", "ipos"),
                                new J0.c_2("message", message != null ? message : "Built-in print failed")
                            );
                        } catch (InterruptedException e) {
                            return K0.o_2.W(
                                new J0.c_2("ok", Boolean.FALSE),
                                new J0.c_2("backend", "ipos"),
                                new J0.c_2("message", "Built-in print interrupted.")
                            );
                        }
                    }
                    if (ordinal == 1) {
                        WoyouServiceBinder woyouBinder = (WoyouServiceBinder) manager.woyouBinder;
                        // The binder's context serves both the permission checks and the
                        // InnerPrinter connection.
                        Context context = (Context) woyouBinder.context;
                        int sdkInt = Build.VERSION.SDK_INT;
                        // Try the InnerPrinter over Bluetooth first, then fall back to the printer service.
                        if (sdkInt < 31 || ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == 0) {
                            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (defaultAdapter != null && defaultAdapter.isEnabled()
                                    && InnerPrinterConnector.findInnerPrinter(defaultAdapter) != null) {
                                Map innerResult;
                                // An empty buffer yields a failed result here. That result is
                                // dropped below, so control falls through to the service path.
                                if (bytes.length == 0) {
                                    innerResult = K0.o_2.W(
                                        new J0.c_2("ok", Boolean.FALSE),
                                        new J0.c_2("message", "Nothing to print.")
                                    );
                                } else {
                                    BluetoothAdapter sendAdapter;
                                    BluetoothDevice innerDevice;
                                    // Permission, adapter and InnerPrinter are checked again
                                    // before sending. If any check now fails, innerResult becomes
                                    // null and the service path is used instead.
                                    if ((sdkInt < 31 || ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == 0)
                                            && (sendAdapter = BluetoothAdapter.getDefaultAdapter()) != null
                                            && sendAdapter.isEnabled()
                                            && (innerDevice = InnerPrinterConnector.findInnerPrinter(sendAdapter)) != null) {
                                        BluetoothSocket innerSocket = null;
                                        try {
                                            // Discovery is cancelled before connecting. The whole
                                            // buffer then goes out in one write, with no chunking
                                            // or pauses.
                                            InnerPrinterConnector.cancelDiscovery(sendAdapter, context);
                                            innerSocket = InnerPrinterConnector.connectInnerPrinter(context, innerDevice);
                                            OutputStream outputStream = innerSocket.getOutputStream();
                                            outputStream.write(bytes, 0, bytes.length);
                                            outputStream.flush();
                                            innerResult = K0.o_2.W(
                                                new J0.c_2("ok", Boolean.TRUE),
                                                new J0.c_2("backend", "sunmi-inner-bt"),
                                                new J0.c_2("message", "Sent " + bytes.length + " bytes via InnerPrinter")
                                            );
                                        } catch (IOException ioError) {
                                            String message = ioError.getMessage();
                                            innerResult = K0.o_2.W(
                                                new J0.c_2("ok", Boolean.FALSE),
                                                new J0.c_2("backend", "sunmi-inner-bt"),
                                                new J0.c_2("message", message == null ? "InnerPrinter connection failed" : message)
                                            );
                                        } catch (SecurityException securityError) {
                                            innerResult = K0.o_2.W(
                                                new J0.c_2("ok", Boolean.FALSE),
                                                new J0.c_2("backend", "sunmi-inner-bt"),
                                                new J0.c_2("message", "Bluetooth permission denied.")
                                            );
                                        } finally {
                                            // The socket is closed after success and after failure
                                            // alike. A close error is ignored, so it cannot
                                            // replace innerResult.
                                            if (innerSocket != null) {
                                                try {
                                                    innerSocket.close();
                                                } catch (IOException ignored) {
                                                }
                                            }
                                        }
                                    } else {
                                        innerResult = null;
                                    }
                                }
                                // Only a success returns here, and its backend is relabelled from
                                // sunmi-inner-bt to sunmi. Every failure, including the
                                // empty-buffer case, is discarded and the service path below runs.
                                if (innerResult != null && Boolean.TRUE.equals(innerResult.get("ok"))) {
                                    Map mutableMap4 = new LinkedHashMap(innerResult);
                                    mutableMap4.put("backend", "sunmi");
                                    return mutableMap4;
                                }
                            }
                        }
                        // As with the ipos path, a failed bind and a null service give separate
                        // ok-false results.
                        if (!WoyouServiceBinder.ensureBound(woyouBinder)) {
                            return K0.o_2.W(
                                new J0.c_2("ok", Boolean.FALSE),
                                new J0.c_2("backend", "sunmi"),
                                new J0.c_2("message", "Could not connect to built-in printer service.")
                            );
                        }
                        IWoyouService woyouService = (IWoyouService) woyouBinder.service;
                        if (woyouService == null) {
                            return K0.o_2.W(
                                new J0.c_2("ok", Boolean.FALSE),
                                new J0.c_2("backend", "sunmi"),
                                new J0.c_2("message", "Built-in printer service disconnected.")
                            );
                        }
                        try {
                            // The service is reset, then PrinterCall runs under an 8000 ms limit.
                            // Any exception from that call is swallowed, so printing goes ahead
                            // regardless.
                            WoyouServiceBinder.reset(woyouService);
                            try {
                                PrintUtils.runWithTimeout(8000L, new PrinterCall(woyouService));
                            } catch (Exception ignored) {
                            }
                            List printerChunks = PrintUtils.splitChunks(bytes);
                            if (printerChunks.isEmpty()) {
                                return K0.o_2.W(
                                    new J0.c_2("ok", Boolean.FALSE),
                                    new J0.c_2("backend", "sunmi"),
                                    new J0.c_2("message", "Nothing to print.")
                                );
                            }
                            if (printerChunks.size() == 1) {
                                // A single chunk is handed over as the whole list with flag 0
                                // under a 90000 ms limit. A non-null map from that call is
                                // returned with backend sunmi, and null counts as success.
                                Map localResult = PrintUtils.runWithTimeout(90000L, new RawPrintCall(woyouService, printerChunks, 0));
                                if (localResult != null) {
                                    Map mutableMap5 = new LinkedHashMap(localResult);
                                    mutableMap5.put("backend", "sunmi");
                                    return mutableMap5;
                                }
                                return K0.o_2.W(
                                    new J0.c_2("ok", Boolean.TRUE),
                                    new J0.c_2("backend", "sunmi"),
                                    new J0.c_2("message", "Sent to built-in printer")
                                );
                            }
                            // With several chunks, each chunk is sent on its own with flag 1 and
                            // its own 90000 ms limit. The first non-null map stops the loop and is
                            // returned with backend sunmi.
                            for (Object item : printerChunks) {
                                byte[] chunk2 = (byte[]) item;
                                Map chunkResult = PrintUtils.runWithTimeout(90000L, new RawPrintCall(woyouService, chunk2, 1));
                                if (chunkResult != null) {
                                    Map errorMap = new LinkedHashMap(chunkResult);
                                    errorMap.put("backend", "sunmi");
                                    return errorMap;
                                }
                            }
                            return K0.o_2.W(
                                new J0.c_2("ok", Boolean.TRUE),
                                new J0.c_2("backend", "sunmi"),
                                new J0.c_2("message", "Sent to built-in printer")
                            );
                        } catch (RemoteException remote) {
                            String message = remote.getMessage();
                            return K0.o_2.W(
                                new J0.c_2("ok", Boolean.FALSE),
                                new J0.c_2("backend", "sunmi"),
                                new J0.c_2("message", message != null ? message : "Built-in print failed")
                            );
                        } catch (InterruptedException e) {
                            return K0.o_2.W(
                                new J0.c_2("ok", Boolean.FALSE),
                                new J0.c_2("backend", "sunmi"),
                                new J0.c_2("message", "Built-in print interrupted.")
                            );
                        } catch (Exception failure) {
                            // Unlike the ipos path, any other Exception here also becomes ok
                            // false, using its message or a fixed text.
                            String message = failure.getMessage();
                            return K0.o_2.W(
                                new J0.c_2("ok", Boolean.FALSE),
                                new J0.c_2("backend", "sunmi"),
                                new J0.c_2("message", message != null ? message : "Built-in print failed")
                            );
                        }
                    }
                    if (ordinal == 2) {
                        // Ordinal 2 returns the unsupported result without binding any service.
                        return PrinterManager.unsupportedResult();
                    }
                    // Reached only when the ordinal is greater than 2.
                    throw new NoWhenBranchMatchedException();
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException from connectWithFallback are rethrown
            // unchanged, not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
