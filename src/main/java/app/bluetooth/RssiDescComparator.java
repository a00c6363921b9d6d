package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

import java.util.Comparator;

public final class RssiDescComparator implements Comparator {
    public int compareByRssiDesc(BtProperty a, BtProperty b) {
        // Short.MIN_VALUE marks a host with no RSSI reading. Such hosts sort after hosts that have
        // a reading.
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
        return b.getRssi() - a.getRssi();
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareByRssiDesc((BtProperty) first, (BtProperty) second);
    }
}
