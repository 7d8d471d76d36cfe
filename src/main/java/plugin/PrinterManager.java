/*
 * Routes each built-in printer channel call to a task run on its own thread. testConnection
 * becomes a PrinterStatusTask and sendRaw a PrinterDispatchTask, both given this manager as their
 * host. detectBackend chooses between the two printer services by asking whether each one's
 * package is installed. unsupportedResult is the not-ok map, with backend "none", that the tests
 * receive from both methods when no service is installed. The two service binders are made once
 * per manager from the context and kept in public fields.
 */
package plugin;

import android.content.Context;

import app.printer.status.IPosServiceBinder;
import app.printer.status.PrinterDispatchTask;
import app.printer.status.PrinterModel;
import app.printer.status.PrinterStatusTask;
import app.printer.status.WoyouServiceBinder;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import util.ContextChecks;

import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Answers the built-in printer channel through whichever printer service the device has. Every call
 * is answered exactly once, from a background thread, since binding and printing block.
 */
public final class PrinterManager implements PrinterHost, MethodChannel.MethodCallHandler {
    public final Context context;
    public final IPosServiceBinder iposBinder;
    public final WoyouServiceBinder woyouBinder;

    public PrinterManager(Context context) {
        this.context = context;
        this.iposBinder = new IPosServiceBinder(context);
        this.woyouBinder = new WoyouServiceBinder(context);
    }

    /** The iPos service wins when a device has both. */
    public final PrinterModel detectBackend() {
        if (ContextChecks.isPackageInstalled(context, "com.iposprinter.iposprinterservice")) {
            return PrinterModel.IPOS;
        }
        if (ContextChecks.isPackageInstalled(context, "woyou.aidlservice.jiuiv5")) {
            return PrinterModel.SUNMI;
        }
        return PrinterModel.NONE;
    }

    /**
     * A new map on each call; the tests compare it by value, and MainActivityTest reads its
     * "backend" entry.
     */
    public static Map unsupportedResult() {
        return MapsKt.mapOf(new Pair("ok", false), new Pair("backend", "none"),
            new Pair("message", "This device has no built-in printer service. Use a Bluetooth printer instead."));
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Callable task;
        switch (call.method) {
            case "testConnection":
                task = new PrinterStatusTask(this, 1);
                break;
            case "sendRaw":
                byte[] data = call.argument("data");
                // Missing or empty data is answered at once, on the calling thread, before any
                // thread starts.
                if (data == null || data.length == 0) {
                    result.error("invalid_argument", "Missing print data", null);
                    return;
                }
                task = new PrinterDispatchTask(this, data, 1);
                break;
            default:
                result.notImplemented();
                return;
        }
        // One thread per call; an exception from the task is answered as error "printer_error"
        // carrying the exception's toString.
        new Thread(() -> {
            try {
                result.success(task.call());
            } catch (Exception error) {
                result.error("printer_error", error.toString(), null);
            }
        }).start();
    }
}
