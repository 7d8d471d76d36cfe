/*
 * Implements the Woyou ICallback binder and decodes the service's result transactions into one
 * outcome per stub. Transactions 1, 3 and 4 each become a success flag and a message, passed to
 * onPrintResult. That method records only the first outcome in the shared atomics and counts down
 * doneLatch. A waiting thread can then read failed and errorMessage once the latch opens.
 * Transaction 2 carries a string that is read and dropped.
 */
package app.printer.status;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import woyou.aidlservice.jiuiv5.ICallback;

import kotlin.text.StringsKt;

public final class WoyouCallbackStub extends Binder implements ICallback {
    /**
     * All four objects are supplied by the creator and shared with the thread that waits on
     * doneLatch.
     */
    public final AtomicBoolean finished;
    public final AtomicBoolean failed;
    public final AtomicReference errorMessage;
    public final CountDownLatch doneLatch;

    public WoyouCallbackStub(AtomicBoolean atomicBoolean, AtomicBoolean atomicBoolean2,
                                   AtomicReference atomicReference, CountDownLatch countDownLatch) {
        this.finished = atomicBoolean;
        this.failed = atomicBoolean2;
        this.errorMessage = atomicReference;
        this.doneLatch = countDownLatch;
        // attachInterface makes queryLocalInterface with this descriptor return this object
        // in-process.
        attachInterface(this, "woyou.aidlservice.jiuiv5.ICallback");
    }

    /** Records the first reported result and releases the waiting thread. */
    public final void onPrintResult(String str, boolean printResult) {
        // compareAndSet lets only the first result through, so the latch is counted down at most
        // once.
        if (this.finished.compareAndSet(false, true)) {
            if (!printResult) {
                this.failed.set(true);
                // A failure without a message is stored as "Print failed".
                this.errorMessage.set(str != null ? str : "Print failed");
            }
            this.doneLatch.countDown();
        }
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        int transactionCode = 1;
        int interfaceTransaction = 0xffffff;
        // Codes in the user transaction range must carry the ICallback token, or enforceInterface
        // throws SecurityException.
        if (code >= transactionCode && code <= interfaceTransaction) {
            data.enforceInterface("woyou.aidlservice.jiuiv5.ICallback");
        }

        // 1598968902 is IBinder.INTERFACE_TRANSACTION, answered below with the descriptor.
        if (code != 1598968902) {
            switch (code) {
                case 1:
                    // A nonzero int is success; 0 fails with "Print command rejected".
                    boolean printResult = data.readInt() != 0;
                    String str = printResult ? null : "Print command rejected";
                    onPrintResult(str, printResult);
                    break;
                case 2:
                    data.readString();
                    break;
                case 3:
                    // Transaction 3 always reports failure. For example, code 5 with a null string
                    // gives "Printer exception (5)".
                    int errorCode = data.readInt();
                    String errorMsg = data.readString();
                    String message = errorMsg != null ? errorMsg : "Printer exception (" + errorCode + ")";
                    onPrintResult(message, false);
                    break;
                case 4:
                    // Status 0 is success. For example, status 2 with a message of "  " treats the
                    // message as absent and reports "Print failed (2)". Status 0 with "done"
                    // succeeds, and the message is then not stored.
                    int status = data.readInt();
                    String msg = data.readString();
                    // Blank messages are discarded as if absent.
                    if (msg != null && !StringsKt.isBlank(msg)) {} else {
                        msg = null;
                    }
                    boolean success = true;
                    if (status != 0) {
                        success = false;
                    }
                    String failMessage = msg;
                    if (status != 0 && msg == null) {
                        failMessage = "Print failed (" + status + ")";
                    }
                    onPrintResult(failMessage, success);
                    break;
                default:
                    // Codes not handled here go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }
        reply.writeString("woyou.aidlservice.jiuiv5.ICallback");
        return true;
    }
}
