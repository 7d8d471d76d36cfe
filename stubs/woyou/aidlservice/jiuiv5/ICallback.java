// Stand-in for the Sunmi (Woyou) printer service's callback interface, outside code that no registry
// serves. The app implements it in WoyouCallbackStub.
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

public interface ICallback extends IInterface {
}
