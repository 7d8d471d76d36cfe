// Stand-in for the iPos printer service's interface, outside code that no registry serves. The app
// calls it through its own client, ipos.IPosPrinterServiceProxy.
package com.iposprinter.iposprinterservice;

import android.os.IInterface;

public interface IPosPrinterService extends IInterface {
}
