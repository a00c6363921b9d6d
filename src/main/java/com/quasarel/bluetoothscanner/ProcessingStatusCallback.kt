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
                                private val longHolder: Ref.LongRef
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
        // The current value of longHolder.element goes in, and the callback writes any new value back,
        // so the count carries over to the next call.
        return processingAction(longHolder.element, processingStatus){
                longValue: Long ->
            storeLongValue(longHolder, longValue)
        }
    }

    private fun storeLongValue(holder: Ref.LongRef, longValue: Long){
        holder.element = longValue
    }

}
