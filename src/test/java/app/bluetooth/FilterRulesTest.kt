/*
 * Robolectric tests that fix how the device list is filtered, ordered and grouped. Fixtures are
 * BtProperty objects built by a local helper. Real EditText, Switch and Spinner widgets are passed
 * to DeviceListFilter's apply methods to fill a FilterCriteria, and filterDevices then runs over
 * three fixtures. Each check looks at both the surviving devices and the criteria's active count.
 * Comparators are checked by sorting a four-device list, and the group mapping by scanning every
 * DeviceTypes value.
 */
package app.bluetooth

import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import com.quasarel.bluetoothscanner.R
import com.quasarel.bluetoothscanner.hosts.BtProperty
import com.quasarel.bluetoothscanner.hosts.DeviceGroups
import com.quasarel.bluetoothscanner.hosts.DeviceTypes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FilterRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()
    private val day = 24L * 60 * 60 * 1000

    /**
     * Callers pass plain Int and Long values: rssi is narrowed to Short and the first-seen time is
     * stored as decimal millisecond text.
     */
    private fun device(name: String, mac: String, vendor: String, rssi: Int, group: DeviceGroups = DeviceGroups.UNKNOWN,
                       isNew: Boolean = false, firstSeen: Long = now) = BtProperty().apply {
        this.name = name
        this.mac = mac
        manufacturer = vendor
        this.rssi = rssi.toShort()
        deviceGroup = group
        isDeviceNew = isNew
        firstSeenTimeStamp = firstSeen.toString()
    }

    /**
     * The fixtures differ on every filtered property: only the speaker is new, only the phone has
     * an empty name and vendor, first-seen ages are 0, 3 and 10 days, and signals are -55, -75 and
     * -30.
     */
    private val speaker = device("JBL Flip", "00:11:22:AA:BB:CC", "Harman", -55, DeviceGroups.AUDIO_VIDEO_GROUP, isNew = true)
    private val phone = device("", "66:77:88:99:AA:BB", "", -75, DeviceGroups.PHONE_GROUP, firstSeen = now - 3 * day)
    private val watch = device("Watch", "12:34:56:78:9A:BC", "Garmin Ltd", -30, DeviceGroups.WEARABLE_GROUP, firstSeen = now - 10 * day)
    private val all = listOf(speaker, phone, watch)

    private fun text(value: String) = EditText(app).apply { setText(value) }
    private fun switch(on: Boolean) = Switch(app).apply { isChecked = on }
    /**
     * The adapter holds nine entries so that setSelection can reach positions 0 to 8.
     */
    private fun spinner(position: Int) = Spinner(app).apply {
        adapter = ArrayAdapter(app, android.R.layout.simple_spinner_item, (0..8).map { "$it" })
        setSelection(position)
    }

    private fun shown(criteria: FilterCriteria) = DeviceListFilter.filterDevices(all, criteria)

    @Test
    fun eachControlNarrowsTheListAndCountsAsOneActiveFilter() {
        // Empty text and position 0 count as no filter, so all devices pass.
        val none = FilterCriteria()
        DeviceListFilter.applyNameText(none, text(""))
        DeviceListFilter.applyRssiSpinner(none, spinner(0))
        DeviceListFilter.applyTimePeriodSpinner(none, spinner(0))
        assertEquals(all, shown(none))
        assertFalse(none.isActive)

        // Each case starts from fresh criteria, so one control is measured on its own, paired with
        // its activeCount.
        fun only(apply: (FilterCriteria) -> Unit) = FilterCriteria().also(apply).let { shown(it) to it.activeCount }
        // Texts match any part, in any letter case; "***" for the vendor means "no vendor known".
        assertEquals(listOf(speaker) to 1, only { DeviceListFilter.applyNameText(it, text("flip")) })
        assertEquals(listOf(phone) to 1, only { DeviceListFilter.applyMacText(it, text("88:99:aa")) })
        assertEquals(listOf(watch) to 1, only { DeviceListFilter.applyVendorText(it, text("garmin")) })
        assertEquals(listOf(phone) to 1, only { DeviceListFilter.applyVendorText(it, text("***")) })
        // Position 3 is "stronger than -30 dBm": -30 itself is left out.
        assertEquals(listOf(watch) to 1, only { DeviceListFilter.applyRssiSpinner(it, spinner(5)) })
        assertEquals(emptyList<BtProperty>() to 1, only { DeviceListFilter.applyRssiSpinner(it, spinner(3)) })
        // Position 2 keeps the speaker (seen now) and the phone (3 days old) but drops the
        // 10-day-old watch.
        assertEquals(listOf(speaker, phone) to 1, only { DeviceListFilter.applyTimePeriodSpinner(it, spinner(2)) })
        assertEquals(listOf(speaker) to 1, only { DeviceListFilter.applyHostNewSwitch(it, switch(true)) })
        // Both exclude switches drop only the phone, whose name and vendor are empty.
        assertEquals(listOf(speaker, watch) to 1, only { DeviceListFilter.applyExcludeUnknownNameSwitch(it, switch(true)) })
        assertEquals(listOf(speaker, watch) to 1, only { DeviceListFilter.applyExcludeUnknownVendorSwitch(it, switch(true)) })
        // Groups that are switched on add to one another, so phone or wearable passes; a switch
        // that is off neither filters nor counts, which gives 2.
        assertEquals(listOf(phone, watch) to 2, only {
            DeviceListFilter.applyDeviceGroupSwitch(it, switch(true), DeviceGroups.PHONE_GROUP)
            DeviceListFilter.applyDeviceGroupSwitch(it, switch(true), DeviceGroups.WEARABLE_GROUP)
            DeviceListFilter.applyDeviceGroupSwitch(it, switch(false), DeviceGroups.AUDIO_VIDEO_GROUP)
        })
        // Filters combine: every one must pass.
        assertEquals(emptyList<BtProperty>() to 2, only {
            // The watch matches the name but is not new, so nothing is left, while both filters
            // still count.
            DeviceListFilter.applyNameText(it, text("watch"))
            DeviceListFilter.applyHostNewSwitch(it, switch(true))
        })
    }

    @Test
    fun orderingsKeepDevicesWithoutNameVendorOrSignalApartAndFirstPositionOnTop() {
        // Short.MIN_VALUE stands for no signal reading; Beacon also has an empty vendor, like the
        // phone.
        val unmeasured = device("Beacon", "AA:AA:AA:AA:AA:AA", "", Short.MIN_VALUE.toInt())
        val list = listOf(speaker, phone, watch, unmeasured)
        fun names(comparator: Comparator<in BtProperty>) = list.sortedWith(comparator).map { it.name.ifEmpty { "-" } }

        // Devices with no name sort last in both directions instead of flipping to the top.
        assertEquals(listOf("Beacon", "JBL Flip", "Watch", "-"), names(NameAscComparator()))
        assertEquals(listOf("Watch", "JBL Flip", "Beacon", "-"), names(NameDescComparator()))
        // The phone and Beacon tie on an empty vendor; sortedWith is stable, so they keep their
        // list order below the named vendors.
        assertEquals(listOf("Watch", "JBL Flip", "-", "Beacon"), names(ManufacturerAscComparator()))
        assertEquals(listOf("JBL Flip", "Watch", "-", "Beacon"), names(ManufacturerDescComparator()))
        // Both signal orders put the unmeasured Beacon last.
        assertEquals(listOf("-", "JBL Flip", "Watch", "Beacon"), names(RssiAscComparator()))
        assertEquals(listOf("Watch", "JBL Flip", "-", "Beacon"), names(RssiDescComparator()))

        watch.showDeviceInFirstPosition = true
        // The second, stable sort lifts the flagged watch to the top and leaves the others in
        // ascending-signal order.
        assertEquals(listOf("Watch", "-", "JBL Flip", "Beacon"),
            list.sortedWith(RssiAscComparator()).sortedWith(FirstPositionComparator()).map { it.name.ifEmpty { "-" } })
        assertTrue(FirstSeenAscComparator().compare(watch, speaker) < 0)
    }

    /** The group switches and the group pie rest on each type's group and its label. */
    @Test
    fun everyTypeButUnknownAndAutoDetectedHasAGroup() {
        assertEquals(listOf(DeviceTypes.UNKNOWN, DeviceTypes.AUTO_DETECTED),
            DeviceTypes.values().filter { DeviceGroupMapper.groupOf(it) == DeviceGroups.UNKNOWN })
        assertEquals(app.getString(R.string.connected_device_group_computer),
            HostFormatUtils.getGroupLabel(app, device("PC", "01:02:03:04:05:06", "", -50, DeviceGroups.COMPUTER_GROUP)))
    }
}
