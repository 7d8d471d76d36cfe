/*
 * Implements the callback binder that the IPOS printer service calls back into. It records the
 * outcome of a print in atomics shared with whoever created it. Transaction 1 carries the result:
 * a failure sets failed and errorMessage, and either outcome counts down doneLatch. Only the first
 * result is kept, because later results lose the compareAndSet, so the latch is counted down at
 * most once per stub. Transaction 2 is read and ignored.
 */
package app.printer.status;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class IPosPrinterCallbackStub extends Binder implements IPosPrinterCallback {
    public final AtomicBoolean finished;
    public final AtomicBoolean failed;
    public final AtomicReference errorMessage;
    public final CountDownLatch doneLatch;

    public IPosPrinterCallbackStub(AtomicBoolean atomicBoolean, AtomicBoolean atomicBoolean2,
                                     AtomicReference atomicReference, CountDownLatch countDownLatch) {
        this.finished = atomicBoolean;
        this.failed = atomicBoolean2;
        this.errorMessage = atomicReference;
        this.doneLatch = countDownLatch;
        // attachInterface registers this object as the local implementation, so
        // queryLocalInterface with the same descriptor returns it in-process.
        attachInterface(this, "com.iposprinter.iposprinterservice.IPosPrinterCallback");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        int transactionCode = 1;
        // Codes 1 through 0xffffff are the user transaction range; enforceInterface checks the
        // caller's interface token and throws SecurityException on a mismatch.
        if (code >= transactionCode && code <= 0xffffff)
            data.enforceInterface("com.iposprinter.iposprinterservice.IPosPrinterCallback");
        // This code is IBinder.INTERFACE_TRANSACTION, which asks the binder for its descriptor.
        if (code == 1598968902) {
            reply.writeString("com.iposprinter.iposprinterservice.IPosPrinterCallback");
            return true;
        }
        switch (code) {
            case 1:
                // A nonzero int means success. For example, 0 gives printResult false, so failed
                // becomes true and the message is "Print command rejected".
                boolean printResult = data.readInt() != 0 ? true : false;
                String errorMessage = printResult ? null : "Print command rejected";
                // Only the first result is recorded.
                if (this.finished.compareAndSet(false, true)) {
                    if (!printResult) {
                        this.failed.set(true);
                        this.errorMessage.set(errorMessage != null ? errorMessage : "Print failed");
                    }
                    this.doneLatch.countDown();
                }
                reply.writeNoException();
                return true;
            case 2:
                // The string argument of transaction 2 is consumed and dropped.
                data.readString();
                reply.writeNoException();
                return true;
            default:
                // Codes not handled here go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
