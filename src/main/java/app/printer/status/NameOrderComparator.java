/*
 * Orders maps by a base comparator first and breaks ties with the "name" value, lowercased with
 * Locale.ROOT. A missing name sorts before any present name.
 */
package app.printer.status;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/** Falls back to a case-insensitive comparison of the "name" entries when the base order ties. */
public final class NameOrderComparator implements Comparator {
    public final Comparator baseComparator;

    public NameOrderComparator(Comparator baseComparator) {
        this.baseComparator = baseComparator;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        int result = this.baseComparator.compare(obj, obj2);
        String otherLower = null;
        if (result != 0) {
            return result;
        }
        // Both arguments must be Maps whose "name" is a String or absent; otherwise this throws
        // ClassCastException.
        String name = (String) ((Map) obj).get("name");
        // Locale.ROOT keeps the result the same whatever the device locale.
        String lowerCase = name != null ? name.toLowerCase(Locale.ROOT) : null;
        String str = (String) ((Map) obj2).get("name");
        if (str != null) {
            otherLower = str.toLowerCase(Locale.ROOT);
        }
        // Same reference, including both names missing.
        if (lowerCase == otherLower) {
            return 0;
        }
        // For example, {name=null} against {name="a"} gives -1.
        if (lowerCase == null) {
            return -1;
        }
        if (otherLower == null) {
            return 1;
        }
        // For example, "Beta" against "alpha" compares "beta" with "alpha" and returns a positive
        // value, so alpha comes first.
        return lowerCase.compareTo(otherLower);
    }
}
