// Stand-in under the shrunk name that the code calls for kotlin.NoWhenBranchMatchedException.
package J0;

public final class b_2 extends kotlin.NoWhenBranchMatchedException {
}
