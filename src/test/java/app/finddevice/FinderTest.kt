/*
 * Drives MainActivity's device finder dialog under Robolectric. Each test grants permissions and
 * starts the activity with start(). It then reports the test device through an ACTION_FOUND
 * broadcast so its row appears, and clicks that row's find button. RSSI samples then arrive
 * through the shadow LE scanner's callbacks, a shadow GATT connection or more discovery
 * broadcasts. The helpers share the activity field and the single MAC, so every remote device
 * fetched for that address has the same shadow. After each click or injected sample the main
 * looper is drained, because the dialog's views only change once queued main-thread work has run.
 */
package app.finddevice

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.GraphViewSeries
import com.quasarel.bluetoothscanner.MainActivity
import com.quasarel.bluetoothscanner.R
import com.quasarel.bluetoothscanner.preferences.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The row's "find" button opens the finder (MainActivity.startDeviceConnection ->
 * DeviceFinder.startFinding); samples from the LE scan, GATT reads or discovery feed
 * the signal text, the graph and the CSV buffer.
 */
@RunWith(RobolectricTestRunner::class)
class FinderTest {
    /**
     * The Robolectric application; its shadow grants or denies permissions, and it carries the
     * broadcasts the scan and the finder listen for.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The system BluetoothManager's adapter. Switching its shadow on and off decides whether the
     * finder opens, and the callbacks registered on its LE scanner show whether a scan is running.
     */
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter
    /**
     * Used to preset and read the STREAM_MUSIC volume, which the loud sound finder raises and must
     * restore.
     */
    private val audio: AudioManager = app.getSystemService(AudioManager::class.java)
    /**
     * Set by start(). clickFind reads the scanned-device list through it, and the export and maps
     * checks read the next started activity from its shadow.
     */
    private lateinit var activity: MainActivity
    /**
     * The only address any test device uses. getRemoteDevice hands back the same shadow for it, so
     * setup done in device() still holds for later lookups and for the row match in clickFind.
     */
    private val mac = "00:11:22:33:44:55"

    /**
     * Grants all five permissions before the activity is built, so no test meets a permission
     * request unless it denies one afterwards. With pro true, onLifetimeStatus(true, false)
     * unlocks the paid parts: the export button, the mode radios and the loud sound finder.
     */
    private fun start(pro: Boolean = false): MainActivity {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
        shadowOf(adapter).setEnabled(true)
        // setup() takes the activity through create, start and resume, so its receivers and bound
        // views exist when this returns.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The billing stand-in never sells; the purchase listener's answer stands in for a verified purchase.
        if (pro) activity.onLifetimeStatus(true, false)
        // Runs the work posted by the launch and by the status callback before any test step looks
        // at the screen.
        idle()
        return activity
    }

    /**
     * Sets the shared device's name to "Tag" first and then applies the caller's block, so a block
     * such as the tracking test's can override that name.
     */
    private fun device(setup: ShadowBluetoothDevice.() -> Unit = {}): BluetoothDevice {
        val d = adapter.getRemoteDevice(mac)
        shadowOf(d).setName("Tag")
        shadowOf(d).setup()
        return d
    }

    private fun found(d: BluetoothDevice, rssi: Int) {
        // Sends the classic-discovery broadcast. The RSSI is converted to Short because that is
        // the type BluetoothDevice.EXTRA_RSSI carries.
        app.sendBroadcast(
            Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort())
        )
        idle()
    }

    /** Finds the device, then clicks "find" on its row. */
    private fun openFinder(d: BluetoothDevice): AlertDialog {
        clickFind(d)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun clickFind(d: BluetoothDevice) {
        // The -60 dBm report puts the device in the scanned list; the finder itself is not yet
        // open.
        found(d, -60)
        val list = activity.contentMainBinding.lvScannedDevices
        var row: View? = null
        // The row is added through posted work, so the list is polled in 20 ms steps. The assert
        // inside the loop fails the test after 5 s instead of letting it spin.
        val end = System.currentTimeMillis() + 5000
        while (row == null) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Only attached child views are searched, and a row matches when its MAC text contains
            // the address.
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull {
                it.findViewById<TextView>(R.id.tvDialogConnectedDevicesMac).text.contains(mac)
            }
        }
        // Clicking find either opens the finder dialog or, with Bluetooth off, only shows a toast;
        // idle() lets either happen before the caller looks.
        row.findViewById<View>(R.id.btnConnectedDevicesFind).performClick()
        idle()
    }

    /**
     * Runs only the tasks already due on the main looper, without moving the clock. Timed work
     * such as the GATT reads needs idleFor instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The number of entries in scanCallbacks shows whether the finder's LE scan is registered: one
     * while it runs, none after it stops.
     */
    private fun scanner() = shadowOf(adapter.bluetoothLeScanner)

    /** An advertisement reaching the running LE scan. */
    private fun advertise(d: BluetoothDevice, rssi: Int) {
        // Delivers the result to every registered callback, so nothing happens once the scan has
        // stopped. The ScanResult carries only the device and the RSSI, with no scan record and a
        // zero timestamp.
        scanner().scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(d, null, rssi, 0L))
        }
        idle()
    }

    /**
     * The current-signal text. Until a sample of the watched device arrives, its first line is the
     * scanning-started message.
     */
    private fun signal(dialog: AlertDialog) = dialog.findViewById<TextView>(R.id.textViewFindRssiCurrent).text.toString()

    /**
     * Reads the graph's graphSeries and values fields by reflection. single() fails unless the
     * graph holds exactly one series, and the Y values come back in insertion order.
     */
    private fun graphYs(dialog: AlertDialog): List<Double> {
        val graph = dialog.findViewById<LinearLayout>(R.id.linearLayoutGraphDeviceFinder).getChildAt(0) as GraphView
        val series = ReflectionHelpers.getField<List<GraphViewSeries>>(graph, "graphSeries").single()
        return ReflectionHelpers.getField<Array<GraphView.GraphViewData>>(series, "values").map { it.valueY }
    }

    /**
     * Clicks a dialog button chosen by its AlertDialog constant, then runs the resulting
     * main-thread work.
     */
    private fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        idle()
    }

    @Test
    fun leScanFeedsTheSignalTextAndGraphUntilStopped() {
        start()
        val d = device()
        // With Bluetooth off the finder does not open.
        shadowOf(adapter).setEnabled(false)
        // Kept so that an identity check can prove the failed click showed no newer dialog.
        val before = ShadowDialog.getLatestDialog()
        clickFind(d)
        // The failure shows up only as the unknown-error toast.
        assertEquals(activity.getString(R.string.find_it_dialog_error_unknown), ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog() === before)
        shadowOf(adapter).setEnabled(true)

        // Switched back on, the same row click opens the finder, titled with the name and MAC and
        // with one LE scan callback registered.
        val dialog = openFinder(d)
        assertEquals("Tag ($mac)", dialog.findViewById<TextView>(R.id.textViewFindRssiDeviceData).text.toString())
        assertEquals(1, scanner().scanCallbacks.size)

        // An advertisement from another address is ignored, so the text still starts with the
        // scanning-started line.
        advertise(adapter.getRemoteDevice("00:11:22:33:44:66"), -40)
        assertEquals(activity.getString(R.string.find_it_dialog_scanning_started), signal(dialog).lines().first())
        advertise(d, -55)
        assertEquals(activity.getString(R.string.find_it_dialog_current_signal, -55), signal(dialog))
        // -110 dBm lies below the graph's range. The text shows -110 as it is, while the graph
        // check below expects the seed -100, then -55, then -110 drawn as -100.
        advertise(d, -110)
        assertEquals(activity.getString(R.string.find_it_dialog_current_signal, -110), signal(dialog))
        // The graph keeps its seed point and draws readings within -100..-20 dBm.
        assertEquals(listOf(-100.0, -55.0, -100.0), graphYs(dialog))

        // Free version: no export and no mode change.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled)
        assertFalse(dialog.findViewById<RadioButton>(R.id.radioFindDeviceAlgoGATT).isEnabled)

        // Help opens over the finder, which stays open.
        press(dialog, AlertDialog.BUTTON_NEGATIVE)
        // Help opens as a separate AlertDialog, now the latest one shown, titled with
        // find_device_help_title.
        val help = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.find_device_help_title), shadowOf(help).title)
        assertTrue(dialog.isShowing)
        press(help, AlertDialog.BUTTON_POSITIVE)
        // Confirming the help records in AppPreferences that it has been shown.
        assertTrue(AppPreferences(activity).isFindDeviceHelpShown)

        // The positive button is Stop: it closes the finder and unregisters the LE scan callback.
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        assertTrue(scanner().scanCallbacks.isEmpty())
    }

    @Test
    fun exportSendsTheCsvOfTheSamples() {
        // Pro is needed here, because without it the neutral export button stays disabled.
        start(pro = true)
        val d = device()
        val dialog = openFinder(d)
        advertise(d, -55)
        advertise(d, -61)
        // The neutral button exports the samples collected so far.
        press(dialog, AlertDialog.BUTTON_NEUTRAL)

        // The export starts an ACTION_SEND intent whose EXTRA_TEXT holds the CSV.
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        // Rows end in CRLF, so splitting leaves an empty piece after the last row; filtering it
        // out gives a header plus two samples, three lines in all.
        val lines = sent.getStringExtra(Intent.EXTRA_TEXT)!!.split("\r\n").filter { it.isNotEmpty() }
        assertEquals("Timestamp in ms;Date/Time;Device Address;Device Name;RSSI (dBm)", lines[0])
        assertEquals(3, lines.size)
        // Each row ends with address;name;RSSI. The leading timestamp and date columns change from
        // run to run, so only the suffix is checked.
        assertTrue(lines[1].endsWith(";$mac;Tag;-55"))
        assertTrue(lines[2].endsWith(";$mac;Tag;-61"))
        // Exporting also ends the session: the scan is unregistered and the dialog is closed.
        assertTrue(scanner().scanCallbacks.isEmpty())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun switchingModeStopsTheRunningSampler() {
        start(pro = true)
        // The device is marked connected, and a GATT interceptor sets the read RSSI to -50, so
        // GATT mode has a value to report.
        val d = device {
            setConnected(true)
            setGattConnectionInterceptor { shadowOf(it).setRssi(-50) }
        }
        val bleDialog = openFinder(d)
        assertEquals(1, scanner().scanCallbacks.size)

        // Changing the mode stops the LE scan and shows the finder again in a new dialog with the
        // chosen radio checked.
        bleDialog.findViewById<RadioButton>(R.id.radioFindDeviceAlgoGATT).performClick()
        idle()
        assertTrue(scanner().scanCallbacks.isEmpty())
        val gattDialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotSame(bleDialog, gattDialog)
        assertTrue(gattDialog.findViewById<RadioButton>(R.id.radioFindDeviceAlgoGATT).isChecked)
        // GATT reads are timed, so two simulated seconds are advanced before the -50 reading is
        // expected in the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(activity.getString(R.string.find_it_dialog_current_signal, -50), signal(gattDialog))

        // Switching to discovery must stop the GATT reads. Otherwise the three seconds advanced
        // below would let a -50 reading replace the scanning-started line.
        gattDialog.findViewById<RadioButton>(R.id.radioFindDeviceAlgoDiscovery).performClick()
        idle()
        val discoveryDialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The GATT reads have stopped: they no longer reach the new dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(activity.getString(R.string.find_it_dialog_scanning_started), signal(discoveryDialog).lines().first())
        // In discovery mode, an ACTION_FOUND broadcast of the watched device sets the signal.
        found(d, -66)
        assertEquals(activity.getString(R.string.find_it_dialog_current_signal, -66), signal(discoveryDialog))
    }

    @Test
    fun loudSoundFinderRaisesTheVolumeOnlyAfterAcceptUntilStopped() {
        start(pro = true)
        val d = device {
            setConnected(true)
            setGattConnectionInterceptor { shadowOf(it).setRssi(-45) }
        }
        // Choosing GATT replaces the dialog, so the latest dialog is fetched after idling.
        openFinder(d).findViewById<RadioButton>(R.id.radioFindDeviceAlgoGATT).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val loud = dialog.findViewById<Switch>(R.id.switchFindRssiSoundFinder)
        // The switch is disabled right after opening and enabled once two simulated seconds of
        // GATT sampling have passed.
        assertFalse(loud.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(loud.isEnabled)
        // 4 is the volume the session must put back; it is set before the sound finder is turned
        // on.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0)

        // Turning the switch on first shows a warning. Declining leaves the switch off and the
        // volume at 4.
        loud.performClick()
        idle()
        var warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.sound_finder_dialog_title), shadowOf(warning).title)
        press(warning, AlertDialog.BUTTON_NEGATIVE)
        assertFalse(loud.isChecked)
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        loud.performClick()
        idle()
        warning = ShadowDialog.getLatestDialog() as AlertDialog
        // Accepting raises STREAM_MUSIC to its maximum and starts the beeps.
        press(warning, AlertDialog.BUTTON_POSITIVE)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Each beep fits whole in the buffer of the track it is written to.
        val beeps = mutableListOf<Pair<AudioTrack, Int>>()
        // Records each track and the byte count written to it. The check below counts two bytes
        // per frame of the track's buffer.
        ShadowAudioTrack.addAudioDataListener { track, data, _ -> beeps += track to data.size }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(beeps.isNotEmpty())
        beeps.forEach { (track, size) -> assertTrue(track.bufferSizeInFrames * 2 >= size) }

        // With Bluetooth turned off meanwhile, Stop still ends the beeps and puts the volume back.
        shadowOf(adapter).setEnabled(false)
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        beeps.clear()
        // Three more simulated seconds with the list emptied: any beep still scheduled would be
        // recorded here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(beeps.isEmpty())
        shadowOf(adapter).setEnabled(true)

        // A later session without the sound finder leaves the volume chosen since.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        openFinder(d).findViewById<RadioButton>(R.id.radioFindDeviceAlgoGATT).performClick()
        idle()
        // Stopping a session in which the sound finder was never accepted must leave the 7 set in
        // between, not reapply the earlier 4.
        press(ShadowDialog.getLatestDialog() as AlertDialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun trackingAssociatesRecordsTheLocationAndShowsItOnTheMap() {
        start()
        // GPS is enabled and has a fixed last-known fix, which the finder takes as the current
        // location.
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.5; longitude = 19.05; time = System.currentTimeMillis()
        })
        // The device is bonded, and its name contains a space and parentheses so the map label's
        // encoding is checked.
        val d = device { setBondState(BluetoothDevice.BOND_BONDED); setName("Keys (blue)") }
        // Without location permission the finder stops its scan before it closes to ask.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        var dialog = openFinder(d)
        // Without location permission, turning tracking on stops the LE scan and closes the
        // finder. Fine location is then granted for the retry.
        dialog.findViewById<Switch>(R.id.switchEnableTracking).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(scanner().scanCallbacks.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        dialog = openFinder(d)
        val tracking = dialog.findViewById<Switch>(R.id.switchEnableTracking)
        // Tracking is offered for this bonded device and is off, since no association exists yet.
        assertEquals(View.VISIBLE, tracking.visibility)
        assertFalse(tracking.isChecked)

        // Turning tracking on explains it first, then asks the system for the association.
        tracking.performClick()
        idle()
        // Confirming the explanation makes the app ask CompanionDeviceManager for an association.
        // The test then adds the association in the shadow and reports it through the captured
        // callback.
        press(ShadowDialog.getLatestDialog() as AlertDialog, AlertDialog.BUTTON_POSITIVE)
        val cdm = app.getSystemService(CompanionDeviceManager::class.java)
        val callback = shadowOf(cdm).lastAssociationCallback
        shadowOf(cdm).addAssociation(mac)
        // single() requires exactly one association, the one just added for this address.
        callback.onAssociationCreated(cdm.myAssociations.single())
        idle()
        assertEquals(activity.getString(R.string.cdm_association_success), ShadowToast.getTextOfLatestToast())

        // The finder reopens with tracking on and no location saved yet.
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<Switch>(R.id.switchEnableTracking).isChecked)
        val title = dialog.findViewById<TextView>(R.id.textViewLastKnownLocationTitle)
        assertEquals(activity.getString(R.string.find_device_last_known_location_title), title.text.toString())

        // The first sample of the watched device while tracking stores the location and marks the
        // title as connected.
        advertise(d, -55)
        assertTrue(title.text.toString().endsWith("(" + activity.getString(R.string.find_device_last_known_location_connected) + ")"))
        dialog.findViewById<View>(R.id.layoutOpenGoogleMaps).performClick()
        val maps = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        // The coordinates appear twice, as the geo point and as the query, followed by the
        // percent-encoded name: a space becomes %20, and the parentheses become %28 and %29.
        assertEquals("geo:47.5,19.05?q=47.5,19.05(Keys%20%28blue%29)", maps.data.toString())
        // The intent is addressed to the maps app's package.
        assertEquals("com.google.android.apps.maps", maps.`package`)

        // Reopened elsewhere, the first sample records the new place.
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        // After Stop the last-known fix moves. Reopening and one sample must record 48.2,16.37 in
        // place of 47.5,19.05.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.2; longitude = 16.37; time = System.currentTimeMillis()
        })
        dialog = openFinder(d)
        advertise(d, -50)
        // Drops the earlier geo intent, so the next started activity is the one from this click.
        shadowOf(activity).clearNextStartedActivities()
        dialog.findViewById<View>(R.id.layoutOpenGoogleMaps).performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().startsWith("geo:48.2,16.37?"))
    }
}
