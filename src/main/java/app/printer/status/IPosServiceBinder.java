/*
 * Lazily binds to the IPOS printer service and blocks the caller until BindingConnection delivers
 * the interface or five seconds pass. Three pieces of state are shared with the connection. The
 * service field is written by onServiceConnected. The lock is used for wait/notify. bindRequested
 * records that bindService accepted a request, so later calls only wait instead of binding again.
 * The actions in serviceActions are tried in order, and the first accepted one stops the loop.
 */
package app.printer.status;

import android.content.Context;
import android.content.Intent;

import util.ContextChecks;

import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class IPosServiceBinder {
    public final Context context;
    public final Object lock;
    /**
     * Null until the connection arrives, and null again after a disconnect.
     */
    public IPosPrinterService service;
    public boolean bindRequested;
    public final BindingConnection connection = new BindingConnection(0, this);

    /** Binds to the IPOS printer service if needed and waits up to five seconds for the connection. */
    public static boolean ensureBound(IPosServiceBinder iPosServiceBinder) {
        Context context = iPosServiceBinder.context;
        String packageName = "com.iposprinter.iposprinterservice";
        // Fast path without taking the lock.
        if (iPosServiceBinder.service != null) {
            return true;
        }
        // If isPackageInstalled reports the package as absent, the method returns false without
        // binding.
        if (!ContextChecks.isPackageInstalled(context, packageName)) {
            return false;
        }
        synchronized (iPosServiceBinder.lock) {
            // Checked again under the lock, because the connection may have arrived since the
            // first check.
            if (iPosServiceBinder.service != null) {
                return true;
            }
            if (!iPosServiceBinder.bindRequested) {
                for (String action : (List<String>) serviceActions) {
                    Intent intent = new Intent();
                    intent.setPackage(packageName);
                    intent.setAction(action);
                    // Flag 1 is Context.BIND_AUTO_CREATE. For example, if the first action is
                    // refused and the second is accepted, bindRequested ends true and the loop
                    // stops.
                    if ((iPosServiceBinder.bindRequested = iPosServiceBinder.context.bindService(intent, iPosServiceBinder.connection, 1))) {
                        break;
                    }
                }
                if (!iPosServiceBinder.bindRequested) {
                    return false;
                }
            }
            // Short 100 ms waits make the loop poll the deadline. wait releases the lock, so
            // onServiceConnected can enter its synchronized block and notify.
            long deadline = System.currentTimeMillis() + 5000L;
            while (iPosServiceBinder.service == null) {
                if (System.currentTimeMillis() >= deadline) {
                    break;
                }
                try {
                    iPosServiceBinder.lock.wait(100L);
                } catch (InterruptedException e) {
                    // An interrupt is rethrown unchecked, which ends the wait and the method.
                    throw sneakyThrow(e);
                }
            }
        }
        // False here means the five seconds passed without a connection.
        return iPosServiceBinder.service != null;
    }

    /**
     * Order matters: the first action is tried before the second.
     */
    public static final List serviceActions = CollectionsKt.listOf(
        "com.iposprinter.iposprinterservice.IPosPrintService",
        "com.iposprinter.iposprinterservice.IPosPrinterService"
    );

    public IPosServiceBinder(Context context) {
        this.context = context;
        this.lock = new Object();
    }

    // Rethrows a checked exception without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
