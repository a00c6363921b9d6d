/*
 * Static helpers that turn device data into display text: group labels from string resources, RSSI
 * strength bands, and dates from epoch-millisecond strings. The file also has two sleep helpers
 * that pace long loops by pausing the calling thread.
 */
package app.bluetooth;

import android.content.Context;

import com.quasarel.bluetoothscanner.R;
import com.quasarel.bluetoothscanner.hosts.BtProperty;
import com.quasarel.bluetoothscanner.hosts.DeviceGroups;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class HostFormatUtils {
    /**
     * Returns a human-readable group label for a device.
     */
    public static final String getGroupLabel(Context context, BtProperty host) {
        DeviceGroups deviceGroup = host.getDeviceGroup();
        // Switching on a null group throws NullPointerException. Any group not listed here falls
        // through to the generic unknown label.
        switch (deviceGroup) {
            case AUDIO_VIDEO_GROUP: {
                return context.getString(R.string.connected_device_group_audio_video);
            }
            case PERIPHERAL_GROUP: {
                return context.getString(R.string.connected_device_group_peripheral);
            }
            case PHONE_GROUP: {
                return context.getString(R.string.connected_device_group_phone);
            }
            case WEARABLE_GROUP: {
                return context.getString(R.string.connected_device_group_wearable);
            }
            case HEALTH_GROUP: {
                return context.getString(R.string.connected_device_group_health);
            }
            case COMPUTER_GROUP: {
                return context.getString(R.string.connected_device_group_computer);
            }
            default: {
                return context.getString(R.string.unknown_text);
            }
        }
    }

    /**
     * Converts nanoseconds to milliseconds.
     */
    public static final long nanosToMillis(long nanos) {
        // Integer division truncates toward zero. For example, 2,999,999 ns gives 2 ms.
        return nanos / 1000000L;
    }

    public static final String formatRssi(Context context, int rssi) {
        // The thresholds are checked from strongest to weakest, and the first match wins. For
        // example, -75 fails the -60 and -70 checks and passes -80, giving the "-71..-80 dBm"
        // label. Any positive value lands in the first band. Values of -1000 or below get the
        // unknown label.
        if (rssi >= -60) {
            return String.format("0..-60 dBm (%s)", context.getString(R.string.rssi_amazing));
        } else if (rssi >= -70) {
            return String.format("-61..-70 dBm (%s)", context.getString(R.string.rssi_good));
        } else if (rssi >= -80) {
            return String.format("-71..-80 dBm (%s)", context.getString(R.string.rssi_ok));
        } else if (rssi >= -90) {
            return String.format("-81..-90 dBm (%s)", context.getString(R.string.rssi_weak));
        } else if (rssi > -1000) {
            return String.format("<-91 dBm (%s)", context.getString(R.string.rssi_bad));
        }
        return context.getString(R.string.unknown_text);
    }

    /**
     * Formats a timestamp string (epoch millis) to a readable date-time string.
     */
    public static final String formatDateTime(String timestamp) {
        // An empty string gives "N/A". Any other non-numeric text makes Long.parseLong throw
        // NumberFormatException. The result uses the device's default time zone, and a new
        // formatter is built on each call.
        if (timestamp.length() == 0) {
            return "N/A";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(timestamp));
        DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return date.format(cal.getTime());
    }

    /**
     * Formats a timestamp string (epoch millis) to a readable date string.
     */
    public static final String formatDate(String timestamp) {
        if (timestamp.length() == 0) {
            return "N/A";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(timestamp));
        DateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return date.format(cal.getTime());
    }

    /**
     * Sleeps 100 ms whenever the counter is a multiple of 1000.
     */
    public static final void throttleEvery1000(int counter) {
        // Java's % keeps the sign, so counter 0, -1000 and every other multiple of 1000 trigger
        // the 100 ms pause.
        if (counter % 1000 == 0) {
            sleepMillis(100L);
        }
    }

    /**
     * Sleeps for a given amount of milliseconds.
     */
    public static final void sleepMillis(long millis) {
        // An interrupt ends the sleep early. The exception is only printed, not rethrown, and the
        // thread keeps its interrupt status.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The interrupt status is restored so that code higher up on this thread can still see
            // the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
