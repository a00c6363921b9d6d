/*
 * Robolectric tests for ScanDatabase's history, last-seen and summary queries. Rows are inserted
 * straight into the devices table through the writable database, so each test sets timestamps,
 * addresses, new flags, signals, vendors and groups exactly. The tests check which scans the
 * queries return, how rows are counted, and how the group, vendor and signal pies are keyed.
 */
package app.connection

import android.content.ContentValues
import app.bluetooth.HostFormatUtils
import com.quasarel.bluetoothscanner.R
import com.quasarel.bluetoothscanner.hosts.BtProperty
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScanDatabaseTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdb = ScanDatabase(app, { }, null)
    private val day = 24L * 60 * 60 * 1000
    private val now = System.currentTimeMillis()

    /**
     * Every column is stored as text: timestamps as decimal milliseconds and the new flag as "1"
     * or "0". First-seen equals the scan time, and the other text columns are empty strings.
     */
    private fun store(timestamp: Long, mac: String, isNew: Boolean, rssi: Int = -60, vendor: String = "",
                      group: String = "UNKNOWN", type: String = "UNKNOWN") {
        val values = ContentValues()
        values.put("KEY_TIMESTAMP", timestamp.toString())
        values.put("KEY_FIRST_SEEN_TIMESTAMP", timestamp.toString())
        values.put("KEY_DEVICE_BT_ADDRESS", mac)
        values.put("KEY_DEVICE_NAME", "")
        values.put("KEY_MANUFACTURER", vendor)
        values.put("KEY_DEVICE_TYPE", type)
        values.put("KEY_DEVICE_GROUP", group)
        values.put("KEY_IS_DEVICE_NEW", if (isNew) "1" else "0")
        values.put("KEY_RSSI", rssi.toString())
        for (column in listOf("KEY_UUIDS", "KEY_ADAPTER_NAME", "KEY_ADAPTER_ADDRESS", "KEY_CODEC")) values.put(column, "")
        sdb.writableDatabase.insert("devices", null, values)
    }

    @Test
    fun historyListsScansOfTheLast30DaysOldestFirstWithDeviceAndNewCounts() {
        // The 40-day-old row falls outside the 30-day window, and the two rows at 10 days share
        // one timestamp, so history lists two distinct scans.
        store(now - 40 * day, "00:00:00:00:00:01", true)
        store(now - 10 * day, "00:00:00:00:00:01", false)
        store(now - 10 * day, "00:00:00:00:00:02", true)
        store(now, "00:00:00:00:00:03", true)

        assertEquals(listOf((now - 10 * day).toString(), now.toString()), sdb.loadRecentTimestamps())
        // Counts are per scan timestamp: two devices at 10 days, one of them new.
        val tenDaysAgo = sdb.loadDeviceCounts((now - 10 * day).toString())
        assertEquals(2, tenDaysAgo.count)
        assertEquals(1, tenDaysAgo.newCount)
        // A timestamp with no rows gives a count of zero.
        assertEquals(0, sdb.loadDeviceCounts("1").count)
    }

    @Test
    fun aDevicesLastSeenIsItsNewestScan() {
        store(now - 2000, "00:00:00:00:00:01", true)
        store(now, "00:00:00:00:00:01", false)

        // The newer of the two rows for the address wins; an address never stored yields an empty
        // string.
        assertEquals(now.toString(), sdb.findLatestTimestamp("00:00:00:00:00:01"))
        assertEquals("", sdb.findLatestTimestamp("00:00:00:00:00:09"))
    }

    @Test
    fun summaryCountsGroupsShortVendorsAndSignalBucketsThatTheRowsLabelAlike() {
        store(now, "00:00:00:00:00:01", true, -55, "Sony Corporation Japan", "AUDIO_VIDEO_GROUP")
        store(now, "00:00:00:00:00:02", true, -65, "sony corporation", "AUDIO_VIDEO_GROUP")
        store(now, "00:00:00:00:00:03", true, -95, "", "PHONE_GROUP")

        // Groups are keyed by their localized label. Vendors that differ in case and in a trailing
        // word fall under one upper-case key, and an empty vendor counts under the unknown label.
        val summary = sdb.loadSummary(now.toString())
        assertEquals(mapOf(app.getString(R.string.connected_device_group_audio_video) to 2,
            app.getString(R.string.connected_device_group_phone) to 1), summary.countsByGroup)
        assertEquals(mapOf("SONY CORPORATION" to 2, app.getString(R.string.unknown_text) to 1), summary.countsByVendor)
        // Signal buckets come out ascending: -95 falls in -91, -65 in -61 and -55 in 0.
        assertEquals(listOf(-91, -61, 0), summary.countsByRssi.keys.toList())

        // Each pie key reads as the bucket its device's own signal falls in.
        for (rssi in listOf(0, -60, -61, -70, -71, -80, -81, -90, -91, -999, -1000, Short.MIN_VALUE.toInt())) {
            val device = BtProperty()
            device.rssi = rssi.toShort()
            // formatRssi must print a bucket key the same as the raw reading, so each slice label
            // matches its rows; the list probes both sides of each 10 dBm edge, plus
            // Short.MIN_VALUE.
            assertEquals("rssi $rssi", HostFormatUtils.formatRssi(app, rssi),
                HostFormatUtils.formatRssi(app, RssiBucket.fromProperty(device)))
        }
    }
}
