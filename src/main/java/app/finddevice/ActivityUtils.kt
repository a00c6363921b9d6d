/*
 * Helpers an Activity calls to inspect the device and set up its UI: emulator detection from build
 * properties, reading the saved language, applying it as the locale, checking whether location is
 * on, locking portrait and showing toasts. applyLanguage relies on getLanguage returning "def"
 * when no language override should apply.
 */
@file:JvmName("ActivityUtils")

package app.finddevice

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import com.quasarel.bluetoothscanner.preferences.AppPreferences
import java.util.Locale

// Heuristic check for known emulator build properties
fun isEmulator(): Boolean {
    // Any one match returns true; each check is case-sensitive.
    return Build.FINGERPRINT.contains("generic")
            || Build.FINGERPRINT.contains("emulator")
            || Build.MODEL.contains("Android SDK built for x86")
            || Build.MODEL.contains("AOSP on IA Emulator")
            || Build.MODEL.contains("sdk_gphone")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator")
            || Build.HARDWARE.contains("goldfish")
            || Build.HARDWARE.contains("ranchu")
}

fun getLanguage(preferences: AppPreferences): String {
    val language = preferences.getSelectedLanguage()
    // Null, or any value containing "def" such as "default", collapses to "def".
    return if (language == null || language.contains("def")) {
        "def"
    } else language
}

fun isLocationEnabled(activity: Activity): Boolean {
    val locationMode: Int
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // From P up to but not including S, the answer comes from LocationManager; from S on, true
        // is returned without checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.isLocationEnabled
        } else {
            true
        }
    } else {
        // Before P the secure setting is read, and if it is missing it defaults to OFF, giving
        // false.
        locationMode = Settings.Secure.getInt(activity.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
        locationMode != Settings.Secure.LOCATION_MODE_OFF
    }
}

fun applyLanguage(activity: Activity, preferences: AppPreferences) {
    // "def" keeps the system locale untouched.
    if (getLanguage(preferences).contains("def")) {
        return
    }
    val locale = Locale(getLanguage(preferences))
    // The default locale is set for the whole process, while updateConfiguration only changes this
    // activity's resources.
    Locale.setDefault(locale)
    val config = Configuration()
    config.locale = locale
    activity.resources.updateConfiguration(config, activity.resources.displayMetrics)
}

fun lockPortrait(activity: Activity) {
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}

fun showToast(activity: Activity, text: String, duration: Int) {
    // No toast is shown once the activity is finishing.
    if(!activity.isFinishing){
        Toast.makeText(activity, text,duration).show()
    }
}
