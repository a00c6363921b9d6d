/*
 * Orders hosts by name in ascending order with the case-sensitive String.compareTo, and places
 * hosts with empty names after all named hosts. The raw Comparator casts both arguments to
 * BtProperty.
 */
package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

import java.util.Comparator;

public final class NameAscComparator implements Comparator {
    public int compareByName(BtProperty a, BtProperty b) {
        // For example, "B" against "a" gives 66 - 97 = -31, so upper-case names sort first. ""
        // against "A" gives 1, which puts the empty name last.
        int result = a.getName().compareTo(b.getName());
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
        // Any element that is not a BtProperty makes this cast throw ClassCastException.
        return this.compareByName((BtProperty) first, (BtProperty) second);
    }
}
