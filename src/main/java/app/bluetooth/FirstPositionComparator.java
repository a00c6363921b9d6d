/*
 * Orders BtProperty items so those flagged to show in first position sort ahead of the rest;
 * compare casts its arguments and delegates.
 */
package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class FirstPositionComparator implements Comparator {
    public FirstPositionComparator() {
    }

    public int compareByFirstPosition(@NotNull BtProperty a, @NotNull BtProperty b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        // Arguments are swapped so true sorts first: a flagged and b not gives
        // Boolean.compare(false, true) = -1.
        return Boolean.compare(b.getShowDeviceInFirstPosition(), a.getShowDeviceInFirstPosition());
    }

    @Override
    public int compare(Object first, Object second) {
        return compareByFirstPosition((BtProperty) first, (BtProperty) second);
    }
}
