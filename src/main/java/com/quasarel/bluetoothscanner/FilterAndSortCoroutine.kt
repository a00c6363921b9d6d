/*
 * Sorts and filters the scanned device list, or starts loading saved devices, depending on the
 * scan event. The Ref holders are shared with the caller. The ordering holder names a requested
 * sort and becomes ORDERED once done, the filter holder moves from FILTERING to
 * FILTERING_FINISHED, and the result holder receives the filtered list. Sorting holds the list's
 * monitor, so code that locks the same list never sees it half-sorted.
 */
package com.quasarel.bluetoothscanner

import app.ble.gatt.BtDevicesAdapter
import app.bluetooth.ConnectedFirstComparator
import app.bluetooth.ConnectedLastComparator
import app.bluetooth.DeviceListFilter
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
import kotlin.jvm.internal.Ref

internal class FilterAndSortCoroutine (private val event: ScanStatus?,
                                       private val orderingHolder: Ref.ObjectRef<Any?>,
                                       private val list: MutableList<BtProperty>,
                                        private val filterHolder: Ref.ObjectRef<Any?>,
                                        private val resultHolder: Ref.ObjectRef<Any?>,
                                        private val activity: MainActivity,
                                        private val timestamp: String,
                                        private val reverseHolder: Ref.BooleanRef,
                                        private val adapter: BtDevicesAdapter,
                                        private val loadedCountHolder: Ref.LongRef )
{
    fun runCoroutine(){
        // The list is re-sorted and filtered only after a finished search, a tab switch or a
        // finished database load; events other than these and SQL_LOADING do nothing.
        if (event === ScanStatus.SEARCHING_FINISHED || event === ScanStatus.TAB_SWITCHING || event === ScanStatus.SQL_LOADING_FINISHED) {
            // A value outside the six ORDERING_ states, such as ORDERED, skips sorting, and each
            // branch sets ORDERED so a request is applied once. For example, ORDERING_BY_NAME with
            // reverseHolder true sorts with NameDescComparator and leaves ORDERED.
            when (orderingHolder.element) {
                ScanStatus.ORDERING_BY_MAC -> {
                    synchronized(list) {
                        val comparator: Comparator<BtProperty> = if (reverseHolder.element) MacDescComparator() else MacAscComparator()
                        list.sortWith(comparator)
                        orderingHolder.element = ScanStatus.ORDERED
                    }
                }
                ScanStatus.ORDERING_BY_FIRST_SEEN -> {
                    synchronized(list) {
                        val comparator: Comparator<BtProperty> = if (reverseHolder.element) FirstSeenDescComparator() else FirstSeenAscComparator()
                        list.sortWith(comparator)
                        orderingHolder.element = ScanStatus.ORDERED
                    }
                }
                ScanStatus.ORDERING_BY_NAME -> {
                    synchronized(list) {
                        val comparator: Comparator<in BtProperty> = if (reverseHolder.element) NameDescComparator() else NameAscComparator()
                        list.sortWith(comparator)
                        orderingHolder.element = ScanStatus.ORDERED
                    }
                }
                ScanStatus.ORDERING_BY_RSSI -> {
                    synchronized(list) {
                        // Unlike the other keys, a false reverse flag picks the descending RSSI
                        // comparator and true picks the ascending one.
                        val comparator: Comparator<in BtProperty> = if (reverseHolder.element) RssiAscComparator() else RssiDescComparator()
                        list.sortWith(comparator)
                        orderingHolder.element = ScanStatus.ORDERED
                    }
                }
                ScanStatus.ORDERING_BY_VENDOR -> {
                    synchronized(list) {
                        val comparator: Comparator<in BtProperty> = if (reverseHolder.element) ManufacturerDescComparator() else ManufacturerAscComparator()
                        list.sortWith(comparator)
                        orderingHolder.element = ScanStatus.ORDERED
                    }
                }
                ScanStatus.ORDERING_BY_CONNECTED -> {
                    synchronized(list) {
                        val comparator: Comparator<BtProperty> = if (reverseHolder.element) ConnectedLastComparator() else ConnectedFirstComparator()
                        list.sortWith(comparator)
                        orderingHolder.element = ScanStatus.ORDERED
                    }
                }
            }

            // Runs after any key sort; MutableList.sortWith is stable, so devices that
            // FirstPositionComparator treats as equal keep the order from the key sort.
            synchronized(list) { list.sortWith(FirstPositionComparator()) }

            // Filtering runs only when requested and is then marked finished, so later events do
            // not filter again until the holder is set back to FILTERING.
            if (filterHolder.element == ScanStatus.FILTERING) {
                resultHolder.element = DeviceListFilter.filterDevices(list, activity.filterCriteria)

                if ((resultHolder.element as MutableList<BtProperty>).isEmpty()) {
                    // An empty result from a non-empty source with active criteria means the
                    // filter removed every device, so one placeholder flagged as all-filtered is
                    // added; an empty source leaves the result empty.
                    if (list.isNotEmpty() && activity.filterCriteria.isActive) {
                        val placeholder = BtProperty()
                        placeholder.setAllFoundDeviceFiltered(true)
                        (resultHolder.element as MutableList<BtProperty>).add(placeholder)
                    }
                }

                filterHolder.element = ScanStatus.FILTERING_FINISHED
            }
        }
        else if (event === ScanStatus.SQL_LOADING){
            // Binds the callback to this list, adapter and count holder, then loads the devices
            // stored under timestamp through a ScanDatabase built on the activity's base context.
            val processingAction: ResultCallback = ProcessingStatusCallback(activity,
                list, adapter, loadedCountHolder)
            val scanDatabase = ScanDatabase(activity.baseContext, processingAction, activity.bluetoothHelper)
            scanDatabase.loadDevices(timestamp)
        }

    }
}
