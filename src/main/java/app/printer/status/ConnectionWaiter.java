/*
 * Runs on a worker thread and blocks on a latch for up to timeoutMillis. It then answers the
 * Flutter result once, based on two shared ObjectRef cells. A value in successResult is passed
 * through unchanged. Every other outcome is sent as a map with "ok" false and a message. Every
 * outcome, including exceptions, goes through callback.success, so the Dart side never receives an
 * error result from this code.
 */
package app.printer.status;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Ref;

/** Waits for a Bluetooth connection attempt and reports its outcome to the pending result. */
public final class ConnectionWaiter implements Runnable {
    public final CountDownLatch latch;
    public final long timeoutMillis;
    public final MethodChannel.Result callback;
    public final Ref.ObjectRef successResult;
    public final Ref.ObjectRef failureResult;

    public ConnectionWaiter(CountDownLatch latch, long timeoutMillis, MethodChannel.Result callback,
                             Ref.ObjectRef successResult, Ref.ObjectRef failureResult, PrinterConnector connector) {
        this.latch = latch;
        this.timeoutMillis = timeoutMillis;
        this.callback = callback;
        this.successResult = successResult;
        this.failureResult = failureResult;
    }

    @Override
    public final void run() {
        try {
            long timeout = this.timeoutMillis;
            // await returns false when the time runs out before the count reaches zero, for
            // example with a timeout of 10000 that passes first.
            boolean completed = this.latch.await(timeout, TimeUnit.MILLISECONDS);
            if (!completed) {
                callback.success(K0.o_2.W(
                    new J0.c_2("ok", Boolean.FALSE),
                    new J0.c_2("message", "Bluetooth connection timed out. Turn the printer on and stay within range.")
                ));
            } else if (successResult.element != null) {
                // Success is checked first, so if both cells are filled, the success value wins.
                callback.success(successResult.element);
            } else if (failureResult.element != null) {
                // The failure cell must hold an Exception; any other type throws
                // ClassCastException, which the catch below reports through describeError.
                Exception error = (Exception) failureResult.element;
                callback.success(K0.o_2.W(
                    new J0.c_2("ok", Boolean.FALSE),
                    new J0.c_2("message", PrinterConnector.describeError(error))
                ));
            } else {
                callback.success(K0.o_2.W(
                    new J0.c_2("ok", Boolean.FALSE),
                    new J0.c_2("message", "Bluetooth connection failed.")
                ));
            }
        } catch (Exception e) {
            // This also catches an InterruptedException thrown by await while the thread is
            // blocked.
            callback.success(K0.o_2.W(
                new J0.c_2("ok", Boolean.FALSE),
                new J0.c_2("message", PrinterConnector.describeError(e))
            ));
        }
    }
}
