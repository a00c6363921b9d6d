/*
 * Wraps the device's default BluetoothAdapter for MainActivity, covering discovery control, the
 * enable request, profile proxies, paired and GATT-connected devices, and capability flags. When
 * stub is true, most members skip the adapter and return a fixed value instead: true for isEnabled
 * and getProfileProxy, false for the feature flags, and 0, -1, null or an empty list elsewhere.
 * When stub is false, many getters dereference the adapter with !!, so they expect hasAdapter() to
 * be true. Getters that need a newer API return those same fallback values on older Android
 * releases.
 */
package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast

import app.finddevice.showToast
import app.permission.PermissionHelper

import androidx.core.app.ActivityCompat

import com.quasarel.bluetoothscanner.MainActivity
import com.quasarel.bluetoothscanner.R

import java.util.ArrayList
import java.util.Collections
import java.util.Locale

/**
 * Object that encapsulates bluetooth functionality
 */
class BluetoothHelper(private val activity: MainActivity, private val stub: Boolean) {
    /**
     * Read once at construction and never reassigned; it is null on hardware without Bluetooth,
     * which hasAdapter() reports.
     */
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()


    /**
     * Copies every device from a possibly null source into target; a null source leaves target
     * unchanged.
     */
    private fun addDevices(list: MutableList<BluetoothDevice>?, target: MutableList<BluetoothDevice?>) {
        list?.forEach {
            target.add(it)
        }
    }

    fun startDiscovery() {
        if (!stub) {
            adapter?.startDiscovery()
        }
    }

    fun cancelDiscovery() {
        // Discovery is cancelled only when PermissionHelper.checkPermission passes and a scan is
        // actually running; otherwise the call does nothing.
        if (!stub && PermissionHelper.checkPermission(activity, false, 1)) {
                if (adapter?.isDiscovering == true) {
                    adapter?.cancelDiscovery()
                }
        }
    }

    /**
     * Releases a proxy obtained through getProfileProxy; profile must be the same constant that
     * was used to open it.
     */
    fun closeProfileProxy(profile: Int, proxy: BluetoothProfile?) {
        if (!stub) {
            adapter?.closeProfileProxy(profile, proxy)
        }
    }

    fun requestEnable() {
        if (!stub) {
            val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            try {
                // The request code lets MainActivity recognise the user's answer when the system
                // enable dialog returns its result.
                ActivityCompat.startActivityForResult(activity, enableIntent, MainActivity.REQUEST_ENABLE_BLUETOOTH, null)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                val message = activity.getString(R.string.warning_bluetooth_not_enabled)
                showToast(activity, message, Toast.LENGTH_LONG)
            } catch (e: SecurityException) {
                e.printStackTrace()
                // With a null or empty message the toast still gets the separator, e.g.
                // "<warning>, " instead of "<warning>, <message>".
                val additional = if (e.message.isNullOrEmpty()) "" else e.message
                val message = String.format(
                    Locale.US, "%s, %s",
                    activity.getString(R.string.warning_bluetooth_not_enabled), additional
                )
                showToast(activity, message, Toast.LENGTH_LONG)
            }
        }
    }

    val adapterName: String
        get() {
            // Yields an empty string when the permission check fails, when there is no adapter, or
            // when the adapter reports no name.
            return if (PermissionHelper.checkPermission(activity, false, 1)) {
                if (hasAdapter() && adapter!!.name != null) adapter.name else ""
            } else {
                ""
            }
        }

    /**
     * Unlike most members, this ignores stub and depends only on whether an adapter exists.
     */
    val leScanner: BluetoothLeScanner?
        get() = if (hasAdapter()) adapter!!.bluetoothLeScanner else null

    val bondedDevices: Set<BluetoothDevice>?
        get() = if (stub) null else adapter?.bondedDevices

    /**
     * Builds a fresh synchronized list on each read. It stays empty under stub or when the package
     * manager lacks FEATURE_BLUETOOTH; otherwise it holds the devices BluetoothManager reports as
     * connected over GATT.
     */
    val connectedGattDevices: MutableList<BluetoothDevice?>
        get() {
            val result: MutableList<BluetoothDevice?> = Collections.synchronizedList(
                ArrayList()
            )
            if (stub) {
                return result
            }
            if (activity.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val list = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)

                addDevices(list, result)
            }
            return result
        }

    /**
     * Returns 0 under stub or below API 26 (O), so callers cannot tell those cases from a real
     * zero.
     */
    val leMaxAdvertisingDataLength: Int
        get() {
            if (stub) {
                return 0
            }
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                adapter!!.leMaximumAdvertisingDataLength else 0
        }

    /**
     * Returns -1 as the "unknown" marker under stub or below API 33 (TIRAMISU).
     */
    val maxConnectedAudioDevices: Int
        get() {
            if (stub) {
                return -1
            }
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                adapter!!.maxConnectedAudioDevices else -1
        }

    /**
     * Returns true under stub, null when there is no adapter (the safe call short-circuits), false
     * on SecurityException, and otherwise the adapter's own answer. The proxy itself arrives later
     * through listener.
     */
    fun getProfileProxy(listener: BluetoothProfile.ServiceListener, profile: Int): Boolean? {
        if (stub) {
            return true
        }

        return try {
            adapter?.getProfileProxy(activity, listener, profile)
        } catch (e: SecurityException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Any exception, including a malformed address or the NullPointerException from !! when no
     * adapter exists, yields null.
     */
    fun getRemoteDevice(address: String): BluetoothDevice? {
        return try {
            adapter!!.getRemoteDevice(address)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Only the two connectable modes get their own labels. SCAN_MODE_NONE, any other value and
     * stub all produce the same unknown text.
     */
    val scanModeName: String
        get() {
            val unknownText: String = activity.getString(R.string.unknown_text)
            if (!stub) {
                when (adapter!!.scanMode) {
                    BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE -> return activity.getString(
                        R.string.adapter_info_scan_mode_discoverable
                    )

                    BluetoothAdapter.SCAN_MODE_CONNECTABLE -> return activity.getString(
                        R.string.adapter_info_scan_mode_connectable
                    )

                    BluetoothAdapter.SCAN_MODE_NONE -> return activity.getString(R.string.unknown_text)
                }
            }
            return unknownText
        }

    val isEnabled: Boolean
        get() {
            if (stub) {
                return true
            }
            return adapter!!.isEnabled
        }

    fun hasAdapter(): Boolean {
        return adapter != null
    }

    val isDiscovering: Boolean
        get() {
            if (stub) {
                return false
            }
            return adapter!!.isDiscovering
        }

    val isLe2MPhySupported: Boolean
        get() {
            if (stub) {
                return false
            }
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                adapter!!.isLe2MPhySupported
            else false
        }

    /**
     * This and the other LE Audio flags compare a status code against FEATURE_SUPPORTED, so every
     * other code, such as not supported or an error, reads as false.
     */
    val isLeAudioBroadcastAssistantSupported: Boolean
        get() {
            if (stub) {
                return false
            }

            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                adapter!!.isLeAudioBroadcastAssistantSupported ==
                        BluetoothStatusCodes.FEATURE_SUPPORTED
            } else false
        }

    val isLeAudioBroadcastSourceSupported: Boolean
        get() {
            if (stub) {
                return false
            }

            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) adapter!!.isLeAudioBroadcastSourceSupported ==
                    BluetoothStatusCodes.FEATURE_SUPPORTED else false
        }

    val isLeAudioSupported: Boolean
        get() {
            if (stub) {
                return false
            }

            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                adapter!!.isLeAudioSupported ==
                        BluetoothStatusCodes.FEATURE_SUPPORTED
            } else {
                false
            }
        }

    /**
     * This and the other PHY and advertising flags need API 26 (O) and report false below it.
     */
    val isLeCodedPhySupported: Boolean
        get() {
            if (stub) {
                return false
            }
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                adapter!!.isLeCodedPhySupported
            } else {
                false
            }
        }

    val isLeExtendedAdvertisingSupported: Boolean
        get() {
            if (stub) {
                return false
            }
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                adapter!!.isLeExtendedAdvertisingSupported
            } else {
                false
            }
        }

    val isLePeriodicAdvertisingSupported: Boolean
        get() {
            if (stub) {
                return false
            }
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                adapter!!.isLePeriodicAdvertisingSupported
            } else {
                false
            }
        }

    /**
     * Unlike the flags above, this and the two offload checks have no version gate and query the
     * adapter directly.
     */
    val isMultipleAdvertisementSupported: Boolean
        get() {
            if (stub) {
                return false
            }
            return adapter!!.isMultipleAdvertisementSupported
        }

    val isOffloadedFilteringSupported: Boolean
        get() {
            if (stub) {
                return false
            }
            return adapter!!.isOffloadedFilteringSupported
        }

    val isOffloadedScanBatchingSupported: Boolean
        get() {
            if (stub) {
                return false
            }
            return adapter!!.isOffloadedScanBatchingSupported
        }
}
