package com.quasarel.bluetoothscanner

import app.ble.gatt.DeviceListAdapter
import app.bluetooth.ConnectedFirstComparator
import app.bluetooth.ConnectedLastComparator
import app.bluetooth.DeviceFilter2
import app.bluetooth.FirstPositionComparator
import app.bluetooth.FirstSeenAscComparator
import app.bluetooth.FirstSeenDescComparator
import app.bluetooth.MacAscComparator
import app.bluetooth.MacDescComparator
import app.bluetooth.ManufacturerAscComparator
import app.bluetooth.ManufacturerDescComparator
import app.bluetooth.NameAscComparator
import app.bluetooth.NameDescComparator
import app.bluetooth.RssiAscComparator
import app.bluetooth.RssiDescComparator
import app.bluetooth.ScanStatus
import app.connection.ScanDatabase
import app.finddevice.ResultCallback
import com.quasarel.bluetoothscanner.hosts.BtProperty
import d9.t_2
import d9.v_2
import d9.w_2

internal class FilterAndSortCoroutine (private val event: ScanStatus?,
                                       private val requestHolder: w_2<Any?>,
                                       private val list: MutableList<BtProperty>,
                                        private val filterHolder: w_2<Any?>,
                                        private val resultHolder: w_2<Any?>,
                                        private val activity: MainActivity,
                                        private val text: String,
                                        private val booleanHolder: t_2,
                                        private val adapter: DeviceListAdapter,
                                        private val longHolder: v_2 )
{
    fun runCoroutine(){
        // Sorting and filtering run only for these three events, SQL_LOADING starts a load, and
        // any other event (or null) does nothing.
        if (event === ScanStatus.SEARCHING_FINISHED || event === ScanStatus.TAB_SWITCHING || event === ScanStatus.SQL_LOADING_FINISHED) {
            // A sort case applies only when a sort is pending and marks it ORDERED, so the same
            // request is not re-sorted on the next event.
            when (requestHolder.o) {
                ScanStatus.ORDERING_BY_MAC -> {
                    synchronized(list) {
                        val comparator: Comparator<BtProperty> = if (booleanHolder.o) MacDescComparator() else MacAscComparator()
                        list.sortWith(comparator)
                        requestHolder.o = ScanStatus.ORDERED
                    }
                }
                ScanStatus.ORDERING_BY_FIRST_SEEN -> {
                    synchronized(list) {
                        val comparator: Comparator<BtProperty> = if (booleanHolder.o) FirstSeenDescComparator() else FirstSeenAscComparator()
                        list.sortWith(comparator)
                        requestHolder.o = ScanStatus.ORDERED
                    }
                }
                ScanStatus.ORDERING_BY_NAME -> {
                    synchronized(list) {
                        val comparator: Comparator<BtProperty> = if (booleanHolder.o) NameDescComparator() else NameAscComparator()
                        list.sortWith(comparator)
                        requestHolder.o = ScanStatus.ORDERED
                    }
                }
                // Unlike the other keys, a set flag selects ascending order here.
                ScanStatus.ORDERING_BY_RSSI -> {
                    synchronized(list) {
                        val comparator: Comparator<BtProperty> = if (booleanHolder.o) RssiAscComparator() else RssiDescComparator()
                        list.sortWith(comparator)
                        requestHolder.o = ScanStatus.ORDERED
                    }
                }
                ScanStatus.ORDERING_BY_VENDOR -> {
                    synchronized(list) {
                        val comparator: Comparator<BtProperty> = if (booleanHolder.o) ManufacturerDescComparator() else ManufacturerAscComparator()
                        list.sortWith(comparator)
                        requestHolder.o = ScanStatus.ORDERED
                    }
                }
                ScanStatus.ORDERING_BY_CONNECTED -> {
                    synchronized(list) {
                        val comparator: Comparator<BtProperty> = if (booleanHolder.o) ConnectedLastComparator() else ConnectedFirstComparator()
                        list.sortWith(comparator)
                        requestHolder.o = ScanStatus.ORDERED
                    }
                }
            }

            // Always applied after any requested sort. Kotlin's sortWith is stable, so items that
            // tie here keep the order of the sort above.
            synchronized(list) { list.sortWith(FirstPositionComparator()) }

            // Runs only when a filter is pending; the sorted list is left untouched and the
            // filtered copy goes into resultHolder.
            if (filterHolder.o == ScanStatus.FILTERING) {
                resultHolder.o = DeviceFilter2.filterDevices(list, activity.deviceAdapter)

                // If the filter hides every device, a single placeholder marked as all-filtered is
                // added so the result is not empty. An empty scan gets no placeholder.
                if ((resultHolder.o as MutableList<BtProperty>).isEmpty()) {
                    if (list.isNotEmpty() && activity.deviceAdapter.isAllFiltered) {
                        val btPropertyEmpty = BtProperty()
                        btPropertyEmpty.setAllFoundDeviceFiltered(true)
                        (resultHolder.o as MutableList<BtProperty>).add(btPropertyEmpty)
                    }
                }

                // Marks the filter as done so it is not applied again until it is requested once
                // more.
                filterHolder.o = ScanStatus.FILTERING_FINISHED
            }
        }
        else if (event === ScanStatus.SQL_LOADING){
            val processingAction: ResultCallback = ProcessingStatusCallback(activity,
                list, adapter, longHolder)
            val scanDatabase = ScanDatabase(activity.baseContext, processingAction, activity.bluetoothAdapter)
            scanDatabase.loadDevices(text)
        }

    }
}
