/*
 * Sorts BtProperty items by manufacturer in descending, case-sensitive string order, yet empty
 * manufacturers still go after every non-empty one; compare casts and delegates.
 */
package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class ManufacturerDescComparator implements Comparator {
    public ManufacturerDescComparator() {
    }

    public int compareManufacturer(@NotNull BtProperty a, @NotNull BtProperty b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        // Swapping b and a reverses only the non-empty order, putting "Zeta" before "Acme"; ""
        // against "Acme" still returns 1.
        int manufacturerCompare = b.getManufacturer().compareTo(a.getManufacturer());
        // put the wordless ones to the bottom
        return a.getManufacturer().length() == 0 ? (b.getManufacturer().length() == 0 ? 0 : 1) : (b.getManufacturer().length() == 0 ? -1 : manufacturerCompare);
    }

    @Override
    public int compare(Object first, Object second) {
        return compareManufacturer((BtProperty) first, (BtProperty) second);
    }
}
