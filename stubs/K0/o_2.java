// Stand-in under the shrunk name that the code calls for the Kotlin standard library's mapOf; the
// map is kotlin.collections.MapsKt's, which keeps the pairs' order.
package K0;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class o_2 {
    public static Map W(J0.c_2... pairs) {
        Pair[] kotlinPairs = new Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            kotlinPairs[i] = new Pair(pairs[i].first, pairs[i].second);
        }
        return MapsKt.mapOf(kotlinPairs);
    }
}
