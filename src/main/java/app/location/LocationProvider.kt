package app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

import androidx.core.content.ContextCompat

/**
 * One location fix for the finder and the companion presence service: the newest last known
 * location of the GPS and network providers.
 */
class LocationProvider(private val context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

    /**
     * True when a location permission is granted and the GPS or network provider is enabled.
     */
    fun isAvailable(): Boolean {
        val manager = locationManager ?: return false
        if (!hasPermission()) return false
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Passes the newest last known fix to the callback, or null when there is none.
     */
    fun getLastLocation(callback: (Location?) -> Unit) {
        var best: Location? = null
        val manager = locationManager
        if (manager != null && hasPermission()) {
            for (provider in arrayOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                val location = try {
                    manager.getLastKnownLocation(provider)
                } catch (_: SecurityException) {
                    null
                } catch (_: IllegalArgumentException) {
                    null
                }
                if (location != null && (best == null || location.time > best.time)) best = location
            }
        }
        callback(best)
    }

    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
