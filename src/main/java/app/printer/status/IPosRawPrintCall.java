/*
 * Wraps a raw print request as a Function1 whose invoke receives the IPosPrinterCallback. It
 * builds the binder parcel by hand and calls transact on the proxy's remote binder. Both modes
 * send the same payload layout: interface token, byte array, then callback binder. They differ
 * only in transaction code. Both parcels go back to the pool in finally, even when transact
 * throws. The call returns Unit, and a RemoteException escapes unchecked.
 */
package app.printer.status;

import android.os.Parcel;
import android.os.RemoteException;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;
import ipos.IPosPrinterServiceProxy;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Sends raw bytes to the IPOS printer service: mode 0 uses transaction 4, other modes transaction 3. */
public final class IPosRawPrintCall implements Function1 {
    public final IPosPrinterService service;
    public final byte[] data;
    /**
     * Chooses the transaction code only; it is fixed at construction.
     */
    public final int mode;

    public IPosRawPrintCall(IPosPrinterService service, byte[] data, int mode) {
        this.service = service;
        this.data = data;
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.mode) {
                case 0: {
                    byte[] bytes = this.data;
                    IPosPrinterCallback cb = (IPosPrinterCallback) obj;
                    IPosPrinterService svc = this.service;
                    // Only the IPosPrinterServiceProxy of a remote binder works; a local service
                    // object fails this cast.
                    IPosPrinterServiceProxy proxy = (IPosPrinterServiceProxy) svc;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        // The token must match the descriptor the service enforces, or the service
                        // rejects the call.
                        parcel.writeInterfaceToken("com.iposprinter.iposprinterservice.IPosPrinterService");
                        // writeByteArray writes the length followed by the bytes, so the receiving
                        // side reads the array back in one call.
                        parcel.writeByteArray(bytes);
                        // The callback's binder goes into the parcel so the service can report the
                        // result back across processes.
                        parcel.writeStrongInterface(cb);
                        // Flags 0 make this a synchronous call that blocks until the service
                        // replies.
                        proxy.remote.transact(4, parcel, parcel2, 0);
                        // readException rethrows any exception the service wrote into the reply
                        // before returning.
                        parcel2.readException();
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    byte[] bytes = this.data;
                    IPosPrinterCallback cb = (IPosPrinterCallback) obj;
                    IPosPrinterService svc = this.service;
                    // Same cast and layout as mode 0; only the transaction code, 3, differs.
                    IPosPrinterServiceProxy proxy = (IPosPrinterServiceProxy) svc;
                    Parcel parcel = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken("com.iposprinter.iposprinterservice.IPosPrinterService");
                        parcel.writeByteArray(bytes);
                        parcel.writeStrongInterface(cb);
                        proxy.remote.transact(3, parcel, parcel2, 0);
                        parcel2.readException();
                    } finally {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (RemoteException e) {
            // RemoteException is rethrown as is, without a throws clause on invoke.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)", so the compiler
        // treats the branch as ending.
        throw (T) thrown;
    }
}
