// Stand-in under the shrunk name that the code calls for the Kotlin standard library's Unit.
package J0;

public final class h_2 {
    public static final kotlin.Unit a = kotlin.Unit.INSTANCE;
}
