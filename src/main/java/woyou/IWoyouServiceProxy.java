package woyou;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/** Client of the Sunmi (Woyou) printer service: each call is a transaction on its binder, remote. */
public final class IWoyouServiceProxy implements IWoyouService {
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /**
     * Transaction 9 sends raw ESC/POS bytes; the service reports the print's result to callback.
     * RemoteException is rethrown unchecked, as the other calls on this service do.
     */
    public final void sendRawData(byte[] data, ICallback callback) {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
            parcel.writeByteArray(data);
            parcel.writeStrongInterface(callback);
            remote.transact(9, parcel, reply, 0);
            reply.readException();
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    // Rethrows a checked exception without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
