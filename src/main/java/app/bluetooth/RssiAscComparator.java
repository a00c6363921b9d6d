/*
 * Orders hosts by RSSI from weakest to strongest. Hosts whose reading equals Short.MIN_VALUE sort
 * after all hosts that have a reading, and both arguments are cast to BtProperty.
 */
package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

import java.util.Comparator;

public final class RssiAscComparator implements Comparator {
    public int compareByRssiAsc(BtProperty a, BtProperty b) {
        // Short.MIN_VALUE is the marker for a missing reading, and these flags route such hosts to
        // the end whichever argument holds them.
        boolean availableL = a.getRssi() != Short.MIN_VALUE;
        boolean availableR = b.getRssi() != Short.MIN_VALUE;
        if (!availableL && !availableR) {
            return 0;
        }
        if (!availableL) {
            return 1;
        }
        if (!availableR) {
            return -1;
        }
        // For example, -80 against -50 gives -30, so the weaker signal comes first.
        return a.getRssi() - b.getRssi();
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareByRssiAsc((BtProperty) first, (BtProperty) second);
    }
}
