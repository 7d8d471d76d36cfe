// Stand-in for the iPos printer service, a program of the device that no registry serves: a binder
// that answers the transactions the app's client sends, keeps every raw payload it receives, and
// reports success to the callback of each call that carries one. It attaches no interface, so the
// app reaches it through its own client, ipos.IPosPrinterServiceProxy, as on a device.
package device;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IPosPrinterServiceStandIn extends Binder {
    /** Every raw payload received, in order. */
    public final List<byte[]> payloads = new CopyOnWriteArrayList<>();
    /** The printer's status code that the service answers; 0 is ready. */
    public volatile int status;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        data.enforceInterface("com.iposprinter.iposprinterservice.IPosPrinterService");
        switch (code) {
            case 1: // status
                reply.writeNoException();
                reply.writeInt(status);
                return true;
            case 6: // reset
                break;
            case 2: // a call with a callback alone
                reportSuccess(data.readStrongBinder());
                break;
            case 5: // a call with an int and a callback
                data.readInt();
                reportSuccess(data.readStrongBinder());
                break;
            case 3: // raw data, either form
            case 4:
                payloads.add(data.createByteArray());
                reportSuccess(data.readStrongBinder());
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        reply.writeNoException();
        return true;
    }

    // The callback's transaction 1 carries the result as an int, 1 for success.
    private static void reportSuccess(IBinder callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.iposprinter.iposprinterservice.IPosPrinterCallback");
            data.writeInt(1);
            callback.transact(1, data, reply, 0);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
