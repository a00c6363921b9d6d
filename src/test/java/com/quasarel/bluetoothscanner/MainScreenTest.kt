/*
 * Exercises MainActivity's main screen under Robolectric through its bound views: the drawer and
 * tabs, discovery started and stopped with the Start toggle, the found-devices list, charts,
 * filters, history, export, the paired tab, purchase and promo links, review prompts and the
 * finder's interstitial. Devices arrive as ACTION_FOUND broadcasts sent by found(), and scan()
 * wraps them in one Start/Stop cycle. Work that ends on other threads is awaited by waitUntil
 * against a 5 s deadline. Results are read back from freshly bound rows, the SCAN_DATABASE file
 * and the app's content provider.
 */
package com.quasarel.bluetoothscanner

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use asks BluetoothManager for the adapter again.
     */
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter

    /**
     * Two fixed addresses. The speaker is given a name, while the phone stays nameless, so its row
     * reads Unknown.
     */
    private val speaker = "00:11:22:33:44:55"
    private val phone = "66:77:88:99:AA:BB"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Work on other threads (loading, exporting, clearing, charts) ends on the main thread. */
    private fun waitUntil(done: () -> Boolean) {
        // Real time is slept between looper drains so other threads can progress. A final idle and
        // assert fail the test if done() is still false after 5 s.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        idle()
        assertTrue(done())
    }

    /** The drawer slides as the screen is drawn; each frame moves it on. */
    private fun settle(drawer: DrawerLayout) = repeat(20) {
        // computeScroll steps the drawer's slide. 20 rounds of 50 ms give about a second of
        // simulated time, enough for the slide to finish.
        drawer.computeScroll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * commit() writes synchronously, so the activity sees the value the next time it reads the
     * setting.
     */
    private fun setting(keyId: Int, value: Boolean) =
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(keyId), value).commit()

    /** The app as a user starts it with Bluetooth on and its permissions granted. */
    private fun launch(bluetoothOn: Boolean = true): MainActivity {
        // Only the two Bluetooth permissions are granted here; location is left as the shadow has
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // With bluetoothOn false, the adapter starts disabled, so Start has to ask for it to be
        // enabled.
        shadowOf(adapter).setEnabled(bluetoothOn)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    private fun found(mac: String, rssi: Int, name: String? = null) {
        val device = adapter.getRemoteDevice(mac)
        // The name is set only when one is given, so a nameless device shows Unknown in its row.
        if (name != null) shadowOf(device).setName(name)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort()))
        idle()
    }

    /** One scan: Start, the given devices found, Stop. */
    private fun scan(main: MainActivity, vararg devices: Triple<String, Int, String?>) {
        // Two scans started in the same millisecond would share one key.
        Thread.sleep(2) // each scan is keyed by its start time in ms
        // The first click starts discovery and the second stops it; found devices are sent in
        // between.
        main.contentMainBinding.btnStart.performClick()
        devices.forEach { found(it.first, it.second, it.third) }
        main.contentMainBinding.btnStart.performClick()
        idle()
    }

    /** The given text of every row, bound by the list's own adapter. */
    private fun rows(list: RecyclerView, viewId: Int = R.id.tvDialogConnectedDevicesName): List<String> {
        val rowAdapter = list.adapter!!
        // Binds a fresh holder for each position instead of reading attached children, so rows
        // outside the visible area count too.
        return (0 until rowAdapter.itemCount).map { i ->
            val holder = rowAdapter.createViewHolder(list, rowAdapter.getItemViewType(i))
            rowAdapter.bindViewHolder(holder, i)
            holder.itemView.findViewById<TextView>(viewId).text.toString()
        }
    }

    /**
     * The message of the latest AlertDialog shown.
     */
    private fun dialogMessage() =
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /** (MAC, new-device flag) of each row stored in SCAN_DATABASE, in insertion order. */
    private fun storedScans(): List<Pair<String, String>> {
        // Reads the app's SQLite file directly. A missing file means nothing has been stored yet
        // and gives an empty list.
        val path = app.getDatabasePath("SCAN_DATABASE")
        if (!path.exists()) return emptyList()
        // Opened read-only, and both the database and the cursor are closed by use.
        return SQLiteDatabase.openDatabase(path.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT KEY_DEVICE_BT_ADDRESS, KEY_IS_DEVICE_NEW FROM devices ORDER BY _id", null).use { c ->
                buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) }
            }
        }
    }

    /**
     * The mac column of every row the app's content provider returns. The tests expect each device
     * once, however many scans saw it.
     */
    private fun seenMacs(): List<String> =
        app.contentResolver.query(com.quasarel.bluetoothscanner.databases.MyContentProvider.getContentUri(),
            null, null, null, null)!!.use { c ->
            buildList { while (c.moveToNext()) add(c.getString(c.getColumnIndexOrThrow("mac"))) }
        }

    /**
     * The toString of each history adapter item. The tests compare the part after ": " with "N
     * devices, M new".
     */
    private fun historyItems(main: MainActivity): List<String> {
        val list = main.contentMainBinding.tabHistory.listViewHistoryResults
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    @Test
    fun opensWithToolbarDrawerSixTabsAndTheFreeVersionsBanner() {
        val main = launch()
        val content = main.contentMainBinding
        assertEquals(app.getString(R.string.app_name), main.supportActionBar!!.title)

        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // Back closes the open drawer instead of finishing the activity.
        main.onBackPressedDispatcher.onBackPressed()
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(main.isFinishing)

        // Content view ids in tab order. Setting currentTab to each index must leave exactly that
        // content visible.
        val tabContents = listOf(R.id.tab_devices, R.id.tab_bonded_devices, R.id.tab_charts,
            R.id.tab_filters, R.id.tab_history, R.id.tab_about)
        fun shown() = (0 until content.tabcontent.childCount).map { content.tabcontent.getChildAt(it) }
            .filter { it.visibility == View.VISIBLE }.map { it.id }
        assertEquals(listOf(R.id.tab_devices), shown())
        tabContents.forEachIndexed { i, id ->
            content.tabHostMain.currentTab = i
            assertEquals(listOf(id), shown())
        }

        // The licence check answered unpaid: banner shown, pies and inline filters locked.
        assertFalse(main.isProVersion)
        assertEquals(View.VISIBLE, content.myAdView.visibility)
        assertEquals(View.VISIBLE, content.tabCharts.textPieChartPaidWarning.visibility)
        assertEquals(View.GONE, content.tabCharts.pieChartDeviceGroupDistribution.visibility)
        assertFalse(content.tabFilters.etNameTextFilter.isEnabled)
    }

    @Test
    fun startListsFoundDevicesStoresTheScanAndStopEndsIt() {
        val main = launch()
        val content = main.contentMainBinding
        val status = content.statusLayout

        content.btnStart.performClick()
        // Start begins classic discovery on the adapter, and the status line reads scanning.
        assertTrue(adapter.isDiscovering)
        assertEquals("Mode: scanning", status.textCurrentProcessMode.text.toString())
        found(speaker, -60, "Speaker")
        found(phone, -75)
        // A second sighting of the speaker updates its row: still two rows, with the speaker's
        // signal now -55.
        found(speaker, -55, "Speaker")
        assertEquals(listOf("Name: Speaker", "Name: Unknown"), rows(content.lvScannedDevices))
        assertEquals(listOf("Signal: -55 dBm", "Signal: -75 dBm"), rows(content.lvScannedDevices, R.id.tvDialogConnectedDevicesRSSI))
        assertEquals("Devices: 2 of 2", status.textDevices.text.toString())
        assertEquals("Filters: off", status.textFiltersOnOffState.text.toString())
        // Each device is stored once per scan even when sighted twice, and both are flagged new
        // with 1.
        assertEquals(listOf(speaker to "1", phone to "1"), storedScans())
        assertEquals(setOf(speaker, phone), seenMacs().toSet())

        content.btnStart.performClick()
        assertFalse(adapter.isDiscovering)
        assertEquals("Mode: stopped", status.textCurrentProcessMode.text.toString())

        // The next scan stores the speaker again, no longer new.
        scan(main, Triple(speaker, -50, "Speaker"))
        // The third row carries flag 0 because the speaker was stored before; the provider still
        // holds two addresses.
        assertEquals(listOf(speaker to "1", phone to "1", speaker to "0"), storedScans())
        assertEquals(2, seenMacs().size)
    }

    @Test
    fun startWithBluetoothOffAsksToSwitchItOnThenScans() {
        val main = launch(bluetoothOn = false)
        val content = main.contentMainBinding
        // With Bluetooth off, Start stays unchecked and starts ACTION_REQUEST_ENABLE for a result
        // instead.
        content.btnStart.performClick()
        assertFalse(content.btnStart.isChecked)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)

        shadowOf(adapter).setEnabled(true)
        // A RESULT_OK answer, with the adapter now on, starts the scan that was asked for.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(content.btnStart.isChecked)
        assertTrue(adapter.isDiscovering)
    }

    @Test
    fun discoveryEndRestartsOrStopsPerSettingAndAutoStartScansAtLaunch() {
        val main = launch()
        val content = main.contentMainBinding
        content.btnStart.performClick()
        // Cancelling discovery and broadcasting DISCOVERY_FINISHED imitates the system ending it.
        // With auto-restart off, Start becomes unchecked.
        adapter.cancelDiscovery()
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        idle()
        assertFalse(content.btnStart.isChecked)

        setting(R.string.pref_key_auto_restart_scan, true)
        content.btnStart.performClick()
        adapter.cancelDiscovery()
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        idle()
        // With auto-restart on, the same ending restarts discovery, and Start stays checked.
        assertTrue(content.btnStart.isChecked)
        assertTrue(adapter.isDiscovering)

        // Discovery is cancelled first, so isDiscovering below can only come from the new
        // activity's auto-start.
        adapter.cancelDiscovery()
        setting(R.string.pref_key_auto_start_scan_when_app_starts, true)
        val next = launch()
        assertTrue(next.contentMainBinding.btnStart.isChecked)
        assertTrue(adapter.isDiscovering)
    }

    @Test
    fun clearEmptiesTheList() {
        val main = launch()
        val content = main.contentMainBinding
        scan(main, Triple(speaker, -60, "Speaker"), Triple(phone, -70, null))
        assertEquals(2, content.lvScannedDevices.adapter!!.itemCount)
        // Clear empties only the on-screen list and the count; the stored rows stay for the
        // history.
        content.btnClear.performClick()
        assertEquals(0, content.lvScannedDevices.adapter!!.itemCount)
        assertEquals("Devices: 0 of 0", content.statusLayout.textDevices.text.toString())
        assertEquals(2, storedScans().size) // the history keeps them
    }

    @Test
    fun adapterInfoShowsTheAdaptersPropertiesOrThatThereIsNone() {
        // Set before launch, so the info dialog reports this name and LE 2M PHY support.
        adapter.setName("Test adapter")
        shadowOf(adapter).setIsLe2MPhySupported(true)
        val main = launch()
        main.contentMainBinding.btnAdapterInfo.performClick()
        val message = dialogMessage()
        // Each property is a "Label: value" line ending in a newline. The message is passed as the
        // assert text so it is shown on failure.
        assertTrue(message, message.contains("Name: Test adapter\n"))
        assertTrue(message, message.contains("Enabled: true\n"))
        assertTrue(message, message.contains("LE 2M PHY: true\n"))

        // Without Bluetooth support, a newly built activity shows main_no_adapter both in the info
        // dialog and as a toast on Start, and Start stays unchecked.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val withoutBluetooth = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        withoutBluetooth.contentMainBinding.btnAdapterInfo.performClick()
        assertEquals(app.getString(R.string.main_no_adapter), dialogMessage())
        withoutBluetooth.contentMainBinding.btnStart.performClick()
        assertEquals(app.getString(R.string.main_no_adapter), ShadowToast.getTextOfLatestToast())
        assertFalse(withoutBluetooth.contentMainBinding.btnStart.isChecked)
    }

    @Test
    fun pairedTabListsBondedDevicesAndOpensBluetoothSettings() {
        val main = launch()
        val bonded = main.contentMainBinding.tabBondedDevices
        val headset = adapter.getRemoteDevice(speaker)
        shadowOf(headset).setName("Headset")
        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED)
        val watch = adapter.getRemoteDevice(phone)
        shadowOf(watch).setName("Watch")
        shadowOf(watch).setBondState(BluetoothDevice.BOND_BONDED)
        // linkedSetOf keeps insertion order, but the names are compared as a set, so the row order
        // is not checked.
        shadowOf(adapter).setBondedDevices(linkedSetOf(headset, watch))

        bonded.btnUpdateBonded.performClick()
        idle()
        assertEquals(setOf("Name: Headset", "Name: Watch"), rows(bonded.listViewBondedDevices).toSet())
        assertTrue(rows(bonded.listViewBondedDevices, R.id.tvDialogConnectedDevicesMac).all { it.endsWith(")") })

        bonded.btnOpenBtSettings.performClick()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun pairedTabWithoutThePermissionAsksForItAndListsNothing() {
        // Bonded devices exist, but with scan and connect denied the list must stay empty.
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(speaker)))
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The request made at launch, kept to show that Update makes a request of its own.
        val askedAtLaunch = shadowOf(main).lastRequestedPermission
        main.contentMainBinding.tabBondedDevices.btnUpdateBonded.performClick()
        assertEquals(0, main.contentMainBinding.tabBondedDevices.listViewBondedDevices.adapter!!.itemCount)
        val asked = shadowOf(main).lastRequestedPermission
        assertNotSame(askedAtLaunch, asked)
        // The new request lists BLUETOOTH_SCAN first.
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, asked.requestedPermissions[0])
    }

    @Test
    fun updateChartsDrawsOneBarPerDeviceWithASignal() {
        val main = launch()
        val charts = main.contentMainBinding.tabCharts
        main.contentMainBinding.btnStart.performClick()
        found(speaker, -60, "Speaker")
        found(phone, -80)
        // A device reported without a signal reading gets no bar.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")))
        idle()

        charts.buttonUpdateCharts.performClick()
        // The chart data is set from other work, so the test waits until the bar chart has data.
        waitUntil { charts.chartBarAllDevices.data != null }
        val bars = charts.chartBarAllDevices.data.getDataSetByIndex(0)
        assertEquals(2, bars.entryCount)
        // Bars follow the order in which devices were found: the speaker at -60 first, then the
        // phone at -80.
        assertEquals(listOf(-60f, -80f), (0 until bars.entryCount).map { bars.getEntryForIndex(it).y })
        assertEquals("Speaker", charts.chartBarAllDevices.xAxis.valueFormatter.getFormattedValue(0f, charts.chartBarAllDevices.xAxis))
        // The nameless phone's bar is labelled with its address.
        assertEquals(phone, charts.chartBarAllDevices.xAxis.valueFormatter.getFormattedValue(1f, charts.chartBarAllDevices.xAxis))
        // Free version: the pies stay empty.
        assertNull(charts.pieChartVendorDistribution.data)
    }

    @Test
    fun filterSwitchesAndOrderingShapeTheListAndTheAllFilteredRowResetsThem() {
        val main = launch()
        val content = main.contentMainBinding
        val filters = content.tabFilters
        scan(main, Triple(speaker, -80, "Speaker"), Triple(phone, -50, null), Triple("AA:BB:CC:DD:EE:FF", -65, "Alpha"))
        val list = content.lvScannedDevices

        // Excluding unknown names drops the phone, leaving 2 of 3 shown with one filter on.
        filters.switchExcludeUnknownName.performClick()
        assertEquals(listOf("Name: Speaker", "Name: Alpha"), rows(list))
        assertEquals("Filters: on (1)", content.statusLayout.textFiltersOnOffState.text.toString())
        assertEquals("Devices: 2 of 3", content.statusLayout.textDevices.text.toString())

        filters.spinnerOrdering.setSelection(1) // by name
        idle()
        assertEquals(listOf("Name: Alpha", "Name: Speaker"), rows(list))
        filters.switchReverseOrder.performClick()
        assertEquals(listOf("Name: Speaker", "Name: Alpha"), rows(list))
        filters.spinnerOrdering.setSelection(4) // by signal, reversed: weakest first
        idle()
        // Reverse is still on, so signal order puts the weakest first: the speaker at -80, then
        // Alpha at -65.
        assertEquals(listOf("Name: Speaker", "Name: Alpha"), rows(list))

        // No device is a wearable: one "all filtered" row that resets every filter when tapped.
        // A recycled holder shows each row whole, whatever it showed before.
        val holder = list.adapter!!.createViewHolder(list, 0)
        fun shown(id: Int) = holder.itemView.findViewById<View>(id).visibility == View.VISIBLE
        list.adapter!!.bindViewHolder(holder, 0)
        filters.switchFilterWearableGroup.performClick()
        // No device matches the wearable filter, so the adapter shows a single placeholder row.
        assertEquals(1, list.adapter!!.itemCount)
        list.adapter!!.bindViewHolder(holder, 0)
        assertFalse(shown(R.id.tvDialogConnectedDevicesName))
        // Tapping the placeholder resets every filter: the three devices are back and both
        // switches are off.
        holder.itemView.findViewById<View>(R.id.tvDialogConnectedDevicesTapToRemove).performClick()
        idle()
        assertEquals(3, list.adapter!!.itemCount)
        list.adapter!!.bindViewHolder(holder, 0)
        // The same holder, bound again to a device, must hide the no-match text and show the MAC,
        // the signal and the details button.
        assertFalse(shown(R.id.tvDialogConnectedDevicesNoMatchingDevice))
        assertTrue(listOf(R.id.tvDialogConnectedDevicesMac, R.id.tvDialogConnectedDevicesRSSI, R.id.btnConnectedDevicesDetails).all(::shown))
        assertFalse(filters.switchExcludeUnknownName.isChecked)
        assertFalse(filters.switchFilterWearableGroup.isChecked)
        assertEquals("Filters: off", content.statusLayout.textFiltersOnOffState.text.toString())
    }

    @Test
    fun historyListsScansLoadsOneOrAllExportsAndClearsAllData() {
        val main = launch()
        val content = main.contentMainBinding
        val history = content.tabHistory
        scan(main, Triple(speaker, -60, "Speaker"), Triple(phone, -70, null))
        // History entries load in the background; after the first scan there is one.
        waitUntil { historyItems(main).size == 1 }
        scan(main, Triple(speaker, -50, "Speaker"), Triple("AA:BB:CC:DD:EE:FF", -65, "Alpha"))
        // In scan order: the first scan found two devices, both new. The second found two, of
        // which only Alpha was new, since the speaker was already known.
        waitUntil { historyItems(main).map { it.substringAfter(": ") } == listOf("2 devices, 2 new", "2 devices, 1 new") }

        content.btnClear.performClick()
        // Clicking the first history entry loads that scan into the emptied list and switches to
        // the devices tab. The progress bar reaching 100 marks the end of the load.
        history.listViewHistoryResults.performItemClick(null, 0, 0)
        waitUntil { content.textProgressBar.progress == 100 }
        assertEquals(setOf("Name: Speaker", "Name: Unknown"), rows(content.lvScannedDevices).toSet())
        assertEquals(0, content.tabHostMain.currentTab)

        history.buttonHistoryLoadAll.performClick()
        // Load all merges every stored scan into three rows: the speaker, the phone and Alpha.
        waitUntil { content.textProgressBar.progress == 100 && content.lvScannedDevices.adapter!!.itemCount == 3 }

        history.buttonExportResults.performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The dialog message gives the export file's path after "Exported to ". A header plus the
        // four stored rows gives five lines.
        val exported = File(dialogMessage().removePrefix("Exported to "))
        val lines = exported.readLines()
        assertEquals(5, lines.size)
        assertTrue(lines[0], lines[0].contains("KEY_RSSI (dBm);"))

        history.buttonClearResults.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { storedScans().isEmpty() && historyItems(main).isEmpty() && !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(emptyList<String>(), seenMacs())
        assertEquals(0, content.lvScannedDevices.adapter!!.itemCount)
    }

    @Test
    fun exportWithNothingStoredSaysTheDatabaseIsEmpty() {
        val main = launch()
        main.contentMainBinding.tabHistory.buttonExportResults.performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // With no scan stored, the export dialog reports the empty database.
        assertEquals("Export failed: SQL: Database is empty", dialogMessage())
    }

    @Test
    fun aboutPurchaseReachesTheStoreThatOffersNothingAndPromosOpenTheirPages() {
        val main = launch()
        val about = main.contentMainBinding.tabAbout
        about.buttonAboutPurchase.performClick()
        // The offer dialog shows the product benefits. Confirming it reaches the store, which
        // offers no product here, so the not-available toast appears and the version stays free.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.product_extreme_edition_benefits), dialogMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(app.getString(R.string.dialog_purchase_not_available_title), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isProVersion)

        about.imagePromoWifiHeatMap.performClick()
        val page = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // Promo images open a store search page through ACTION_VIEW.
        assertEquals("https://play.google.com/store/search?q=WiFi+Heat+Map&c=apps", page.dataString)
    }

    @Test
    fun reviewIsRequestedFromTheThirdStartOn() {
        // Counts the log lines of in-app review requests under the PlayCore tag.
        fun reviewRequests() = ShadowLog.getLogsForTag("PlayCore").count { it.msg.contains("requestInAppReview") }
        launch()
        launch()
        assertEquals(0, reviewRequests())
        launch()
        assertEquals(1, reviewRequests())
        // Each launch raises launch_count in the apprater preferences. The first two launches give
        // no request and the third gives one.
        assertEquals(3L, app.getSharedPreferences("apprater", 0).getLong("launch_count", 0))
    }

    @Test
    fun closingTheFinderShowsTheInterstitialThenRefreshesTheList() {
        val main = launch()
        val list = main.contentMainBinding.lvScannedDevices
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true)
        scan(main, Triple(speaker, -60, "Speaker"), Triple(phone, -70, null))
        // The speaker connects meanwhile; only a refresh shows it.
        shadowOf(app.getSystemService(BluetoothManager::class.java))
            .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, adapter.getRemoteDevice(speaker))

        clickInRow(list, 0, R.id.btnConnectedDevicesFind)
        // The finder is picked from the shown dialogs as the last one whose positive button reads
        // Stop.
        val finder = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .last { it.getButton(AlertDialog.BUTTON_POSITIVE)?.text == app.getString(R.string.btn_main_stop) }
        // single() requires exactly one LE scan callback, the finder's, and it is given one
        // advertisement of the speaker.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(adapter.getRemoteDevice(speaker), null, -58, 0))
        idle()
        // Samples do not refresh the list, so no row shows connected yet.
        assertTrue(rows(list, R.id.tvDialogConnectedDevicesMac).none { it.endsWith("(connected)") })
        finder.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Stop first launches the ads library's AdActivity. After that, the list refresh picks up
        // the GATT connection, so only the speaker's row ends with (connected).
        assertEquals("com.google.android.gms.ads.AdActivity", shadowOf(main).nextStartedActivity.component!!.className)
        waitUntil { rows(list, R.id.tvDialogConnectedDevicesMac)[0].endsWith("(connected)") }
        assertFalse(rows(list, R.id.tvDialogConnectedDevicesMac)[1].endsWith("(connected)"))
    }

    /**
     * Binds a fresh holder for the row at the index and clicks the given view in it, so the
     * adapter's own listener runs for that position.
     */
    private fun clickInRow(list: RecyclerView, index: Int, viewId: Int) {
        val holder = list.adapter!!.createViewHolder(list, list.adapter!!.getItemViewType(index))
        list.adapter!!.bindViewHolder(holder, index)
        holder.itemView.findViewById<View>(viewId).performClick()
        idle()
    }
}
