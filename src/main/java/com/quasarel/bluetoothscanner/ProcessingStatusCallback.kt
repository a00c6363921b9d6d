package com.quasarel.bluetoothscanner

import app.ble.gatt.DeviceListAdapter
import app.bluetooth.ScanUpdate
import app.finddevice.ResultCallback
import com.quasarel.bluetoothscanner.hosts.BtProperty
import d9.v_2

@Suppress("DEPRECATION")
internal class ProcessingStatusCallback (private val activity: MainActivity,
                                private val list: MutableList<BtProperty>,
                                private val adapter: DeviceListAdapter,
                                private val longHolder: v_2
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
        // The current value of longHolder.o goes in, and the callback writes any new value back,
        // so the count carries over to the next call.
        return processingAction(longHolder.o, processingStatus){
                longValue: Long ->
            storeLongValue(longHolder, longValue)
        }
    }

    private fun storeLongValue(holder: v_2, longValue: Long){
        holder.o = longValue
    }

}
