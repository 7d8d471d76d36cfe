package app.printer.status;

import java.util.List;

import woyou.IWoyouServiceProxy;
import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Sends raw bytes to the Woyou service: mode 0 takes the first entry of a list, other modes a byte array. */
public final class RawPrintCall implements Function1 {
    public final IWoyouService service;
    public final Object payload;
    public final int mode;

    public RawPrintCall(IWoyouService service, Object payload, int mode) {
        this.service = service;
        this.payload = payload;
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj) {
        // Both modes send through IWoyouServiceProxy, so the service must be that proxy.
        ICallback cb = (ICallback) obj;
        IWoyouService svc = this.service;
        Object pay = this.payload;
        int currentMode = this.mode;

        switch (currentMode) {
            case 0: {
                List list = (List) pay;
                // Only the first list element is sent. An empty list throws
                // IndexOutOfBoundsException, and later elements are ignored.
                byte[] bytes = (byte[]) list.get(0);
                ((IWoyouServiceProxy) svc).sendRawData(bytes, cb);
                return Unit.INSTANCE;
            }
            default: {
                byte[] bytes = (byte[]) pay;
                ((IWoyouServiceProxy) svc).sendRawData(bytes, cb);
                return Unit.INSTANCE;
            }
        }
    }
}
