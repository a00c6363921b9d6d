/*
 * Passes each source of connected devices to markConnectedDevices: first three profile proxies,
 * any of which may be null, then the GATT and ACL lists.
 */
package com.quasarel.bluetoothscanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("DEPRECATION")
internal class ConnectedDevicesCoroutine (
    private val activity: MainActivity
){
    suspend fun runCoroutine(){
        try {
            activity.markConnectedDevices(activity.bluetoothHeadset?.connectedDevices)
            activity.markConnectedDevices(activity.bluetoothHealth?.connectedDevices)
            activity.markConnectedDevices(activity.bluetoothA2dp?.connectedDevices)

        } catch (e: SecurityException) {
            withContext(Dispatchers.Main){
                ConnectionErrorCoroutine(activity, e).runCoroutine()
            }
        }
        activity.markConnectedDevices(activity.bluetoothHelper.connectedGattDevices)
        activity.markConnectedDevices(activity.aclConnectedDevices)
    }
}
