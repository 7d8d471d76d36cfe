// Stand-in for the Sunmi (Woyou) printer service's interface, outside code that no registry serves.
// The app calls it through its own client, h1.b_2.
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

public interface IWoyouService extends IInterface {
}
