/*
 * Runs a full-screen dialog that follows the signal strength of one Bluetooth device, chosen by
 * address, using one of three sources: LE scan results, GATT remote RSSI reads polled once a
 * second in a coroutine, or classic discovery broadcasts. Each source matches the target address,
 * clamps the reading and then feeds the same outputs: a line graph, a semicolon-separated CSV
 * buffer and an optional sound. On Android 13+, with tracking switched on, it can also record the
 * phone's location and show it on an OSMDroid map. startFinding must run first, because it sets
 * the target, the dialog view and every bound widget. Each mode has its own stop function, and
 * onModeSelected stops the running mode, then reopens the dialog in the new one. csvBuffer is
 * touched only under its own lock, and graphSeries is replaced by setupGraph on every open.
 */
package app.finddevice

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.media.AudioManager
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import app.bluetooth.BluetoothHelper
import app.bluetooth.CompanionDeviceHelper
import app.bluetooth.HostFormatUtils
import app.bluetooth.SineToneGenerator
import app.connection.ConnectionEventType
import app.connection.LocationDatabase
import app.location.LocationProvider
import app.location.PermissionHelper
import app.theme.ColorTheme
import app.theme.OverlayUtils
import app.theme.applyColorTheme
import app.theme.createDialogBuilder

import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.GraphViewSeries
import com.jjoe64.graphview.LineGraphView
import com.quasarel.bluetoothscanner.MainActivity
import com.quasarel.bluetoothscanner.R
import com.quasarel.bluetoothscanner.hosts.BtProperty
import com.quasarel.bluetoothscanner.preferences.AppPreferences

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class DeviceFinder(
    private val activity: MainActivity,
    private val bluetoothHelper: BluetoothHelper,
    private val preferenceHelper: AppPreferences
) {
    // GATT polling job
    private var rssiJob: Job? = null

    /**
     * Built only by createBroadcastReceiver in discovery mode; stopMonitoring reads it only while
     * receiverRegistered is true, so it is never touched before creation.
     */
    private lateinit var btBroadcastReceiver: BroadcastReceiver

    /**
     * Set by startFinding; onModeSelected and the location code read it, so calling them before
     * any startFinding throws for an uninitialized lateinit.
     */
    private lateinit var currentBtProperty: BtProperty
    /**
     * Mode of the dialog last opened; onModeSelected stops this mode, not the mode being switched
     * to.
     */
    private var currentScanMode = ScanMode.BLE_SCAN
    /**
     * Re-read from the helper on every startFinding; when it is null, BLE_SCAN mode opens no
     * dialog at all.
     */
    private var bleScanner: BluetoothLeScanner? = null

    /**
     * These widgets are rebound from the freshly inflated layout on every startFinding; the sample
     * paths dereference them with !!, so samples must not arrive before the first open.
     */
    private var rssiCurrentText: TextView? = null
    private var rssiNoteText: TextView? = null
    private var soundFinderSwitch: Switch? = null
    private var soundSwitch: Switch? = null
    private var soundSpinner: Spinner? = null

    /**
     * Reassigned on every open; the LE and GATT sample paths pass it to showLastKnownLocation so
     * the map appears in the current dialog.
     */
    private lateinit var dialogView: View

    /**
     * Mirror the running mode; checking a different one reopens the dialog through onModeSelected.
     */
    private lateinit var radioFindDeviceAlgoBLE: RadioButton
    private lateinit var radioFindDeviceAlgoGATT: RadioButton
    private lateinit var radioFindDeviceAlgoDiscovery: RadioButton

    /**
     * Placeholder until setupGraph swaps in a series seeded at (0, minY); the sample paths append
     * to whichever series is current.
     */
    private var graphSeries: GraphViewSeries = GraphViewSeries(arrayOf(GraphView.GraphViewData(0.0, -100.0)))
    /**
     * Replaced by startFinding with a new instance before each layout is inflated, since a view
     * can be attached to only one parent layout.
     */
    private var graphView: LineGraphView = LineGraphView(activity, "")
    /**
     * Becomes true only through the loud sound warning's accept button and is reset to false by
     * every startFinding; the polling loop plays its tone only while it is true.
     */
    private var soundFinderActive: Boolean = false
    /**
     * Clamp range for LE scan and discovery samples: -105 is drawn as -100 and -10 as -20, while
     * the text and the CSV row keep the raw reading.
     */
    private val floorRssi = -100.0
    private val ceilRssi = -20.0
    /**
     * GATT mode clamps and draws between gattMinRssi and gattMaxRssi instead, so a -92 dBm read
     * is drawn as -80.
     */
    private val gattMinRssi = -80.0
    /**
     * Readings above this are drawn as 0; it is also the graph's manual Y maximum in GATT mode.
     */
    private var gattMaxRssi = 0.0

    /**
     * Plays the finder sound effects and raises, then restores, the music stream volume for the
     * sound finder.
     */
    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Compared against the address of every scan result and discovery broadcast; written with
     * targetName into each CSV row.
     */
    private var targetMac = ""
    private var targetName = ""
    /**
     * Driven only by the GATT polling loop and stopped after every one-second delay and again in
     * stopGattScan.
     */
    private val toneGenerator = SineToneGenerator()
    /**
     * -1 means the music volume has not been saved. It is captured only on the first accept of the
     * loud sound finder in a GATT session, so later accepts never overwrite it with the raised
     * level, and cleared once stopGattScan has restored it.
     */
    private var savedVolume = -1

    /**
     * Set once any sample has been drawn; refreshAfterFinding uses it to decide whether the
     * activity is refreshed.
     */
    private var hasSamples = false
    /**
     * Keeps the receiver from being registered twice, and keeps stopMonitoring from unregistering
     * a receiver that was never registered.
     */
    private var receiverRegistered = false
    /**
     * The length check runs before each append, so the buffer can pass 500,000 characters by one
     * row; after that, rows stop being added.
     */
    private val maxCsvLength = 500_000
    /**
     * Every read and write is inside synchronized(csvBuffer). startFinding writes the header, the
     * three sample paths append, and export sends the whole text.
     */
    private val csvBuffer = StringBuilder()

    private var trackingSwitch: Switch? = null
    /**
     * Stores and looks up location rows by device address, for both the map and the per-sample
     * check for a saved location.
     */
    private val connectionTracker = LocationDatabase(activity)
    private val deviceHelper = CompanionDeviceHelper(activity)
    /**
     * Set by configureMapCache so the OSMDroid configuration is applied only once per
     * DeviceFinder.
     */
    private var mapCacheConfigured = false

    /**
     * Low latency with CALLBACK_TYPE_ALL_MATCHES gives a callback for each advertisement seen,
     * which sets the sample rate in BLE_SCAN mode.
     */
    private val scanSettings: ScanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        .build()

    private var proBanner: LinearLayout? = null

    @Suppress("DEPRECATION")
    private val scanCallback = object : ScanCallback() {
        // Lives as long as this DeviceFinder because the callback object is reused for every LE
        // scan; startFinding resets it before each scan starts.
        val stats = ScanStats()
        // Set once the last known location has been recorded and shown, so later results do not
        // record it on every advertisement. startFinding resets it before each LE scan.
        var locationShown = false

        // No report delay is set in scanSettings, so results arrive one by one through
        // onScanResult and this stays empty.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
        }

        // The toast shows the numeric error code in the message text.
        override fun onScanFailed(errorCode: Int) {
            showToast(
                activity,
                activity.getString(R.string.find_it_dialog_error_known, errorCode),
                Toast.LENGTH_SHORT
            )
        }

        // Only results from the target address count. The sample is recorded here, where it
        // arrives, and the widget updates are posted to the UI thread.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            if (device != null) {
                val mac = device.address
                if (mac == targetMac) {
                    // Boxed so handleScanResult can clamp the value in place after the raw reading
                    // has been shown.
                    val rssi = Ref.IntRef()
                    @Suppress("DEPRECATION")
                    rssi.element = result.rssi
                    stats.record()
                    activity.runOnUiThread { handleScanResult(rssi, result) }
                }
            }
        }

        // Graph X is the running sample count from stats, so 60 results plot at X 1 to 60 whatever
        // time passes between them.
        private fun handleScanResult(rssi: Ref.IntRef, result: ScanResult) {
            rssiCurrentText!!.text = activity.getString(R.string.find_it_dialog_current_signal, rssi.element)
            rssiNoteText!!.visibility = View.GONE
            // Clamped after the text is set: a raw -104 shows as -104 but is drawn and sounded as
            // -100.
            if (rssi.element < floorRssi) rssi.element = floorRssi.toInt()
            if (rssi.element > ceilRssi) rssi.element = ceilRssi.toInt()
            try {
                // The last argument caps the series at 60 points, so only the newest 60 samples
                // stay on the graph.
                graphSeries.appendData(GraphView.GraphViewData(stats.getTotal().toDouble(), rssi.element.toDouble()), false, 60)
                val lastUpdatedDateTime = HostFormatUtils.formatDateTime(stats.getLastUpdated())
                graphView.setTitle(activity.getString(R.string.find_it_device_timestamp, lastUpdatedDateTime) + " " +
                        activity.getString(R.string.find_it_device_scan_counter, stats.getTotal().toInt()))
                // The row holds the stats timestamp, its formatted form, the address, the name and
                // result.rssi, which is the unclamped value.
                synchronized(csvBuffer) {
                    if (csvBuffer.length < maxCsvLength)
                        csvBuffer.append(String.format(Locale.US, "%s;%s;%s;%s;%s\r\n",
                            stats.getLastUpdated(), lastUpdatedDateTime, targetMac, targetName, result.rssi))
                }
                graphView.redrawAll()
                // The sound volume is chosen from the clamped value, so anything below -100 sounds
                // like -100.
                if (soundSwitch?.isChecked!!) playFinderSound(rssi.element, soundSpinner!!.selectedItemPosition)
                // The recording and lookup below stop for the rest of this scan once a saved
                // location has been found and shown.
                if (!locationShown && AppUtils.isAndroid13OrLater()) {
                    if (trackingSwitch!!.isChecked) {
                        recordLastLocation(currentBtProperty.mac, currentBtProperty.name, ConnectionEventType.CONNECT)
                        if (AppUtils.hasLocation(connectionTracker.findLatestLocation(currentBtProperty.mac, null))) {
                            showLastKnownLocation(dialogView, currentBtProperty)
                            locationShown = true
                        }
                    }
                }
                // Reached only when nothing above threw an IllegalArgumentException; such a sample
                // is printed and not counted in hasSamples.
                hasSamples = true
            } catch (e: IllegalArgumentException) { e.printStackTrace() }
        }
    }

    // No scan filters: results are matched by address in the callback
    private fun noScanFilters() = ArrayList<ScanFilter>()

    /**
     * Without an adapter this does nothing at all, leaving receiverRegistered as it was.
     */
    private fun stopMonitoring() {
        if (bluetoothHelper.hasAdapter()) {
            bluetoothHelper.cancelDiscovery()
            if (receiverRegistered) {
                try {
                    // A single unregisterReceiver call removes every filter this receiver was
                    // registered with, so the three registrations need only one call.
                    activity.unregisterReceiver(btBroadcastReceiver)
                } catch (e: Exception) { e.printStackTrace() }
            }
            receiverRegistered = false
        }
    }

    private fun createBroadcastReceiver() {
        // A new ScanStats for each receiver, so the discovery sample counter starts again at every
        // open.
        val stats = ScanStats()
        btBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Keeps the broadcast alive past onReceive; both branches below call finish,
                // either directly or in handleDiscoveredDevice.
                val pendingResult = goAsync()
                val btProperty = activity.createProperty(intent.action,
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE),
                    intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE))
                // A finished round immediately starts a new one, so discovery runs continuously
                // until stopMonitoring cancels it.
                if (btProperty.action == BluetoothAdapter.ACTION_DISCOVERY_FINISHED) {
                    bluetoothHelper.startDiscovery()
                    pendingResult.finish()
                    return
                }
                // The device's own name and address overwrite what createProperty set, when they
                // are present; the address is what gets matched against targetMac.
                val device = btProperty.origDevice
                if (device != null) {
                    if (device.name != null) btProperty.name = device.name
                    if (device.address != null) btProperty.mac = device.address
                }
                handleDiscoveredDevice(btProperty, stats, pendingResult)
            }
        }
    }

    /**
     * Non-matching broadcasts only finish the pending result.
     */
    private fun handleDiscoveredDevice(btProperty: BtProperty, stats: ScanStats, pendingResult: BroadcastReceiver.PendingResult) {
        val mac = btProperty.mac
        if (mac == targetMac) {
            val rssi = Ref.IntRef()
            rssi.element = btProperty.rssi.toInt()
            stats.record()
            activity.runOnUiThread { updateRssiFromScan(rssi, stats, btProperty) }
        }
        pendingResult.finish()
    }

    /**
     * Same drawing, CSV and sound steps as the LE path, but with no location recording; the CSV
     * keeps btProperty.rssi unclamped.
     */
    private fun updateRssiFromScan(rssi: Ref.IntRef, stats: ScanStats, btProperty: BtProperty) {
        rssiCurrentText!!.text = activity.getString(R.string.find_it_dialog_current_signal, rssi.element)
        rssiNoteText!!.visibility = View.GONE
        if (rssi.element < floorRssi) rssi.element = floorRssi.toInt()
        if (rssi.element > ceilRssi) rssi.element = ceilRssi.toInt()
        try {
            graphSeries.appendData(GraphView.GraphViewData(stats.getTotal().toDouble(), rssi.element.toDouble()), false, 60)
            val lastUpdatedDateTime = HostFormatUtils.formatDateTime(stats.getLastUpdated())
            graphView.setTitle(activity.getString(R.string.find_it_device_timestamp, lastUpdatedDateTime) + " " +
                    activity.getString(R.string.find_it_device_scan_counter, stats.getTotal().toInt()))
            synchronized(csvBuffer) {
                if (csvBuffer.length < maxCsvLength)
                    csvBuffer.append(String.format(Locale.US, "%s;%s;%s;%s;%s\r\n",
                        stats.getLastUpdated(), lastUpdatedDateTime, targetMac, targetName, btProperty.rssi))
            }
            graphView.redrawAll()
            if (soundSwitch?.isChecked!!) playFinderSound(rssi.element, soundSpinner!!.selectedItemPosition)
            hasSamples = true
        } catch (e: IllegalArgumentException) { e.printStackTrace() }
        // Cancelling ends the current discovery round after each matching sample; the finished
        // broadcast then starts a new round at once.
        bluetoothHelper.cancelDiscovery()
    }

    /**
     * Shows the last known location for a device in the find device dialog's map view.
     * On Android 13+ with association enabled and a connected/paired device,
     * recordLastLocation() records the location, then we fetch and display it here.
     * Without a saved location, a default map with a notice is shown instead.
     * Returns true if the map section was shown.
     */
    private fun showLastKnownLocation(view: View, btProperty: BtProperty): Boolean {
        // All four conditions must hold before the map section is touched; when any fails, the
        // layout keeps its current visibility.
        if (!AppUtils.isAndroid13OrLater()) return false
        if (!deviceHelper.isAssociated(btProperty.mac)) return false
        if (!btProperty.connected && btProperty.bondState != BluetoothDevice.BOND_BONDED) return false
        if (!PermissionHelper.hasAllLocationPermissions(activity)) return false

        val layoutLastKnownLocation = view.findViewById<LinearLayout>(R.id.layoutLastKnownLocation)
        val mapView = view.findViewById<MapView>(R.id.mapViewLastKnownLocation)
        val textViewLastKnownLocationTitle = view.findViewById<TextView>(R.id.textViewLastKnownLocationTitle)

        try {
            // Any exception from the lookup or map setup returns false, even after the layout has
            // already been made visible.
            val location = connectionTracker.findLatestLocation(btProperty.mac, null)
            if (AppUtils.hasLocation(location)) {
                val loc = location!!
                // Show the map layout
                layoutLastKnownLocation.visibility = View.VISIBLE

                // Set title with timestamp and event description
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                // loc.timestamp is used as epoch milliseconds and is formatted in the device's
                // locale, for example "2024-03-05 14:07".
                val timestampStr = dateFormat.format(Date(loc.timestamp))
                val eventDescription = if (loc.eventType == ConnectionEventType.CONNECT)
                    activity.getString(R.string.find_device_last_known_location_connected)
                else
                    activity.getString(R.string.find_device_last_known_location_disconnected)
                textViewLastKnownLocationTitle.text = activity.getString(
                    R.string.find_device_last_known_location,
                    timestampStr, eventDescription
                )

                // Must run before tiles load, so the user agent and cache limits apply to the
                // first request.
                configureMapCache()
                // Configure OSMDroid map view
                mapView.setTileSource(TileSourceFactory.MAPNIK)
                mapView.setMultiTouchControls(true)
                mapView.onResume()
                val mapController = mapView.controller
                // Zoom 19 is close street level, which suits a single stored point.
                mapController.setZoom(19.0)
                val geoPoint = GeoPoint(loc.latitude, loc.longitude)
                mapController.setCenter(geoPoint)

                // Remove existing markers and add device marker
                mapView.overlays.clear()
                val marker = Marker(mapView)
                marker.setPosition(geoPoint)
                // Anchors the marker at its bottom centre, so the pin's tip sits on the
                // coordinate.
                marker.setAnchor(0.5f, 1.0f)
                val deviceName = loc.deviceName
                // Falls back to the address when the stored name is empty.
                marker.setTitle(if (deviceName.isNotEmpty()) deviceName else btProperty.mac)
                mapView.overlays.add(marker)

                // Show Google Maps button
                val layoutOpenGoogleMaps = view.findViewById<LinearLayout>(R.id.layoutOpenGoogleMaps)
                layoutOpenGoogleMaps.visibility = View.VISIBLE
                // The listener captures this location; each call replaces it with the newest one.
                layoutOpenGoogleMaps.setOnClickListener {
                    val deviceDisplayName = if (loc.deviceName.isNotEmpty()) loc.deviceName else btProperty.mac
                    openMapApp(loc.latitude, loc.longitude, deviceDisplayName)
                }

                return true
            } else {
                // Prompt to track: show the layout with an invitation message
                layoutLastKnownLocation.visibility = View.VISIBLE
                textViewLastKnownLocationTitle.text = activity.getString(R.string.find_device_last_known_location_title)

                configureMapCache()
                mapView.setTileSource(TileSourceFactory.MAPNIK)
                // The fallback map is not interactive; it only carries the notice overlay.
                mapView.setMultiTouchControls(false)
                mapView.onResume()
                val mapController = mapView.controller
                mapController.setZoom(3.0)  // zoom out for fallback
                mapController.setCenter(GeoPoint(47.0, 19.0)) // default center

                val message = activity.getString(R.string.find_device_no_location_saved)
                mapView.overlays.clear()
                val textOverlay = TextOverlay(message, activity.getColor(R.color.color_theme_orange))
                mapView.overlays.add(textOverlay)

                // Returns true here as well, so callers cannot tell a saved location from the
                // fallback map.
                return true
            }
        } catch (_: Exception) {
            return false
        }
    }

    /**
     * Configures the map tile cache (50 MB) once.
     * Safe to call multiple times.
     */
    private fun configureMapCache() {
        if (mapCacheConfigured) return
        val cacheManager = Configuration.getInstance()
        // OSMDroid sends this value as the HTTP user agent when it fetches tiles.
        cacheManager.setUserAgentValue(activity.packageName)
        // 50L * 1024 * 1024 = 52,428,800 bytes of tile cache on disk.
        cacheManager.setTileFileSystemCacheMaxBytes(50L * 1024 * 1024)
        // 30 days is 2,592,000,000 ms, which is above Int.MAX_VALUE (2,147,483,647); the leading
        // 30L keeps the product from overflowing.
        cacheManager.setExpirationOverrideDuration(30L * 24 * 60 * 60 * 1000)
        mapCacheConfigured = true
    }

    /**
     * Opens a location in Google Maps (or any installed map app) using the geo: URI scheme.
     */
    private fun openMapApp(latitude: Double, longitude: Double, label: String) {
        // The label is encoded so spaces, commas or parentheses in a device name cannot break the
        // query, e.g. "My Tag" becomes "My%20Tag". Uri.encode leaves parentheses as they are.
        val encodedLabel = Uri.encode(label).replace("(", "%28").replace(")", "%29")
        // For latitude 1.5, longitude 2.5 and the label "My Tag", this builds
        // geo:1.5,2.5?q=1.5,2.5(My%20Tag); the q part places a labelled pin.
        val geoUri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude($encodedLabel)")
        val googleMapsIntent = Intent(Intent.ACTION_VIEW, geoUri)
        // Limits the first attempt to that one package; if it is missing, startActivity throws
        // ActivityNotFoundException and the fallback below runs.
        googleMapsIntent.setPackage("com.google.android.apps.maps")

        try {
            activity.startActivity(googleMapsIntent)
        } catch (e: ActivityNotFoundException) {
            // Google Maps not installed, try generic geo: intent
            try {
                // With no package set, any app that handles geo: URIs can open it.
                activity.startActivity(Intent(Intent.ACTION_VIEW, geoUri))
            } catch (_: ActivityNotFoundException) {
                val msg = activity.getString(R.string.no_map_app_found)
                showToast(activity, msg, Toast.LENGTH_SHORT)
            }
        }
    }

    private fun recordLastLocation(mac: String, name: String, eventType: ConnectionEventType) {
        // A new provider is made on each call; when it reports unavailable, nothing is recorded
        // and nothing is reported.
        val locationProvider = LocationProvider(activity)
        if (!locationProvider.isAvailable()) return

        locationProvider.getLastLocation { location ->
            saveLocation(mac, name, eventType, location)
        }
    }

    private fun saveLocation(mac: String, name: String, eventType: ConnectionEventType, location: Location?) {
        // Only an exact 0.0, 0.0 is rejected as no fix: (0.0, 12.3) is still stored.
        if (location != null && (location.latitude != 0.0 || location.longitude != 0.0)) {
            try {
                // Database errors are swallowed, so a failed insert only means the map keeps
                // showing older data.
                connectionTracker.insertLocation(mac, name, eventType, location.latitude, location.longitude, location.accuracy)
            } catch (_: Exception) {}
        }
    }

    /**
     * Registers the same receiver once per action; receiverRegistered keeps a second call from
     * adding duplicate registrations.
     */
    private fun registerBtReceivers() {
        if (bluetoothHelper.hasAdapter() && !receiverRegistered) {
            activity.registerReceiver(btBroadcastReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
            activity.registerReceiver(btBroadcastReceiver, IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
            activity.registerReceiver(btBroadcastReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            receiverRegistered = true
        }
    }

    /**
     * Both views exist only after startFinding. The sound type is saved even when the spinner was
     * disabled for non-pro users.
     */
    private fun savePreferences() {
        if (soundSwitch != null && soundSpinner != null) {
            preferenceHelper.setBlePlaySoundEnabled(soundSwitch!!.isChecked)
            preferenceHelper.setBlePlaySoundType(soundSpinner!!.selectedItemPosition)
        }
    }

    /**
     * The callbacks may arrive off the UI thread, so both post their work to it.
     */
    private inner class AssociationCallback(
        private val dialog: AlertDialog,
        private val scanMode: ScanMode,
        private val trackingSwitch: Switch
    ) : CompanionDeviceHelper.AssociationListener {
        override fun onSuccess(deviceAddress: String) {
            activity.runOnUiThread {
                val msg = activity.getString(R.string.cdm_association_success)
                showToast(activity, msg, Toast.LENGTH_SHORT)
                // Success reopens the dialog in the same mode, which stops the running scan and
                // rebuilds the tracking switch from the new association.
                onModeSelected(dialog, scanMode)
            }
        }

        override fun onError(error: String) {
            activity.runOnUiThread {
                val msg = activity.getString(R.string.cdm_association_failed, error)
                showToast(activity, msg, Toast.LENGTH_SHORT)
                // Unchecking fires the tracking switch's listener, so this also goes through its
                // disassociate, toast and hide-map branch.
                trackingSwitch.isChecked = false
            }
        }
    }

    /**
     * Replaces graphSeries so samples from an earlier dialog or mode do not carry over; the seed
     * point (0, minY) is the first point drawn.
     */
    private fun setupGraph(
        graphViewInstance: LineGraphView,
        btProperty: BtProperty,
        minY: Double,
        maxY: Double
    ) {
        graphViewInstance.removeAllSeries()
        val seedData = arrayOf(GraphView.GraphViewData(0.0, minY))
        val seriesStyle = GraphViewSeries.GraphViewSeriesStyle()
        seriesStyle.color = activity.getColor(R.color.graph_color)
        seriesStyle.thickness = 4
        graphSeries = GraphViewSeries(btProperty.mac, seriesStyle, seedData)
        graphViewInstance.setMaxYOverFlowPerCent(1.1f)
        // Manual bounds keep the Y axis fixed: -100 to -20 for scan modes and -80 to 0 for GATT.
        graphViewInstance.setManualYMaxBound(maxY)
        graphViewInstance.setManualYMinBound(minY)
        graphViewInstance.setBackgroundColor(activity.getColor(R.color.color_white))
        graphViewInstance.setDrawBackground(true)
        graphViewInstance.getGraphViewStyle().setGridColor(activity.getColor(R.color.color_white))
        graphViewInstance.getGraphViewStyle().setHorizontalLabelsColor(activity.getColor(R.color.color_white))
        graphViewInstance.getGraphViewStyle().setVerticalLabelsColor(activity.getColor(R.color.color_white))
        graphViewInstance.addSeries(graphSeries)
        graphViewInstance.setCustomLabelFormatter { value, isValueX -> formatGraphLabel(value, isValueX) }
    }

    /**
     * X labels get one decimal, such as "12.0". Y labels are truncated toward zero: -57.8 becomes
     * "-57 dBm".
     */
    private fun formatGraphLabel(value: Double, isValueX: Boolean): String {
        return if (isValueX) {
            String.format(Locale.US, "%.1f", value)
        } else {
            String.format(Locale.US, "%s dBm", value.toInt())
        }
    }

    /**
     * Non-pro users get a disabled spinner with no saved selection, which leaves index 0, the key
     * click sound.
     */
    private fun setupSoundSpinner(spinner: Spinner?) {
        val adapter = ArrayAdapter.createFromResource(
            activity,
            R.array.play_sound_array,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_checked)
        spinner?.adapter = adapter

        if (activity.isProVersion()) {
            soundSpinner?.isEnabled = true
            // The saved index must be within the array's range for setSelection to take effect.
            soundSpinner!!.setSelection(preferenceHelper.getBlePlaySoundType())
        } else {
            soundSpinner?.isEnabled = false
        }
    }

    /**
     * The checked state is set before the listener is attached, so the initial state neither
     * starts an association nor removes one.
     */
    private fun setupTrackingSwitch(dialogView: View, btProperty: BtProperty, dialog: AlertDialog, scanMode: ScanMode) {
        if (AppUtils.isAndroid13OrLater() && (btProperty.bondState == BluetoothDevice.BOND_BONDED || btProperty.connected)) {
            trackingSwitch!!.visibility = View.VISIBLE
            val isAssociated = deviceHelper.isAssociated(btProperty.mac)
            trackingSwitch!!.isChecked = isAssociated && PermissionHelper.hasAllLocationPermissions(activity)

            trackingSwitch!!.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Checking starts the permission chain and does not associate directly;
                    // association happens only after the rationale dialog.
                    requestTrackingPermission(btProperty, dialog, scanMode, trackingSwitch!!)
                } else {
                    // Unchecking removes the association and hides the map section in this dialog.
                    deviceHelper.disassociate(btProperty.mac)
                    showToast(activity, activity.getString(R.string.find_device_tracking_removed), Toast.LENGTH_SHORT)
                    dialogView.findViewById<LinearLayout>(R.id.layoutLastKnownLocation).visibility = View.GONE
                }
            }
        } else {
            trackingSwitch!!.visibility = View.GONE
        }
    }

    /**
     * Foreground location is requested before background location. Each request unchecks the
     * switch, which also runs the listener's removal path, hands device and mode to the activity,
     * stops the running mode and closes this dialog before asking.
     */
    private fun requestTrackingPermission(btProperty: BtProperty, dialog: AlertDialog, scanMode: ScanMode, trackingSwitch: Switch) {
        if (!PermissionHelper.hasLocationPermission(activity)) {
            trackingSwitch.isChecked = false
            activity.setSelectedDevice(btProperty)
            activity.setScanMode(scanMode)
            stopScanMode(scanMode)
            dialog.dismiss()
            PermissionHelper.requestLocationPermission(activity, preferenceHelper)
            return
        }
        if (!PermissionHelper.hasBackgroundLocationPermission(activity)) {
            trackingSwitch.isChecked = false
            activity.setSelectedDevice(btProperty)
            activity.setScanMode(scanMode)
            stopScanMode(scanMode)
            dialog.dismiss()
            PermissionHelper.requestBackgroundLocationPermission(activity, preferenceHelper)
            return
        }
        // Reached only with both foreground and background location granted.
        showLocationRationale(btProperty, dialog, scanMode, trackingSwitch)
    }

    /**
     * The dialog cannot be cancelled, and OK always starts the companion association with the
     * result handled by AssociationCallback.
     */
    private fun showLocationRationale(btProperty: BtProperty, dialog: AlertDialog, scanMode: ScanMode, trackingSwitch: Switch) {
        createDialogBuilder(activity, preferenceHelper.getColorTheme())
            .setTitle(R.string.location_permission_rationale_title)
            .setMessage(activity.getString(R.string.location_permission_rationale_message))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                deviceHelper.associate(
                    activity, btProperty.mac, btProperty.name,
                    AssociationCallback(dialog, scanMode, trackingSwitch)
                )
            }
            .setCancelable(false)
            .show()
    }

    /**
     * The loop ticks about once a second. The first tick with a connected device opens GATT, and
     * later ticks request an RSSI read, whose result arrives in GattRssiCallback.
     */
    private fun startGattPolling(btProperty: BtProperty) {
        rssiJob = activity.lifecycleScope.launch {
            // Counts down only while the sound finder is active: play gets 1/3, then 1/2, then 1.0
            // on every later tick. Switching the finder off and on again keeps the count where it
            // stopped.
            var timeIntervalSec = 3
            val stats = ScanStats()
            // Boxed so GattRssiCallback can flip it once a saved location has been shown, and
            // later samples then see true.
            val locationShown = Ref.BooleanRef()
            try {
                while (isActive) {
                    try {
                        if (soundFinderActive) {
                            toneGenerator.prepareSamples()
                            toneGenerator.initTrack()
                            toneGenerator.play(1f / timeIntervalSec)

                            if (timeIntervalSec > 1) {
                                timeIntervalSec--
                            }
                        }
                        // When the device is not connected and no GATT exists, the tick does
                        // nothing and no samples arrive. connectGatt is called with autoConnect
                        // true.
                        if (btProperty.connected && btProperty.origDevice != null && btProperty.gatt == null) {
                            btProperty.gatt = btProperty.origDevice?.connectGatt(
                                activity, true, GattRssiCallback(btProperty, stats, locationShown)
                            )
                        } else if (btProperty.gatt != null) {
                            btProperty.gatt?.readRemoteRssi()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Cancellation surfaces here as a CancellationException, which leaves the loop
                    // through finally; each tone is stopped after about one second.
                    delay(1000L)
                    toneGenerator.stop()
                }
            } finally {
                // Clears gatt so the next GATT session reconnects instead of reusing a closed
                // handle.
                if (btProperty.gatt != null) {
                    btProperty.gatt?.disconnect()
                    btProperty.gatt?.close()
                    btProperty.gatt = null
                }
            }
        }
    }

    /**
     * One instance per connection; it only overrides onReadRemoteRssi.
     */
    private inner class GattRssiCallback(
        private val btProperty: BtProperty,
        private val stats: ScanStats,
        private val locationShown: Ref.BooleanRef
    ) : BluetoothGattCallback() {

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            // Failed reads are dropped without a sample; successful ones update btProperty.rssi
            // before the UI work is posted.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                btProperty.rssi = rssi.toShort()
                activity.runOnUiThread { updateRssiSample(rssi, stats, locationShown) }
            }
        }

        private fun updateRssiSample(rssi: Int, stats: ScanStats, locationShown: Ref.BooleanRef) {
            // Passes the current flag by value and a setter that writes back into the shared box.
            updateSample(rssi, stats, locationShown.element) { shown -> setLocationShown(locationShown, shown) }
        }

        private fun setLocationShown(locationShown: Ref.BooleanRef, shown: Boolean) {
            locationShown.element = shown
        }
    }

    /**
     * Does nothing if no banner was attached in the current dialog.
     */
    fun hideProBanner() {
        proBanner?.let { it.visibility = View.GONE }
    }

    /**
     * GATT sample path. The text shows the raw reading; graph, CSV and sound get the value clamped
     * to gattMinRssi..gattMaxRssi.
     */
    private fun updateSample(rssi: Int, stats: ScanStats, locationShown: Boolean, onResult: (Boolean) -> Unit) {
        stats.record()
        rssiCurrentText!!.text = activity.getString(R.string.find_it_dialog_current_signal, rssi)
        rssiNoteText!!.visibility = View.GONE
        // Disabled when GATT mode starts, so the sound finder can be turned on only after a
        // reading has arrived.
        soundFinderSwitch!!.isEnabled = true

        var clampedRssi = rssi
        // -92 becomes -80 and +5 becomes 0.
        if (clampedRssi < gattMinRssi) clampedRssi = gattMinRssi.toInt()
        if (clampedRssi > gattMaxRssi) clampedRssi = gattMaxRssi.toInt()

        try {
            graphSeries.appendData(GraphView.GraphViewData(stats.getTotal().toDouble(), clampedRssi.toDouble()), false, 60)
            val formattedLastUpdatedDateTime = HostFormatUtils.formatDateTime(stats.getLastUpdated())

            graphView.setTitle(activity.getString(R.string.find_it_device_timestamp, formattedLastUpdatedDateTime) + " " +
                    activity.getString(R.string.find_it_device_scan_counter, stats.getTotal().toInt()))

            synchronized(csvBuffer) {
                if (csvBuffer.length < maxCsvLength)
                    csvBuffer.append(String.format(Locale.US, "%s;%s;%s;%s;%s\r\n",
                        stats.getLastUpdated(), formattedLastUpdatedDateTime, targetMac, targetName, clampedRssi))
            }

            graphView.redrawAll()
            if (soundSwitch?.isChecked!!) playFinderSound(clampedRssi, soundSpinner!!.selectedItemPosition)

            // Location is recorded on each sample until a saved location is found and shown; after
            // that locationShown stops further recording.
            if (!locationShown && AppUtils.isAndroid13OrLater()) {
                if (trackingSwitch!!.isChecked) {
                    recordLastLocation(currentBtProperty.mac, currentBtProperty.name, ConnectionEventType.CONNECT)
                    if (AppUtils.hasLocation(connectionTracker.findLatestLocation(currentBtProperty.mac, null))) {
                        showLastKnownLocation(dialogView, currentBtProperty)
                        // Flips the shared box, so later samples skip the recording and lookup.
                        onResult(true)
                    }
                }
            }

            hasSamples = true
        } catch (e: IllegalArgumentException) { e.printStackTrace() }
    }

    /**
     * Volume for a few readings: -58 gives 1.0, -63 gives 0.9, -92 gives 0.3 and -97 gives 0.1.
     * Between -89 and -66 it is linear: -75 gives ((−75+90)×2.4+30)/100 = 0.66, -89 gives 0.324
     * and -66 gives 0.876.
     */
    fun playFinderSound(rssi: Int, soundType: Int) {
        val volumeNormal = when {
            rssi >= -60 -> 1f
            rssi >= -65 -> 0.9f
            // This check comes before the -90 test because every value at or below -95 also passes
            // -90.
            rssi <= -95 -> 0.1f
            rssi <= -90 -> 0.3f
            else -> ((rssi + 90) * 2.4 + 30).div(100).toFloat()
        }

        // Map the selected sound to a sound effect type
        val soundKey = when (soundType) {
            1 -> AudioManager.FX_KEYPRESS_RETURN
            2 -> AudioManager.FX_KEYPRESS_SPACEBAR
            3 -> AudioManager.FX_KEYPRESS_DELETE
            4 -> AudioManager.FX_KEYPRESS_INVALID
            else -> AudioManager.FX_KEY_CLICK
        }
        audioManager.playSoundEffect(soundKey, volumeNormal)
    }

    fun startFinding(btProperty: BtProperty, scanMode: ScanMode) {
        // Activity is finishing/destroyed - don't show dialogs
        if (activity.isFinishing) return

        // Clear previous data buffer and initialize header
        synchronized(csvBuffer) {
            // Each open discards the previous rows, so an export holds only this dialog's samples
            // after a single header row.
            csvBuffer.clear()
            csvBuffer.append(
                String.format(
                    Locale.US, "%s;%s;%s;%s;%s\r\n",
                    "Timestamp in ms", "Date/Time", "Device Address", "Device Name", "RSSI (dBm)"
                )
            )
        }
        currentBtProperty = btProperty
        currentScanMode = scanMode
        hasSamples = false
        soundFinderActive = false
        targetMac = btProperty.mac
        targetName = btProperty.name
        bleScanner = bluetoothHelper.leScanner
        // A new graph for the new layout; setupGraph later configures it for the chosen mode.
        graphView = LineGraphView(activity, "")
        // Check if adapter is enabled and device address is valid
        if (!bluetoothHelper.isEnabled || btProperty.mac.length <= 0) {
            showToast(activity, activity.getString(R.string.find_it_dialog_error_unknown), Toast.LENGTH_SHORT)
            return
        }
        // Check if BLE scanner is available (required for BLE_SCAN mode)
        if (scanMode != ScanMode.BLE_SCAN || bleScanner != null) {
            val deviceNameDisplay = btProperty.name.ifEmpty { activity.getString(R.string.unknown_text) }

            // Inflate dialog layout and configure initial text
            val root = activity.findViewById<View>(android.R.id.content) as ViewGroup
            dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_find_device, root, false)
            var message = activity.getString(R.string.find_it_dialog_scanning_started)
            if (!isLocationEnabled(activity))
                message += "\n" + activity.getString(R.string.location_turned_off_warning)

            // Setup RSSI display and configuration controls
            rssiCurrentText = dialogView.findViewById<View>(R.id.textViewFindRssiCurrent) as TextView
            rssiCurrentText!!.text = message
            rssiNoteText = dialogView.findViewById<View>(R.id.textViewFindRssiNote) as TextView
            soundSwitch = dialogView.findViewById<View>(R.id.switchFindRssiPlaySound) as Switch
            soundSwitch!!.isChecked = preferenceHelper.isBlePlaySoundEnabled()
            trackingSwitch = dialogView.findViewById<Switch>(R.id.switchEnableTracking)!!
            soundFinderSwitch = dialogView.findViewById<View>(R.id.switchFindRssiSoundFinder) as Switch
            // Turning it on asks for confirmation first; soundFinderActive becomes true only on
            // accept.
            soundFinderSwitch?.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Show warning dialog for loud sound finder
                    val layoutInflater = LayoutInflater.from(activity)
                    // A separate layout for the warning dialog; inside this listener it shadows
                    // the field of the same name.
                    val dialogView = layoutInflater.inflate(R.layout.layout_loud_sound_warning, root, false)
                    val dialogBuilder = createDialogBuilder(activity, preferenceHelper.getColorTheme())

                    dialogBuilder.setTitle(activity.getString(R.string.sound_finder_dialog_title))
                    dialogBuilder.setView(dialogView)
                    dialogBuilder.setNegativeButton(activity.getString(android.R.string.cancel)) { _, _ ->
                        soundFinderActive = false
                        // Unchecking re-enters this listener with false, which clears
                        // soundFinderActive again.
                        soundFinderSwitch!!.isChecked = false
                    }
                    dialogBuilder.setPositiveButton(activity.getString(R.string.btn_accept)) { _, _ ->
                        if (savedVolume < 0) savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        // Sets music to its maximum with no flags, so the system shows no volume
                        // panel.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
                        soundFinderActive = true
                    }

                    applyColorTheme(dialogView as ViewGroup, activity, preferenceHelper.getColorTheme())
                    dialogBuilder.show()
                } else soundFinderActive = false
            }
            soundSpinner = dialogView.findViewById<View>(R.id.spinnerFindRssiPlaySound) as Spinner
            setupSoundSpinner(soundSpinner)
            val graphLayout = dialogView.findViewById<LinearLayout>(R.id.linearLayoutGraphDeviceFinder)
            graphLayout.addView(graphView)

            // Build and display the dialog with stop/help/export buttons
            val builder = createDialogBuilder(activity, ColorTheme.DARK)
            builder.setView(dialogView)
            builder.setTitle(activity.getString(R.string.find_it_title))
            dialogView.findViewById<TextView>(R.id.textViewFindRssiDeviceData).text =
                activity.getString(R.string.find_it_device_data, deviceNameDisplay, btProperty.mac)
            builder.setPositiveButton(activity.getString(R.string.btn_main_stop)) { dialogInterface, _ ->
                onStopClicked(scanMode, dialogInterface)
            }
            // Registered with no listener here and replaced after show, so tapping Help opens the
            // help dialog without dismissing this one.
            builder.setNegativeButton(activity.getString(R.string.btn_help), null)
            builder.setNeutralButton(activity.getString(R.string.history_btn_export)) { dialogInterface, _ ->
                onExportClicked(scanMode, dialogInterface)
            }
            // Fires on back press or outside touch, not on dismiss, so the buttons and
            // onModeSelected stop scanning themselves.
            builder.setOnCancelListener { onDialogCancelled(scanMode) }
            val alertDialog = builder.create()
            alertDialog.show()
            // Counts every open, including reopens from mode switches and successful associations.
            preferenceHelper.incrementFindDeviceOpenCount()

            // Pro banner for free users from the second open on
            if (!activity.isProVersion() &&
                preferenceHelper.getFindDeviceOpenCount() >= 2 &&
                preferenceHelper.shouldShowProBanner()) {
                proBanner = OverlayUtils.attachProBanner(dialogView, activity) {
                    preferenceHelper.saveProBannerDismissedAt()
                }
            }

            // Runs after the dialog exists, because the switch's listener needs the dialog to
            // close it or reopen it.
            setupTrackingSwitch(dialogView, btProperty, alertDialog, scanMode)
            // Show last known location in a map view if available
            showLastKnownLocation(dialogView, btProperty)

            val alertDialogWindow = alertDialog.window
            // Let the dialog window fill the screen
            alertDialogWindow?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // getButton returns a button only after show. Setting the listener directly on the
            // button replaces the builder's dismiss-on-click behaviour.
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                createDialogBuilder(activity, preferenceHelper.getColorTheme())
                    .setTitle(R.string.find_device_help_title)
                    .setMessage(String.format("%s\n\n%s",
                        activity.getString(R.string.find_device_help_content),
                        activity.getString(R.string.find_device_enable_location_tracking_help)))
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        preferenceHelper.markFindDeviceHelpShown()
                    }
                    .setCancelable(false).show()
            }
            radioFindDeviceAlgoBLE = dialogView.findViewById<View>(R.id.radioFindDeviceAlgoBLE) as RadioButton
            radioFindDeviceAlgoGATT = dialogView.findViewById<View>(R.id.radioFindDeviceAlgoGATT) as RadioButton
            radioFindDeviceAlgoDiscovery = dialogView.findViewById<View>(R.id.radioFindDeviceAlgoDiscovery) as RadioButton

            // Initial checks are set before the listeners below are attached, so they do not
            // reopen the dialog.
            when (scanMode) {
                ScanMode.BLE_SCAN -> { radioFindDeviceAlgoBLE.isChecked = true; radioFindDeviceAlgoGATT.isChecked = false; radioFindDeviceAlgoDiscovery.isChecked = false }
                ScanMode.BLE_GATT -> { radioFindDeviceAlgoBLE.isChecked = false; radioFindDeviceAlgoGATT.isChecked = true; radioFindDeviceAlgoDiscovery.isChecked = false }
                ScanMode.DISCOVERY_BASED -> { radioFindDeviceAlgoBLE.isChecked = false; radioFindDeviceAlgoGATT.isChecked = false; radioFindDeviceAlgoDiscovery.isChecked = true }
            }
            radioFindDeviceAlgoBLE.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) onModeSelected(alertDialog, ScanMode.BLE_SCAN)
            }
            radioFindDeviceAlgoGATT.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) onModeSelected(alertDialog, ScanMode.BLE_GATT)
            }
            radioFindDeviceAlgoDiscovery.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) onModeSelected(alertDialog, ScanMode.DISCOVERY_BASED)
            }

            // Non-pro users get neither export nor mode switching.
            if (!activity.isProVersion()) {
                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = false
                radioFindDeviceAlgoBLE.isEnabled = false
                radioFindDeviceAlgoGATT.isEnabled = false
                radioFindDeviceAlgoDiscovery.isEnabled = false
            }

            // Scan configuration
            when {
                scanMode == ScanMode.BLE_SCAN -> {
                    setupGraph(graphView, btProperty, floorRssi, ceilRssi)
                    // Restarts the counters and the location flag of the shared callback object
                    // for this scan.
                    scanCallback.stats.reset()
                    scanCallback.locationShown = false
                    // With no filters, the callback receives every advertising device and drops
                    // all but targetMac.
                    bleScanner!!.startScan(noScanFilters(), scanSettings, scanCallback)
                }
                scanMode == ScanMode.BLE_GATT -> {
                    // The sound finder switch is made visible only when btProperty reports an
                    // active A2DP connection.
                    if (btProperty.isA2dpActive) soundFinderSwitch?.visibility = View.VISIBLE
                    // Enabled again once the first RSSI sample arrives
                    soundFinderSwitch!!.isEnabled = false
                    setupGraph(graphView, btProperty, gattMinRssi, gattMaxRssi)
                    // Closes any leftover connection so the polling loop's first tick opens a new
                    // one.
                    if (btProperty.gatt != null) {
                        btProperty.gatt?.disconnect()
                        btProperty.gatt?.close()
                        btProperty.gatt = null
                    }
                    startGattPolling(btProperty)
                }
                scanMode == ScanMode.DISCOVERY_BASED -> {
                    activity.stopDiscovery()
                    setupGraph(graphView, btProperty, floorRssi, ceilRssi)
                    createBroadcastReceiver()
                    // The receiver is created before it is registered, and both happen before
                    // discovery starts, so the first broadcasts are not missed.
                    registerBtReceivers()
                    bluetoothHelper.startDiscovery()
                }
            }
        }
    }

    fun stopGattScan() {
        // The polling and its tone stop, and the volume comes back, even with the adapter
        // disabled; the preferences are then left unchanged.
        rssiJob?.cancel()
        // The tone is also stopped here, in case a tick's tone is still playing when the job is
        // cancelled.
        toneGenerator.stop()
        if (savedVolume > -1) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
        savedVolume = -1
        if (bluetoothHelper.isEnabled) {
            savePreferences()
        }
    }

    fun stopBleScan() {
        if (bluetoothHelper.isEnabled) {
            try {
                // Without an enabled adapter the scan is not stopped here, and the preferences are
                // not saved.
                bleScanner?.stopScan(scanCallback)
            } catch (e: NullPointerException) { e.printStackTrace() }
            savePreferences()
        }
    }

    fun stopDiscoveryScan() {
        stopMonitoring()
        bluetoothHelper.cancelDiscovery()
    }

    /**
     * Leaving discovery mode also calls activity.registerReceivers after this receiver is torn
     * down.
     */
    private fun stopScanMode(scanMode: ScanMode) {
        when (scanMode) {
            ScanMode.BLE_SCAN -> stopBleScan()
            ScanMode.BLE_GATT -> stopGattScan()
            ScanMode.DISCOVERY_BASED -> {
                stopDiscoveryScan()
                activity.registerReceivers()
            }
        }
    }

    /**
     * Stops the running mode's scanning, closes the current dialog and opens a new one for the
     * same device in the given mode.
     */
    fun onModeSelected(alertDialog: AlertDialog, scanMode: ScanMode) {
        // The mode stopped is the one running before the switch; dismiss does not fire the cancel
        // listener, so the stop must be explicit.
        stopScanMode(currentScanMode)
        alertDialog.dismiss()
        startFinding(currentBtProperty, scanMode)
    }

    /**
     * Refreshes only for non-pro users and only when at least one sample was drawn.
     */
    private fun refreshAfterFinding() {
        if (hasSamples && !activity.isProVersion()) activity.refresh()
    }

    private fun onStopClicked(scanMode: ScanMode, dialogInterface: DialogInterface) {
        stopScanMode(scanMode)
        dialogInterface.dismiss()
        refreshAfterFinding()
    }

    private fun onExportClicked(scanMode: ScanMode, dialogInterface: DialogInterface) {
        // Scanning stops before the buffer is read, so the export is not extended while it is
        // being copied.
        stopScanMode(scanMode)
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            synchronized(csvBuffer) {
                putExtra(Intent.EXTRA_TEXT, csvBuffer.toString())
            }
            type = "text/plain"
        }
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, "No app to handle", Toast.LENGTH_SHORT).show()
        }
        // The dialog is dismissed whether or not an app accepted the share; export does not call
        // refreshAfterFinding.
        dialogInterface.dismiss()
    }

    /**
     * Also stops the mode passed in when the dialog was built, which for this dialog is
     * currentScanMode.
     */
    private fun onDialogCancelled(scanMode: ScanMode) {
        stopScanMode(scanMode)
        refreshAfterFinding()
    }
}
