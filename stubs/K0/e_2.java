// Stand-in under the shrunk name that the code calls for the Kotlin standard library's listOf.
package K0;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class e_2 {
    public static List V(Object... values) {
        return CollectionsKt.listOf(values);
    }
}
