package app.printer.status.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The answer to one method call, as the Dart side receives it. */
public final class Answer implements MethodChannel.Result {
    public volatile String kind;
    /** The result of a success, or the code of an error. */
    public volatile Object value;
    public volatile String message;
    private final CountDownLatch answered = new CountDownLatch(1);

    @Override
    public void success(Object result) {
        answer("success", result, null);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answer("error", errorCode, errorMessage);
    }

    @Override
    public void notImplemented() {
        answer("notImplemented", null, null);
    }

    private void answer(String answerKind, Object answerValue, String answerMessage) {
        kind = answerKind;
        value = answerValue;
        message = answerMessage;
        answered.countDown();
    }

    /**
     * Runs the main looper, which delivers bound services, until the answer comes. The app's longest
     * time budget is 240 s, so an answer that has not come after 300 s never will.
     */
    public void await() throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(300);
        while (!answered.await(10, TimeUnit.MILLISECONDS)) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("The app did not answer within 300 s.");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public String toString() {
        return kind + (value == null ? "" : " " + value) + (message == null ? "" : ": " + message);
    }
}
