/*
 * Clears stored data on a background thread: the scanned devices and the Bluetooth database
 * through their content providers, then the free device counter and stored hosts, then restarts
 * the background task and closes the dialog.
 */
package com.quasarel.bluetoothscanner

import androidx.appcompat.app.AlertDialog
import com.quasarel.bluetoothscanner.databases.MyContentProvider
import com.quasarel.bluetoothscanner.databases.ScanDatabaseContentProvider

@Suppress("DEPRECATION")
internal class ResetDataThread (private val activity: MainActivity, private val dialog: AlertDialog): Thread(){
    override fun run() {
        //delete scanned devices
        activity.contentResolver.delete(ScanDatabaseContentProvider.getContentUri(), null, null)
        //delete bluetooth database
        activity.contentResolver.delete(MyContentProvider.getContentUri(), null, null)
        activity.preferenceHelper.resetFreeCustomizedDeviceCounter()
        activity.preferenceHelper.clearStoredHosts()
        activity.startBackgroundTask()
        dialog.dismiss()
    }
}
