/*
 * Wraps one of two actions as a Function1, chosen by the constructor. Mode 0 sends Woyou
 * transaction 4 by hand. It writes the interface token and the ICallback it receives, transacts
 * through the proxy's remote binder, and recycles both parcels. Mode 1 ignores its argument and
 * calls e(null) on the stored handler. Both modes return Unit.
 */
package app.printer.status;

import android.os.Parcel;
import android.os.RemoteException;

import woyou.IWoyouServiceProxy;
import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Mode 0 calls Woyou transaction 4 with a callback; mode 1 completes the handler with null. */
public final class PrinterCall implements Function1 {

    /**
     * Set only by the constructor that is used: 0 for the service form, 1 for the handler form.
     */
    public final int mode;
    public final Object service;

    /**
     * Mode 0: the service must be the IWoyouServiceProxy, or invoke fails its cast.
     */
    public PrinterCall(IWoyouService woyouService) {
        this.mode = 0;
        this.service = woyouService;
    }

    public PrinterCall(g1.c_2 handler, g1.b_2 owner) {
        this.mode = 1;
        this.service = handler;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0: {
                IWoyouService woyouService = (IWoyouService) this.service;
                // In mode 0 the invoke argument must be an ICallback.
                ICallback cb = (ICallback) obj;
                IWoyouServiceProxy proxy = (IWoyouServiceProxy) woyouService;
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
                    parcel.writeStrongInterface(cb);
                    // Synchronous transact; flags 0 block until the service replies.
                    proxy.remote.transact(4, parcel, parcel2, 0);
                    parcel2.readException();
                    // The finally block still recycles both parcels before this value is returned.
                    return Unit.INSTANCE;
                } catch (RemoteException e) {
                    // A RemoteException leaves unchecked and unwrapped.
                    throw sneakyThrow(e);
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }
            default: {
                g1.c_2 handler = (g1.c_2) this.service;
                // Called with null whatever argument invoke received.
                handler.e(null);
                return Unit.INSTANCE;
            }
        }
    }

    // Rethrows a checked exception without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
