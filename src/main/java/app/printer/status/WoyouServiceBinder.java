/*
 * Serves two unrelated roles that share these fields. Built from a Context, it binds lazily to the
 * Woyou print service. In that role, ensureBound binds once and waits for BindingConnection (mode
 * 1) to fill service and notify lock. The static helpers send hand-written transactions through
 * IWoyouServiceProxy: 7 reads a version string, 8 reads a serial, and 25 sends the int 0. Each
 * helper swallows failures. Built from the five-argument constructor, the fields hold settings
 * strings instead. An instance from that constructor fails the casts in ensureBound.
 */
package app.printer.status;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import util.ContextChecks;

import woyou.IWoyouServiceProxy;
import woyou.aidlservice.jiuiv5.IWoyouService;

import kotlin.text.StringsKt;

public final class WoyouServiceBinder {
    /**
     * Holds a Context or a String, depending on the constructor.
     */
    public final Object context;
    /**
     * Written by BindingConnection on connect and cleared on disconnect.
     */
    public Object service;
    public final Object lock;
    public final Object connection;
    /**
     * Once bindService accepts, this stays true, so later calls only wait on the existing binding.
     */
    public boolean bound;

    public WoyouServiceBinder(Context context) {
        this.context = context;
        this.lock = new Object();
        // Mode 1 makes the connection cast its owner to WoyouServiceBinder.
        this.connection = new BindingConnection(1, this);
    }

    /** Binds to the Woyou printer service if needed and waits up to five seconds for the connection. */
    public static boolean ensureBound(WoyouServiceBinder binder) {
        Context ctx = (Context) binder.context;
        String pkg = "woyou.aidlservice.jiuiv5";
        // Fast path without taking the lock.
        if ((IWoyouService) binder.service != null) return true;
        boolean hasService = ContextChecks.isPackageInstalled(ctx, pkg);
        // If isPackageInstalled reports the package as absent, the method returns false without
        // binding.
        if (!hasService) return false;

        synchronized (binder.lock) {
            // Checked again under the lock in case the connection arrived in between.
            if ((IWoyouService) binder.service != null) return true;
            if (!binder.bound) {
                Intent intent = new Intent();
                intent.setPackage(pkg);
                intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
                // Flag 1 is Context.BIND_AUTO_CREATE.
                binder.bound = ((Context) binder.context).bindService(intent, (BindingConnection) binder.connection, 1);
                if (!binder.bound) return false;
            }
            // For example, a connection after 300 ms wakes the waiter through notifyAll, and the
            // method returns true; with no connection, the loop polls in 100 ms steps and returns
            // false after about five seconds.
            long deadline = System.currentTimeMillis() + 5000L;
            while ((IWoyouService) binder.service == null) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining > 0) {
                    try {
                        // wait releases the lock, so onServiceConnected can take it to notify.
                        binder.lock.wait(100L);
                    } catch (InterruptedException e) {
                        // An interrupt is rethrown unchecked and ends the wait.
                        throw sneakyThrow(e);
                    }
                } else break;
            }
            return (IWoyouService) binder.service != null;
        }
    }

    /**
     * Transaction 7 returns a string, which is trimmed. Any exception or null
     * reply gives "".
     */
    public static String getPrinterVersion(IWoyouService service) {
        try {
            // The cast sits inside the try, so a service that is not the proxy yields "" rather
            // than an exception.
            IWoyouServiceProxy stub = (IWoyouServiceProxy) service;
            String version = null;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
                stub.remote.transact(7, data, reply, 0);
                // Rethrows a service-side exception, which the outer catch turns into "".
                reply.readException();
                version = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            String value = version;
            if (value != null) {
                // trim removes surrounding whitespace; for example, " 1.0 " becomes "1.0".
                String result = StringsKt.trim(value).toString();
                if (result != null) return result;
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads a string from transaction 8 and trims it. A null reply or any exception, including a
     * failed cast, gives "".
     */
    public static String getPrinterSerial(IWoyouService service) {
        try {
            IWoyouServiceProxy stub = (IWoyouServiceProxy) service;
            String serial = null;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
                stub.remote.transact(8, data, reply, 0);
                reply.readException();
                serial = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            String value = serial;
            if (value != null) {
                return StringsKt.trim(value).toString();
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sends transaction 25 with the single int argument 0. Every exception is swallowed, so the
     * caller cannot tell whether the call went through.
     */
    public static void reset(IWoyouService service) {
        try {
            IWoyouServiceProxy stub = (IWoyouServiceProxy) service;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
                data.writeInt(0);
                stub.remote.transact(25, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Exception ignored) {
        }
    }

    /** Holds Flutter library and asset settings in the same fields, with defaults for missing values. */
    public WoyouServiceBinder(String libraryName, String assetsDir, String options, String libraryDir, boolean enabled) {
        // Each argument goes into a differently named field. A null libraryName becomes
        // "libapp.so", a null assetsDir becomes "flutter_assets", and null options become "".
        // libraryDir is stored as given, even when null.
        context = libraryName == null ? "libapp.so" : libraryName;
        service = assetsDir == null ? "flutter_assets" : assetsDir;
        connection = libraryDir;
        lock = options == null ? "" : options;
        // bound holds the enabled flag here rather than a bind result.
        bound = enabled;
    }

    // Rethrows a checked exception without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op, so the checked exception is rethrown unchanged.
        throw (T) thrown;
    }
}
