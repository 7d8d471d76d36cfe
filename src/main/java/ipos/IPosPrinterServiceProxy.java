package ipos;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.iposprinter.iposprinterservice.IPosPrinterService;

/** Client of the iPos printer service: each call is a transaction on its binder, remote. */
public final class IPosPrinterServiceProxy implements IPosPrinterService {
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /** Transaction 1 answers the printer's status code (0 ready). */
    public final int getPrinterStatus() throws RemoteException {
        return transact(1, true);
    }

    /** Transaction 6 resets the printer before a print. */
    public final void initPrinter() throws RemoteException {
        transact(6, false);
    }

    // Sends the descriptor alone; the reply carries an int only where answersInt says so.
    private int transact(int code, boolean answersInt) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.iposprinter.iposprinterservice.IPosPrinterService");
            remote.transact(code, data, reply, 0);
            reply.readException();
            return answersInt ? reply.readInt() : 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
