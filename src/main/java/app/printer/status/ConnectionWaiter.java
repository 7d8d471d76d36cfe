package app.printer.status;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Waits for a Bluetooth connection attempt and reports its outcome to the pending result. */
public final class ConnectionWaiter implements Runnable {
    public final CountDownLatch latch;
    public final long timeoutMillis;
    public final A0.p callback;
    public final T0.o_2 successResult;
    public final T0.o_2 failureResult;

    public ConnectionWaiter(CountDownLatch latch, long timeoutMillis, A0.p callback,
                             T0.o_2 successResult, T0.o_2 failureResult, PrinterConnector connector) {
        this.latch = latch;
        this.timeoutMillis = timeoutMillis;
        this.callback = callback;
        this.successResult = successResult;
        this.failureResult = failureResult;
    }

    /**
     * Calls the callback on every outcome, including interruption while waiting. Each failure map
     * carries "ok" set to false and a "message".
     */
    @Override
    public final void run() {
        try {
            long timeout = this.timeoutMillis;
            // Blocks for at most timeoutMillis. False means the latch was not counted down in
            // time, even if a result arrives later.
            boolean completed = this.latch.await(timeout, TimeUnit.MILLISECONDS);
            if (!completed) {
                callback.a(K0.o_2.W(
                    new J0.c_2("ok", Boolean.FALSE),
                    new J0.c_2("message", "Bluetooth connection timed out. Turn the printer on and stay within range.")
                ));
            } else if (successResult.d != null) {
                // A success value wins even when a failure value is also set.
                callback.a(successResult.d);
            } else if (failureResult.d != null) {
                // A failure value that is not an Exception fails this cast and is then reported
                // through the catch below.
                Exception error = (Exception) failureResult.d;
                callback.a(K0.o_2.W(
                    new J0.c_2("ok", Boolean.FALSE),
                    new J0.c_2("message", PrinterConnector.errorMessage(error))
                ));
            } else {
                callback.a(K0.o_2.W(
                    new J0.c_2("ok", Boolean.FALSE),
                    new J0.c_2("message", "Bluetooth connection failed.")
                ));
            }
        } catch (Exception e) {
            callback.a(K0.o_2.W(
                new J0.c_2("ok", Boolean.FALSE),
                new J0.c_2("message", PrinterConnector.errorMessage(e))
            ));
        }
    }
}
