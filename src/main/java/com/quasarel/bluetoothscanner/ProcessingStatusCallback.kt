/*
 * Forwards each scan update to notifyProcessingStatus with the shared list and adapter, and keeps
 * a running loaded count in a LongRef owned by the caller. The lambda wraps that call, so the
 * current count goes in and any count reported back through result is stored in the holder.
 */
package com.quasarel.bluetoothscanner

import app.ble.gatt.BtDevicesAdapter
import app.bluetooth.ScanUpdate
import app.finddevice.ResultCallback
import com.quasarel.bluetoothscanner.hosts.BtProperty
import kotlin.jvm.internal.Ref

@Suppress("DEPRECATION")
internal class ProcessingStatusCallback (private val activity: MainActivity,
                                private val list: MutableList<BtProperty>,
                                private val adapter: BtDevicesAdapter,
                                private val loadedCountHolder: Ref.LongRef
): ResultCallback {

    override fun onResult(processingStatus: ScanUpdate) {
        val processingAction: (
            currentProcessedDevices: Long,
            status: ScanUpdate,
            result: (Long) -> Unit
        ) -> Unit = {
            currentProcessedDevices, status, result ->
            activity.notifyProcessingStatus(status, list, adapter, currentProcessedDevices, result)
        }
        // The current value of loadedCountHolder.element goes in, and the callback writes any new value back,
        // so the count carries over to the next call.
        return processingAction(loadedCountHolder.element, processingStatus){
                count: Long ->
            storeCount(loadedCountHolder, count)
        }
    }

    /**
     * Overwrites rather than adds, so the holder keeps whatever count notifyProcessingStatus last
     * reported.
     */
    private fun storeCount(holder: Ref.LongRef, count: Long){
        holder.element = count
    }

}
