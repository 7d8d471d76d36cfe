// Stand-in for the iPos printer service's callback interface, outside code that no registry serves.
// The app implements it in IPosPrinterCallbackStub.
package com.iposprinter.iposprinterservice;

import android.os.IInterface;

public interface IPosPrinterCallback extends IInterface {
}
