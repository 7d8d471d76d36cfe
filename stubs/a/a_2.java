// Stand-in under the shrunk name that the code calls for the Kotlin standard library's coerceIn on
// longs.
package a;

import kotlin.ranges.RangesKt;

public final class a_2 {
    public static long e(long value, long min, long max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
