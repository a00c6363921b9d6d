package app.finddevice;

import android.os.Build;

import app.connection.ConnectionLocation;

public abstract class AppUtils {

    /**
     * Returns true if the current Android version is API 33 (Android 13) or newer.
     */
    public static final boolean isAndroid13OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Treats (0.0, 0.0) as no fix; a single nonzero coordinate counts, so (0.0, 12.5) returns
     * true.
     */
    public static final boolean hasLocation(ConnectionLocation loc) {
        return loc != null && (loc.getLatitude() != 0.0 || loc.getLongitude() != 0.0);
    }
}
