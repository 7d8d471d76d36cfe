package ordering;

import java.util.Comparator;
import java.util.Map;

/**
 * The base order of the paired-device list: entries whose "isSunmiInnerPrinter" is true come first.
 * NameOrderComparator breaks its ties by name.
 */
public final class SortKeySelector implements Comparator {
    // The key the list is ordered by; the device list uses 1, the InnerPrinter flag.
    public final int key;

    public SortKeySelector(int key) {
        this.key = key;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        return Boolean.compare(isInnerPrinter(obj2), isInnerPrinter(obj));
    }

    private static boolean isInnerPrinter(Object entry) {
        return Boolean.TRUE.equals(((Map) entry).get("isSunmiInnerPrinter"));
    }
}
