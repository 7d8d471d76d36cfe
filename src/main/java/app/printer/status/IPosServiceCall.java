/*
 * Wraps a call to the IPOS printer service as a Function1 whose argument is the
 * IPosPrinterCallback. It builds the parcel by hand and sends it through the proxy's remote
 * binder. Mode 0 sends the token and the callback on transaction 2. Other modes send the token,
 * the int 150 and then the callback on transaction 5. The outcome arrives later through the
 * callback, not in the reply. Both parcels are recycled in finally, a RemoteException escapes
 * unchecked, and invoke returns Unit.
 */
package app.printer.status;

import android.os.Parcel;
import android.os.RemoteException;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;
import ipos.IPosPrinterServiceProxy;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Calls the IPOS printer service with a callback: mode 0 uses transaction 2, other modes transaction 5. */
public final class IPosServiceCall implements Function1 {
    public final IPosPrinterService service;
    public final int mode;

    public IPosServiceCall(IPosPrinterService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be an IPosPrinterCallback; anything else throws ClassCastException
        // before any parcel is obtained.
        IPosPrinterCallback cb = (IPosPrinterCallback) obj;
        IPosPrinterService svc = this.service;
        int currentMode = this.mode;

        try {
            switch (currentMode) {
                case 0: {
                    // It must be the IPosPrinterServiceProxy that BindingConnection builds for a
                    // remote binder; a local implementation fails this cast.
                    IPosPrinterServiceProxy proxy = (IPosPrinterServiceProxy) svc;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken("com.iposprinter.iposprinterservice.IPosPrinterService");
                        // The callback's binder lets the service call back across processes.
                        parcel.writeStrongInterface(cb);
                        // Synchronous call; flags 0 wait for the reply parcel.
                        proxy.remote.transact(2, parcel, parcel2, 0);
                        // Rethrows an exception that the service recorded in the reply.
                        parcel2.readException();
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                    break;
                }
                default: {
                    // This cast has the same requirement as mode 0.
                    IPosPrinterServiceProxy proxy = (IPosPrinterServiceProxy) svc;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken("com.iposprinter.iposprinterservice.IPosPrinterService");
                        // Arguments are written in the order the service reads them: the int comes
                        // before the callback.
                        parcel.writeInt(150);
                        parcel.writeStrongInterface(cb);
                        proxy.remote.transact(5, parcel, parcel2, 0);
                        parcel2.readException();
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                    break;
                }
            }
        } catch (RemoteException e) {
            // RemoteException leaves unwrapped and unchecked at compile time, so invoke needs no throws
            // clause.
            throw sneakyThrow(e);
        }
        // Unit is returned only when no exception left the switch.
        return Unit.INSTANCE;
    }

    // Rethrows a checked exception without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure turns the cast into a no-op, so the checked exception leaves unchanged.
        throw (T) thrown;
    }
}
