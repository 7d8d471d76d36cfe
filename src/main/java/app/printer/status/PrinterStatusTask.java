/*
 * Builds a result map for one of two kinds of query: the phone's paired Bluetooth devices, or the
 * state of the built-in printer service. The kind field picks the path, and the source is cast to
 * the matching host type. The Bluetooth path returns ok, devices and, on failure, a message. The
 * printer path detects a backend first, then checks that its service package is installed, binds
 * to it, and queries it. Each printer-path failure becomes a map with ok false, the backend name
 * and a message, rather than an exception.
 */
package app.printer.status;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import com.iposprinter.iposprinterservice.IPosPrinterService;
import ipos.IPosPrinterServiceProxy;

import ordering.SortKeySelector;
import plugin.PrinterHost;
import plugin.PrinterManager;
import util.ContextChecks;
import woyou.aidlservice.jiuiv5.IWoyouService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * Each call reads only the two final fields and builds new maps, so one instance can be called
 * more than once.
 */
public final class PrinterStatusTask implements Callable<Object> {

  public final int kind;

  public final PrinterHost source;

  public PrinterStatusTask(PrinterHost source, int kind) {
    this.kind = kind;
    this.source = source;
  }

  @Override
  public final Object call() {
    // kind 0 lists the paired Bluetooth devices; any other kind reports the built-in printer's state
    switch (kind) {
        case 0:
            {
                // This cast needs a PrinterConnector whenever kind is 0. The cast below needs a
                // PrinterManager for every other kind.
                PrinterConnector handler = (PrinterConnector) source;
                String message;
                Map result;
                List devicesList;
                int sdkInt = Build.VERSION.SDK_INT;
                List emptyList = CollectionsKt.emptyList();
                // The runtime permission check runs only from API 31; a result other than 0
                // (PERMISSION_GRANTED) returns at once with an empty device list.
                if (sdkInt >= 31 && ContextCompat.checkSelfPermission(handler.context, "android.permission.BLUETOOTH_CONNECT") != 0) {
                    return MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("message", "Bluetooth permission denied. Allow Bluetooth access in app settings."), new Pair("devices", emptyList)});
                }
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // A null adapter (no Bluetooth hardware) and a disabled adapter both give the same
                // "not enabled" result.
                if (adapter != null && adapter.isEnabled()) {
                    Set<BluetoothDevice> paired = handler.getBondedDevicesSafe(adapter);
                    ArrayList deviceMaps = new ArrayList(paired.size());
                    for (BluetoothDevice bluetoothDevice : paired) {
                        String deviceName = bluetoothDevice.getName();
                        if (deviceName != null) {
                            // Trimming first means a whitespace-only name such as "  " becomes
                            // empty and is then treated as missing.
                            message = StringsKt.trim(deviceName).toString();
                        } else {
                            message = null;
                        }
                        if (message != null && message.length() != 0) {
                        } else {
                            message = null;
                        }
                        // fall back to the hardware address when the device has no usable name
                        if (message == null) {
                            message = bluetoothDevice.getAddress();
                        }
                        // The address is stored in its own key as well, so a device without a name
                        // shows its address under both keys.
                        String address = bluetoothDevice.getAddress();
                        result = MapsKt.mapOf(new Pair[]{new Pair("name", message), new Pair("address", address), new Pair("isSunmiInnerPrinter", PrinterConnector.isInnerPrinterDevice(bluetoothDevice))});
                        deviceMaps.add(result);
                    }
                    devicesList = deviceMaps;
                    // Zero or one entry needs no sorting, so the list is returned as it is.
                    if (devicesList.size() <= 1) {
                        devicesList = CollectionsKt.toList(devicesList);
                    } else {
                        // Sorting works on an array copy; Arrays.asList then wraps that sorted
                        // array as a fixed-size list.
                        Object[] array = devicesList.toArray(new Object[0]);
                        if (array.length > 1) {
                            Arrays.sort(array, new NameOrderComparator(new SortKeySelector(1)));
                        }
                        devicesList = Arrays.asList(array);
                    }
                    result = MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.TRUE), new Pair("devices", devicesList)});
                } else {
                    result = MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("message", "Bluetooth is not enabled."), new Pair("devices", emptyList)});
                }
                return result;
            }
        default:
            break;
    }
    PrinterManager holder = (PrinterManager) source;
    // 0 = iPos service, 1 = Sunmi service, 2 = no built-in printer backend
    int backend = holder.detectBackend().ordinal();
    if (backend == 0) {
        IPosServiceBinder binder = (IPosServiceBinder) holder.iposBinder;
        // Checking for the package before binding lets a missing service report "not found"
        // instead of a generic connect failure.
        if (!ContextChecks.isPackageInstalled(binder.context, "com.iposprinter.iposprinterservice")) {
            return MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("backend", "ipos"), new Pair("message", "Built-in printer service not found on this device.")});
        }
        // When binding fails, control falls through to the "Could not connect" result below.
        if (IPosServiceBinder.ensureBound(binder)) {
            try {
                IPosPrinterService service = binder.service;
                // The binder can report success while its service reference is still null, so this
                // is checked separately.
                if (service == null) {
                    return MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("backend", "ipos"), new Pair("message", "Built-in printer service disconnected.")});
                }
                int status = ((IPosPrinterServiceProxy) service).getPrinterStatus();
                // Codes 0 to 4 map to fixed words; any other code, for example 7, gives "status
                // 7". The same text fills both the message and the version key.
                String statusText = status != 0 ? status != 1 ? status != 2 ? status != 3 ? status != 4 ? "status " + status : "busy" : "motor overheating" : "head overheating" : "out of paper" : "ready";
                return MapsKt.mapOf(new Pair[]{new Pair("ok", true), new Pair("backend", "ipos"), new Pair("message", "Connected to built-in printer (" + statusText + ")"), new Pair("model", "iPos / Q2"), new Pair("version", statusText)});
            } catch (RemoteException remoteException) {
                Pair[] pairs = new Pair[3];
                pairs[0] = new Pair("ok", false);
                pairs[1] = new Pair("backend", "ipos");
                // Only RemoteException is caught here, and a null message falls back to a generic
                // error text.
                String errorMessage = remoteException.getMessage();
                if (errorMessage == null) {
                    errorMessage = "Built-in printer error";
                }
                pairs[2] = new Pair("message", errorMessage);
                return MapsKt.mapOf(pairs);
            }
        }
        return MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("backend", "ipos"), new Pair("message", "Could not connect to built-in printer service.")});
    }
    // Ordinal 1 continues to the Sunmi path, 2 uses the shared unsupported result, and any other
    // value throws.
    if (backend != 1) {
        if (backend == 2) {
            return PrinterManager.unsupportedResult();
        }
        throw new NoWhenBranchMatchedException();
    }
    WoyouServiceBinder sunmiBinder = (WoyouServiceBinder) holder.woyouBinder;
    // The same installed-package check as the iPos path, against the Sunmi service package.
    if (!ContextChecks.isPackageInstalled((Context) sunmiBinder.context, "woyou.aidlservice.jiuiv5")) {
        return MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("backend", "sunmi"), new Pair("message", "Built-in printer service not found on this device.")});
    }
    if (WoyouServiceBinder.ensureBound(sunmiBinder)) {
        try {
            IWoyouService sunmi = (IWoyouService) sunmiBinder.service;
            if (sunmi == null) {
                return MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("backend", "sunmi"), new Pair("message", "Built-in printer service disconnected.")});
            }
            String serial = WoyouServiceBinder.getPrinterSerial(sunmi);
            String version = WoyouServiceBinder.getPrinterVersion(sunmi);
            // Both parts non-empty gives "serial (version)", for example "ABC (1.2)". A serial
            // without a version gives just "ABC". An empty serial gives the fixed name, whatever
            // the version.
            String label = serial.length() <= 0 || version.length() <= 0 ? serial.length() > 0 ? serial : "Sunmi built-in printer" : serial + " (" + version + ")";
            return MapsKt.mapOf(new Pair[]{new Pair("ok", true), new Pair("backend", "sunmi"), new Pair("message", "Connected to " + label), new Pair("model", serial), new Pair("version", version)});
        } catch (Exception exception) {
            // This catch covers any Exception, not only RemoteException, and uses the same
            // fallback text when the message is null.
            return MapsKt.mapOf(new Pair[]{new Pair("ok", false), new Pair("backend", "sunmi"), new Pair("message", exception.getMessage() != null ? exception.getMessage() : "Built-in printer error")});
        }
    }
    // Reached only when binding to the Sunmi service fails.
    return MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("backend", "sunmi"), new Pair("message", "Could not connect to built-in printer service.")});
  }
}
