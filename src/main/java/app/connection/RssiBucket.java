package app.connection;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

/**
 * Key of the RSSI pie. Each code is the strongest dBm value of one HostFormatUtils.formatRssi
 * bucket, so formatRssi(context, code) gives that bucket's label; -1000 is the no-reading bucket.
 */
public final class RssiBucket {
    private RssiBucket() {
    }

    public static int fromProperty(BtProperty btProperty) {
        int rssi = btProperty.getRssi();
        if (rssi >= -60) {
            return 0;
        } else if (rssi >= -70) {
            return -61;
        } else if (rssi >= -80) {
            return -71;
        } else if (rssi >= -90) {
            return -81;
        } else if (rssi > -1000) {
            return -91;
        }
        return -1000;
    }
}
