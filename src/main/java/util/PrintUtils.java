package util;

import android.os.RemoteException;

import app.printer.status.IPosPrinterCallbackStub;
import app.printer.status.WoyouCallbackStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

public final class PrintUtils {
    // The most a printer takes in one piece; BluetoothSendTask paces a chunk of this size longest.
    private static final int CHUNK_SIZE = 12288;
    // How long the iPos service gets to report the result of one call.
    private static final long IPOS_CALL_TIMEOUT_MS = 90000L;

    /** The payload in order, in chunks of at most CHUNK_SIZE bytes; an empty payload gives none. */
    public static List splitChunks(byte[] data) {
        List chunks = new ArrayList();
        for (int offset = 0; offset < data.length; offset += CHUNK_SIZE) {
            chunks.add(Arrays.copyOfRange(data, offset, Math.min(offset + CHUNK_SIZE, data.length)));
        }
        return chunks;
    }

    /** Makes one call on the iPos service; null when it reported success, else a result that is not ok. */
    public static Map runCall(Function1 call) throws RemoteException, InterruptedException {
        return await(call, IPOS_CALL_TIMEOUT_MS, true);
    }

    /** Makes one call on the Woyou service and waits at most timeoutMs; null on success, as runCall. */
    public static Map runWithTimeout(long timeoutMs, Function1 call) throws RemoteException, InterruptedException {
        return await(call, timeoutMs, false);
    }

    // The call gets the service's own kind of callback and the calling thread waits on its latch. The
    // callback sets its failure before counting down, so it is seen here.
    private static Map await(Function1 call, long timeoutMs, boolean ipos) throws InterruptedException {
        AtomicBoolean finished = new AtomicBoolean();
        AtomicBoolean failed = new AtomicBoolean();
        AtomicReference errorMessage = new AtomicReference();
        CountDownLatch done = new CountDownLatch(1);
        call.invoke(ipos
            ? new IPosPrinterCallbackStub(finished, failed, errorMessage, done)
            : new WoyouCallbackStub(finished, failed, errorMessage, done));
        if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            return MapsKt.mapOf(new Pair("ok", false),
                new Pair("message", "Built-in printer did not answer in time. Check that it is on and has paper, then try again."));
        }
        if (failed.get()) {
            return MapsKt.mapOf(new Pair("ok", false), new Pair("message", errorMessage.get()));
        }
        return null;
    }
}
