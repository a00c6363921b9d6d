package app.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quasarel.bluetoothscanner.preferences.AppPreferences;

/**
 * Location permissions for device tracking. Foreground location is fine or coarse; background
 * location exists from Android 10 (API 29) and counts as granted below it.
 */
public abstract class PermissionHelper {
    /** Request codes that reach the activity's onRequestPermissionsResult. */
    public static final int REQUEST_LOCATION = 2001;
    public static final int REQUEST_BACKGROUND_LOCATION = 2002;

    private static final String KEY_LOCATION_REQUESTED = "PREFS_LOCATION_PERMISSION_REQUESTED";
    private static final String KEY_BACKGROUND_LOCATION_REQUESTED = "PREFS_BACKGROUND_LOCATION_PERMISSION_REQUESTED";

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasBackgroundLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return hasLocationPermission(context);
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAllLocationPermissions(Context context) {
        return hasLocationPermission(context) && hasBackgroundLocationPermission(context);
    }

    public static void requestLocationPermission(Activity activity, AppPreferences prefs) {
        request(activity, prefs, KEY_LOCATION_REQUESTED, Manifest.permission.ACCESS_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_LOCATION);
    }

    public static void requestBackgroundLocationPermission(Activity activity, AppPreferences prefs) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        request(activity, prefs, KEY_BACKGROUND_LOCATION_REQUESTED, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                REQUEST_BACKGROUND_LOCATION);
    }

    /**
     * The first request is remembered in the preferences. Once asked, a permission the system no
     * longer offers a rationale for was denied for good, and the dialog would not show again, so
     * the app's settings page opens instead.
     */
    private static void request(Activity activity, AppPreferences prefs, String key, String permission,
                                String[] permissions, int requestCode) {
        boolean askedBefore = "true".equals(prefs.getString(key, "false"));
        if (askedBefore && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        prefs.putStringPreference(key, "true");
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
