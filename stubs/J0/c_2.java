// Stand-in under the shrunk name that the code calls for the Kotlin standard library's Pair; K0.o_2.W
// hands its pairs on to kotlin.Pair.
package J0;

public final class c_2 {
    public final Object first;
    public final Object second;

    public c_2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
