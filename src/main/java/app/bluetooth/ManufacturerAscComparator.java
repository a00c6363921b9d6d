/*
 * Sorts BtProperty items by manufacturer in ascending, case-sensitive string order, placing empty
 * manufacturers after every non-empty one; compare casts and delegates.
 */
package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class ManufacturerAscComparator implements Comparator {
    public ManufacturerAscComparator() {
    }

    public int compareManufacturer(@NotNull BtProperty a, @NotNull BtProperty b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        // Used only when both names are non-empty; "" against "Acme" returns 1 before this value
        // is consulted, so the empty one goes last.
        int manufacturerCompare = a.getManufacturer().compareTo(b.getManufacturer());
        // put the wordless ones to the bottom
        return a.getManufacturer().length() == 0 ? (b.getManufacturer().length() == 0 ? 0 : 1) : (b.getManufacturer().length() == 0 ? -1 : manufacturerCompare);
    }

    @Override
    public int compare(Object first, Object second) {
        return compareManufacturer((BtProperty) first, (BtProperty) second);
    }
}
