// Stand-in under the shrunk name that the code calls for the Kotlin standard library's trim and
// isBlank on text.
package X0;

import kotlin.text.StringsKt;

public final class h_2 {
    public static CharSequence u0(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static boolean r0(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
