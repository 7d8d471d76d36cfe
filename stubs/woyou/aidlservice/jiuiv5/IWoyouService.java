// Stand-in for the Sunmi (Woyou) printer service's interface, outside code that no registry serves.
// The app calls it through its own client, woyou.IWoyouServiceProxy.
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

public interface IWoyouService extends IInterface {
}
