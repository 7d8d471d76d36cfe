// Stand-in for the Sunmi (Woyou) printer service, a program of the device that no registry serves: a
// binder that answers the transactions the app's client sends, keeps every raw payload it receives,
// and reports to the callback of each call that carries one. It attaches no interface, so the app
// reaches it through its own client, woyou.IWoyouServiceProxy, as on a device.
package device;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WoyouServiceStandIn extends Binder {
    /** Every raw payload received, in order. */
    public final List<byte[]> payloads = new CopyOnWriteArrayList<>();
    public volatile String serial = "";
    public volatile String version = "";
    /** When set, every call with a callback is reported failed with this text. */
    public volatile String failure;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        data.enforceInterface("woyou.aidlservice.jiuiv5.IWoyouService");
        switch (code) {
            case 4: // prepare, with a callback
                report(data.readStrongBinder());
                break;
            case 7:
                reply.writeNoException();
                reply.writeString(version);
                return true;
            case 8:
                reply.writeNoException();
                reply.writeString(serial);
                return true;
            case 25: // reset
                break;
            case 9: // raw data, with a callback
                payloads.add(data.createByteArray());
                report(data.readStrongBinder());
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        reply.writeNoException();
        return true;
    }

    // The callback's transaction 1 reports success; 3 a failure with an error code and its text.
    private void report(IBinder callback) throws RemoteException {
        String failureText = failure;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("woyou.aidlservice.jiuiv5.ICallback");
            data.writeInt(1);
            if (failureText != null) {
                data.writeString(failureText);
            }
            callback.transact(failureText == null ? 1 : 3, data, reply, 0);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
