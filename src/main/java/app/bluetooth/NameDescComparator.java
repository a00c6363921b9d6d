/*
 * Orders hosts by name in descending order with the case-sensitive String.compareTo, and still
 * places hosts with empty names after all named hosts. Both arguments are cast to BtProperty.
 */
package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

import java.util.Comparator;

public final class NameDescComparator implements Comparator {
    public int compareByNameDesc(BtProperty a, BtProperty b) {
        // Swapping the operands reverses the order. The empty-name checks below do not swap, so
        // empty names stay last, for example "" against "A" still gives 1.
        int result = b.getName().compareTo(a.getName());
        if (a.getName().length() == 0) {
            return b.getName().length() == 0 ? 0 : 1;
        }
        if (b.getName().length() == 0) {
            return -1;
        }
        return result;
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareByNameDesc((BtProperty) first, (BtProperty) second);
    }
}
