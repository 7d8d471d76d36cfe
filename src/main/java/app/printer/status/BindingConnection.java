/*
 * Implements the ServiceConnection for two binder holders, chosen by mode: mode 0 serves an
 * IPosServiceBinder and any other mode serves a WoyouServiceBinder. When a service connects, it
 * turns the IBinder into the service interface and stores it in the owner's service field. It then
 * calls notifyAll on the owner's lock, which wakes a thread blocked in that owner's ensureBound.
 * When the service disconnects, it clears the owner's service field, so later checks see no
 * service.
 */
package app.printer.status;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import com.iposprinter.iposprinterservice.IPosPrinterService;
import ipos.IPosPrinterServiceProxy;

import woyou.IWoyouServiceProxy;
import woyou.aidlservice.jiuiv5.IWoyouService;

/** Service connection for the IPOS binder (mode 0) and the Woyou binder (other modes). */
public final class BindingConnection implements ServiceConnection {
    /**
     * Mode and owner must agree: mode 0 needs an IPosServiceBinder owner and other modes need a
     * WoyouServiceBinder, or the casts in the callbacks throw ClassCastException.
     */
    public final int mode;
    public final Object owner;

    public BindingConnection(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        switch (this.mode) {
            case 0: {
                IPosServiceBinder iPosServiceBinder = (IPosServiceBinder) this.owner;
                IPosPrinterService service = null;
                // A null binder leaves service null, but waiters are still notified; they see null
                // again and keep waiting until their deadline.
                if (iBinder != null) {
                    IInterface localInterface = iBinder.queryLocalInterface("com.iposprinter.iposprinterservice.IPosPrinterService");
                    // queryLocalInterface returns the implementation object when the service runs
                    // in this process; otherwise the remote binder is wrapped in a proxy.
                    if (localInterface != null && localInterface instanceof IPosPrinterService) {
                        service = (IPosPrinterService) localInterface;
                    } else {
                        IPosPrinterServiceProxy proxy = new IPosPrinterServiceProxy();
                        proxy.remote = iBinder;
                        service = proxy;
                    }
                }
                // The field is set before the notify, so a thread woken from lock.wait finds the
                // service when it checks the field again.
                iPosServiceBinder.service = service;
                IPosServiceBinder iPosServiceBinder2 = (IPosServiceBinder) this.owner;
                // notifyAll is only legal while holding the monitor, hence the synchronized block;
                // without it the call throws IllegalMonitorStateException.
                synchronized (iPosServiceBinder2.lock) {
                    iPosServiceBinder2.lock.notifyAll();
                }
                return;
            }
            default: {
                WoyouServiceBinder woyouBinder = (WoyouServiceBinder) this.owner;
                Object service = null;
                // The Woyou branch follows the same steps, using the Woyou descriptor and proxy.
                if (iBinder != null) {
                    IInterface localInterface = iBinder.queryLocalInterface("woyou.aidlservice.jiuiv5.IWoyouService");
                    if (localInterface != null && localInterface instanceof IWoyouService) {
                        service = (IWoyouService) localInterface;
                    } else {
                        IWoyouServiceProxy proxy = new IWoyouServiceProxy();
                        proxy.remote = iBinder;
                        service = proxy;
                    }
                }
                woyouBinder.service = service;
                WoyouServiceBinder woyouBinder2 = (WoyouServiceBinder) this.owner;
                synchronized (woyouBinder2.lock) {
                    woyouBinder2.lock.notifyAll();
                }
                return;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        switch (this.mode) {
            case 0:
                ((IPosServiceBinder) this.owner).service = null;
                return;
            default:
                ((WoyouServiceBinder) this.owner).service = null;
                return;
        }
    }
}
