package app.bluetooth;

import android.content.Context;

import com.quasarel.bluetoothscanner.R;
import com.quasarel.bluetoothscanner.hosts.BtProperty;
import com.quasarel.bluetoothscanner.hosts.DeviceGroups;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public abstract class HostFormatUtils {
    /**
     * Returns a human-readable group label for a device.
     */
    public static final String getGroupLabel(Context context, BtProperty host) {
        // Each group maps to a localized label; other groups get the unknown text.
        DeviceGroups deviceGroup = host.getDeviceGroup();
        switch (deviceGroup) {
            case AUDIO_VIDEO_GROUP: {
                String stringOrNull = context.getString(R.string.connected_device_group_audio_video);
                return stringOrNull;
            }
            case PERIPHERAL_GROUP: {
                String stringOrNull2 = context.getString(R.string.connected_device_group_peripheral);
                return stringOrNull2;
            }
            case PHONE_GROUP: {
                String stringOrNull3 = context.getString(R.string.connected_device_group_phone);
                return stringOrNull3;
            }
            case WEARABLE_GROUP: {
                String stringOrNull4 = context.getString(R.string.connected_device_group_wearable);
                return stringOrNull4;
            }
            case HEALTH_GROUP: {
                String stringOrNull5 = context.getString(R.string.connected_device_group_health);
                return stringOrNull5;
            }
            case COMPUTER_GROUP: {
                String stringOrNull6 = context.getString(R.string.connected_device_group_computer);
                return stringOrNull6;
            }
            default: {
                String stringOrNull7 = context.getString(R.string.unknown_text);
                return stringOrNull7;
            }
        }
    }

    /**
     * Converts nanoseconds to milliseconds.
     */
    public static final long nanosToMillis(long nanos) {
        // Integer division truncates: 1,999,999 ns gives 1 ms.
        return nanos / 1000000L;
    }

    /**
     * Maps dBm to a bucket label, e.g. -65 gives "-61..-70 dBm (good)". Values at or below -1000
     * count as no reading and return the unknown text.
     */
    public static final String formatRssi(Context context, int rssi) {
        if (rssi >= -60) {
            Object[] objArr = new Object[1];
            String amazing = context.getString(R.string.rssi_amazing);
            objArr[0] = amazing;
            String format = String.format("0..-60 dBm (%s)", Arrays.copyOf(objArr, objArr.length));
            return format;
        } else if (rssi >= -70) {
            Object[] objArr2 = new Object[1];
            String good = context.getString(R.string.rssi_good);
            objArr2[0] = good;
            String format2 = String.format("-61..-70 dBm (%s)", Arrays.copyOf(objArr2, objArr2.length));
            return format2;
        } else if (rssi >= -80) {
            Object[] objArr3 = new Object[1];
            String ok = context.getString(R.string.rssi_ok);
            objArr3[0] = ok;
            String format3 = String.format("-71..-80 dBm (%s)", Arrays.copyOf(objArr3, objArr3.length));
            return format3;
        } else if (rssi >= -90) {
            Object[] objArr4 = new Object[1];
            String weak = context.getString(R.string.rssi_weak);
            objArr4[0] = weak;
            String format4 = String.format("-81..-90 dBm (%s)", Arrays.copyOf(objArr4, objArr4.length));
            return format4;
        } else if (rssi > -1000) {
            Object[] objArr5 = new Object[1];
            String bad = context.getString(R.string.rssi_bad);
            objArr5[0] = bad;
            String format5 = String.format("<-91 dBm (%s)", Arrays.copyOf(objArr5, objArr5.length));
            return format5;
        }
        String stringOrNull6 = context.getString(R.string.unknown_text);
        return stringOrNull6;
    }

    /**
     * Formats a timestamp string (epoch millis) to a readable date-time string.
     */
    public static final String formatDateTime(String timestamp) {
        // An empty timestamp gives "N/A". Non-numeric text throws NumberFormatException.
        if (timestamp.length() == 0) {
            return "N/A";
        }
        // Uses the device's default time zone. Locale.US keeps the digits ASCII.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(timestamp));
        DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String format = date.format(cal.getTime());
        return format;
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
        String format = date.format(cal.getTime());
        return format;
    }

    /**
     * Sleeps 100 ms whenever the counter is a multiple of 1000.
     */
    public static final void throttleEvery1000(int counter) {
        // Counter 0 also matches, so the first call sleeps as well.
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
            Thread.currentThread().interrupt();
        }
    }
}
