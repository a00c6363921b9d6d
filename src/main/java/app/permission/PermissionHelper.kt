package app.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Bluetooth runtime permission: BLUETOOTH_SCAN and BLUETOOTH_CONNECT from Android 12 (S), the
 * location permission that discovery needs before it.
 */
object PermissionHelper {

    /**
     * Returns true when every needed permission is granted. When one is missing and request is
     * true, the missing ones are requested with requestCode; the answer arrives in the activity's
     * onRequestPermissionsResult.
     */
    @JvmStatic
    fun checkPermission(activity: Activity, request: Boolean, requestCode: Int): Boolean {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            return true
        }
        if (request) {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        }
        return false
    }
}
