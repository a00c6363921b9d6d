/*
 * Drives the real MainActivity under Robolectric with Bluetooth and location permissions granted
 * and the shadow adapter enabled, optionally with an A2DP proxy that reports a connected device
 * with codec status. Devices are shadow BluetoothDevices configured through a receiver lambda. row
 * broadcasts ACTION_FOUND and then polls the list until the row whose MAC text holds the address
 * is laid out. waitUntil steps the main looper for up to five seconds and fails on timeout. click
 * and press idle the looper so that posted work runs before assertions. Results are read through
 * shadows: started intents, the latest dialog and toast, stored preference lists, bond state and
 * GATT close flags.
 */
package app.ble.gatt

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothCodecConfig
import android.bluetooth.BluetoothCodecStatus
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import app.finddevice.DeviceInfo
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.quasarel.bluetoothscanner.MainActivity
import com.quasarel.bluetoothscanner.R
import com.quasarel.bluetoothscanner.preferences.AppPreferences
import com.quasarel.bluetoothscanner.preferences.PreferenceLists
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AssociationInfoBuilder
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

/**
 * The actions of a row of the running main screen: a found device becomes a row, the row's own
 * button is clicked, and the dialog, started intent or toast is read.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceRowTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the adapter from the system BluetoothManager; start enables its shadow, and device
     * obtains devices from it.
     */
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter
    /**
     * start sets this field, and row reads the device list from it, so start must run before row.
     */
    private lateinit var activity: MainActivity

    /**
     * Permissions, the enabled adapter and any proxy must be in place before buildActivity,
     * because setup() takes the activity through creation and resume at once.
     */
    private fun start(a2dp: BluetoothA2dp? = null): MainActivity {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        shadowOf(adapter).setEnabled(true)
        // The activity gets an A2DP profile only when a proxy is given, and codec data exists only
        // for devices that a2dpWith added to it.
        if (a2dp != null) shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity
    }

    /**
     * The setup lambda runs with the device's shadow as receiver, so callers set the type, bond
     * state, connection or GATT behaviour inline.
     */
    private fun device(mac: String, name: String, setup: ShadowBluetoothDevice.() -> Unit = {}): BluetoothDevice {
        val d = adapter.getRemoteDevice(mac)
        shadowOf(d).setName(name)
        shadowOf(d).setup()
        return d
    }

    /** Sends ACTION_FOUND and returns the row the list shows for the device. */
    private fun row(d: BluetoothDevice, rssi: Int = -60): View {
        // The RSSI extra is sent as a short, matching how ACTION_FOUND carries it. Tests pass
        // other values, such as -94, to change what the details dialog does.
        app.sendBroadcast(
            Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort())
        )
        val list = activity.contentMainBinding.lvScannedDevices
        var found: View? = null
        var pos = 0
        // The receiver's update reaches the list only after the main looper runs, so the row is
        // polled for instead of being read once.
        waitUntil {
            // The list shows few rows at a time: scroll through it until the device's row is laid out.
            if (list.adapter!!.itemCount > 0) list.scrollToPosition(pos++ % list.adapter!!.itemCount)
            // Only laid-out children are searched. The MAC text is the key because the name text
            // can change after customization.
            found = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull {
                it.findViewById<TextView>(R.id.tvDialogConnectedDevicesMac).text.contains(d.address)
            }
            found != null
        }
        return found!!
    }

    /**
     * idleFor moves the fake clock so that delayed main-looper work becomes due, and the real
     * sleep gives background threads time. The deadline is wall-clock, so a condition that never
     * holds fails after about five seconds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * Idling after the click runs whatever the handler posted, such as building a dialog or a
     * toast, so latestDialog and toast see it.
     */
    private fun click(v: View, id: Int) {
        v.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The cast fails the test if the newest dialog is not an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * which is one of BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. The looper is idled
     * afterwards so the button's handler finishes before assertions.
     */
    private fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only the newest toast is read, so an expected toast must be the last one shown before this
     * call.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * The proxy reports d as connected. Its codec status has SBC as the current codec and lists
     * SBC and AAC as both local and selectable, all at 44100 Hz, 16-bit stereo.
     */
    private fun a2dpWith(d: BluetoothDevice): BluetoothA2dp {
        val a2dp = Shadow.newInstanceOf(BluetoothA2dp::class.java)
        shadowOf(a2dp).addDevice(d, BluetoothProfile.STATE_CONNECTED)
        val sbc = BluetoothCodecConfig(
            BluetoothCodecConfig.SOURCE_CODEC_TYPE_SBC, BluetoothCodecConfig.CODEC_PRIORITY_DEFAULT,
            BluetoothCodecConfig.SAMPLE_RATE_44100, BluetoothCodecConfig.BITS_PER_SAMPLE_16,
            BluetoothCodecConfig.CHANNEL_MODE_STEREO, 0, 0, 0, 0
        )
        val aac = BluetoothCodecConfig(
            BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC, BluetoothCodecConfig.CODEC_PRIORITY_DEFAULT,
            BluetoothCodecConfig.SAMPLE_RATE_44100, BluetoothCodecConfig.BITS_PER_SAMPLE_16,
            BluetoothCodecConfig.CHANNEL_MODE_STEREO, 0, 0, 0, 0
        )
        shadowOf(a2dp).setCodecStatus(d, BluetoothCodecStatus(sbc, listOf(sbc, aac), listOf(sbc, aac)))
        return a2dp
    }

    private fun uuid(shortId: Int) = BluetoothUuids.fromShortId(shortId)

    @Test
    fun shareSendsTheRowTextWithThePaidNoticeInTheFreeVersion() {
        start()
        val r = row(device("00:11:22:33:44:01", "Speaker"))
        click(r, R.id.btnConnectedDevicesCopyPaste)

        // nextStartedActivity takes the oldest started intent, which here is the chooser that
        // wraps the share intent in EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("Speaker"))
        assertTrue(text.contains(activity.getString(R.string.full_content_available_in_paid_text)))
        // In the free version, the shared text holds the name and the paid notice but not the MAC.
        assertFalse(text.contains("00:11:22:33:44:01"))

        // With no app to take text, a toast tells so instead of a crash.
        shadowOf(app).checkActivities(true)
        click(r, R.id.btnConnectedDevicesCopyPaste)
        assertEquals("No app to handle", toast())
    }

    @Test
    fun detailsDialogListsTheGattCharacteristicsOfAnLeDevice() {
        // Buds is a dual-mode device made the active A2DP device before start. It is used near the
        // end for the codec path out of the details dialog, and its interceptor only sets an RSSI.
        val buds = device("00:11:22:33:44:32", "Buds") {
            setType(BluetoothDevice.DEVICE_TYPE_DUAL)
            setConnected(true)
            setGattConnectionInterceptor { shadowOf(it).setRssi(-57) }
        }
        val a2dp = a2dpWith(buds)
        a2dp.setActiveDevice(buds)
        start(a2dp)
        // The model number's read fails; the loader drops it and goes on with the others.
        val model = BluetoothGattCharacteristic(
            uuid(0x2A24), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ
        )
        // The interceptor runs on the connection the app opens, so the services and the RSSI are
        // in place before discovery.
        val d = device("00:11:22:33:44:02", "Tag") {
            setType(BluetoothDevice.DEVICE_TYPE_LE)
            setGattConnectionInterceptor { gatt ->
                val info = BluetoothGattService(uuid(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY)
                val maker = BluetoothGattCharacteristic(
                    uuid(0x2A29), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ
                )
                // maker has a value to read back. model has none, and its failed read is delivered
                // by hand below.
                @Suppress("DEPRECATION") maker.setValue("Acme")
                info.addCharacteristic(maker)
                info.addCharacteristic(model)
                val battery = BluetoothGattService(uuid(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY)
                val level = BluetoothGattCharacteristic(
                    uuid(0x2A19), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ
                )
                // This single byte is what the battery line shows as level 85.
                @Suppress("DEPRECATION") level.setValue(byteArrayOf(85))
                battery.addCharacteristic(level)
                shadowOf(gatt).addDiscoverableService(info)
                shadowOf(gatt).addDiscoverableService(battery)
                // The loaded body shows this RSSI, not the -60 sent with ACTION_FOUND.
                shadowOf(gatt).setRssi(-58)
            }
        }
        val r = row(d, -60)
        click(r, R.id.btnConnectedDevicesDetails)

        val dialog = latestDialog()
        var title = dialog.findViewById<TextView>(R.id.tvDialogDeviceMoreBleGattCharacteristicsTitle)
        var body = dialog.findViewById<TextView>(R.id.tvDialogDeviceMoreBleGattCharacteristicsBody)
        // single() also asserts that the details click opened exactly one GATT connection to d.
        val gatt = shadowOf(d).bluetoothGatts.single()
        // This calls the app's own GATT callback directly with GATT_READ_NOT_PERMITTED for model.
        // After it, loading must still finish with the other characteristics.
        @Suppress("DEPRECATION") shadowOf(gatt).gattCallback.onCharacteristicRead(gatt, model, BluetoothGatt.GATT_READ_NOT_PERMITTED)
        // The title changes to the loaded string only when loading ends, so this wait shows that
        // the failed read did not stall it.
        waitUntil { title.text == activity.getString(R.string.device_info_dialog_ble_gatt_characteristics_loaded) }
        waitUntil { body.text.contains("Acme") }
        assertTrue(body.text.contains(activity.getString(R.string.device_battery_level, 85)))
        assertTrue(body.text.contains("-58 dBm"))
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        // The positive button must close the GATT connection that the dialog opened.
        assertTrue(shadowOf(gatt).isClosed)

        // A device with nothing to read but the heart-rate service keeps that line beside the
        // signal, and finishes loading.
        val band = device("00:11:22:33:44:22", "Band") {
            setType(BluetoothDevice.DEVICE_TYPE_LE)
            // The only service added has no characteristics, so the body can hold just the
            // heart-rate line and the signal.
            setGattConnectionInterceptor { g ->
                shadowOf(g).addDiscoverableService(BluetoothGattService(uuid(0x180D), BluetoothGattService.SERVICE_TYPE_PRIMARY))
                shadowOf(g).setRssi(-61)
            }
        }
        click(row(band), R.id.btnConnectedDevicesDetails)
        title = latestDialog().findViewById(R.id.tvDialogDeviceMoreBleGattCharacteristicsTitle)
        body = latestDialog().findViewById(R.id.tvDialogDeviceMoreBleGattCharacteristicsBody)
        waitUntil { title.text == activity.getString(R.string.device_info_dialog_ble_gatt_characteristics_loaded) }
        waitUntil { body.text.contains("-61 dBm") }
        assertTrue(body.text.contains(activity.getString(R.string.device_info_dialog_ble_gatt_characteristics_device_heart_rate_supported)))
        // No button was pressed here, yet the connection is closed, so finishing the load closes
        // it by itself.
        assertTrue(shadowOf(shadowOf(band).bluetoothGatts.single()).isClosed)

        // The codec change, offered for the active A2DP device, leaves the dialog and closes the
        // connection too.
        click(row(buds), R.id.btnConnectedDevicesDetails)
        // For the active A2DP device, the negative button leads to the codec change. Pressing it
        // must also close that device's GATT connection.
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(shadowOf(shadowOf(buds).bluetoothGatts.single()).isClosed)

        // A device too far away gets no GATT section and no connection.
        val far = device("00:11:22:33:44:12", "Far") { setType(BluetoothDevice.DEVICE_TYPE_LE) }
        // This is sent at -94 dBm, against -60 for the other devices. At this signal the dialog
        // hides the GATT body and opens no connection.
        click(row(far, -94), R.id.btnConnectedDevicesDetails)
        assertEquals(View.GONE, latestDialog().findViewById<View>(R.id.tvDialogDeviceMoreBleGattCharacteristicsBody).visibility)
        assertTrue(shadowOf(far).bluetoothGatts.isEmpty())
    }

    @Test
    fun bondPairsAnUnbondedDeviceAndUnpairsABondedOneAfterConfirmation() {
        start()
        // setCreatedBond(true) makes createBond report success, so the app shows pairing_started.
        val fresh = device("00:11:22:33:44:03", "Keyboard") { setCreatedBond(true) }
        val freshRow = row(fresh)
        assertEquals(activity.getString(R.string.btn_bonding), freshRow.findViewById<Button>(R.id.btnConnectedDevicesBonding).text)
        click(freshRow, R.id.btnConnectedDevicesBonding)
        assertEquals(activity.getString(R.string.pairing_started), toast())

        // The device starts bonded, so its row shows the remove-bonding label and a click asks for
        // confirmation first.
        val bonded = device("00:11:22:33:44:13", "Mouse") { setBondState(BluetoothDevice.BOND_BONDED); setCreatedBond(true) }
        val bondedRow = row(bonded)
        assertEquals(activity.getString(R.string.btn_remove_bonding), bondedRow.findViewById<Button>(R.id.btnConnectedDevicesBonding).text)

        // "No" on the confirmation keeps the bond.
        click(bondedRow, R.id.btnConnectedDevicesBonding)
        val first = latestDialog()
        // The confirmation names the device as its name, a comma, then its MAC.
        assertTrue(shadowOf(first).message.contains("Mouse, 00:11:22:33:44:13"))
        press(first, AlertDialog.BUTTON_NEGATIVE)
        assertFalse(first.isShowing)
        assertEquals(BluetoothDevice.BOND_BONDED, bonded.bondState)

        click(bondedRow, R.id.btnConnectedDevicesBonding)
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(BluetoothDevice.BOND_NONE, bonded.bondState)
        assertEquals(activity.getString(R.string.unpairing_started), toast())

        // Found again, the row follows the new bond state.
        row(bonded)
        // This polls the view kept from before. It passes only once the list has rebound the
        // device's row with the pairing label.
        waitUntil { bondedRow.findViewById<Button>(R.id.btnConnectedDevicesBonding).text.toString() == activity.getString(R.string.btn_bonding) }
    }

    @Test
    fun codecCompareShowsTheSixCodecBarsForAnA2dpDevice() {
        val d = device("00:11:22:33:44:04", "Headphones") { setConnected(true) }
        start(a2dpWith(d))
        val r = row(d)
        // The button shows only for a device whose codec status the A2DP proxy holds.
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.btnConnectedDevicesCodecCompare).visibility)
        click(r, R.id.btnConnectedDevicesCodecCompare)

        val dialog = latestDialog()
        val chart = dialog.findViewById<HorizontalBarChart>(R.id.chartBarCodec)
        // The description names the current codec, which a2dpWith set to SBC.
        assertEquals(activity.getString(R.string.dialog_codec_compare_desc, "SBC"), chart.description.text)
        val set = chart.data.getDataSetByIndex(0)
        // There are six bars although the codec status lists only SBC and AAC, so the chart is not
        // limited to the device's own codecs.
        assertEquals(6, set.entryCount)
        // Index 5 is the bar that the x-axis formatter labels LDAC, and its value is 990.
        assertEquals(990f, set.getEntryForIndex(5).y)
        assertEquals("LDAC", chart.xAxis.valueFormatter.getFormattedValue(5f, chart.xAxis))

        // A device with no codec data offers no comparison.
        val plain = device("00:11:22:33:44:14", "Plain")
        assertEquals(View.GONE, row(plain).findViewById<View>(R.id.btnConnectedDevicesCodecCompare).visibility)
    }

    @Test
    fun customizationRenamesRetypesAndStoresTheDeviceThenResets() {
        start()
        // The class given here makes the row show the audio-video camera type before any
        // customization.
        val d = device("00:11:22:33:44:05", "BT-05") { setBluetoothClass(BluetoothClass(0x000620)) }
        val r = row(d)
        assertTrue(r.findViewById<TextView>(R.id.tvDialogConnectedDevicesType).text
            .contains(activity.getString(R.string.connected_device_type_audio_video_camera)))
        click(r, R.id.btnConnectedDevicesCustomization)
        var dialog = latestDialog()
        // Neutral resets the device below. It starts disabled while nothing is stored for this
        // MAC.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled)
        dialog.findViewById<EditText>(R.id.editTextDeviceCustomName).setText("Desk laptop")
        dialog.findViewById<RadioButton>(R.id.radioTypeLaptopGeneric).isChecked = true
        dialog.findViewById<Switch>(R.id.switchPlayBeepWhenFound).isChecked = true
        // Hiding warns that the device disappears from later searches.
        dialog.findViewById<Switch>(R.id.switchHideFromFutureSearch).performClick()
        assertEquals(activity.getString(R.string.warning_hide_devices), toast())
        // The second click turns hiding off again, so the saved device still appears when found
        // later.
        dialog.findViewById<Switch>(R.id.switchHideFromFutureSearch).performClick()
        press(dialog, AlertDialog.BUTTON_POSITIVE)

        val again = row(d)
        assertTrue(again.findViewById<TextView>(R.id.tvDialogConnectedDevicesName).text.contains("Desk laptop"))
        assertTrue(again.findViewById<TextView>(R.id.tvDialogConnectedDevicesType).text
            .contains(activity.getString(R.string.connected_device_type_laptop)))
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.tvDialogConnectedDevicesPlayBeepWhenFound).visibility)
        // Loading the list again reads the saved JSON, so this checks the stored property and not
        // only the row.
        assertEquals("Desk laptop", PreferenceLists.findPropertyByMac(PreferenceLists.loadStoredHosts(activity), d.address)!!.name)
        // One customized device does not reach the free limit, and the next test shows that two
        // do.
        assertFalse(AppPreferences(activity).isFreeCustomizedDeviceLimitReached)

        click(again, R.id.btnConnectedDevicesCustomization)
        dialog = latestDialog()
        assertTrue(dialog.findViewById<RadioButton>(R.id.radioTypeLaptopGeneric).isChecked)
        // Neutral removes the stored property for this MAC, after which findPropertyByMac finds
        // none.
        press(dialog, AlertDialog.BUTTON_NEUTRAL)
        assertNull(PreferenceLists.findPropertyByMac(PreferenceLists.loadStoredHosts(activity), d.address))

        // Without a name the flags are kept too: found again after Clear, the device beeps.
        click(row(d), R.id.btnConnectedDevicesCustomization)
        dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.editTextDeviceCustomName).setText("")
        dialog.findViewById<Switch>(R.id.switchPlayBeepWhenFound).isChecked = true
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        // Clear empties the list, so the next row call gets a row built from the stored flags and
        // not a view left from before.
        activity.contentMainBinding.btnClear.performClick()
        waitUntil { activity.contentMainBinding.lvScannedDevices.childCount == 0 }
        assertEquals(View.VISIBLE, row(d).findViewById<View>(R.id.tvDialogConnectedDevicesPlayBeepWhenFound).visibility)
    }

    @Test
    fun freeVersionLocksCustomizationOfAThirdDevice() {
        start()
        for (i in 1..2) {
            // The devices ending in 21 and 22 are customized and saved, which the assertion below
            // shows fills the free allowance.
            click(row(device("00:11:22:33:44:2$i", "Dev$i")), R.id.btnConnectedDevicesCustomization)
            val dialog = latestDialog()
            dialog.findViewById<EditText>(R.id.editTextDeviceCustomName).setText("Mine $i")
            press(dialog, AlertDialog.BUTTON_POSITIVE)
        }
        assertTrue(AppPreferences(activity).isFreeCustomizedDeviceLimitReached)

        val third = device("00:11:22:33:44:23", "Dev3")
        click(row(third), R.id.btnConnectedDevicesCustomization)
        val dialog = latestDialog()
        // For a new device past the limit, save is disabled and the form shows the purchase text.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        // rootView covers the whole dialog window, so texts searches every text view in it.
        val form = dialog.findViewById<EditText>(R.id.editTextDeviceCustomName).rootView
        assertTrue(texts(form).contains(activity.getString(R.string.purchase_device_limit_text)))

        // A device customized earlier stays editable.
        click(row(device("00:11:22:33:44:21", "Dev1")), R.id.btnConnectedDevicesCustomization)
        assertTrue(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        // Nothing was stored for the third device, because its save button was never usable.
        assertNull(PreferenceLists.findPropertyByMac(PreferenceLists.loadStoredHosts(activity), third.address))
    }

    /**
     * This collects every TextView's text under v depth first. Buttons, switches and radio buttons
     * are TextViews, so their labels are included.
     */
    private fun texts(v: View): List<String> =
        if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else if (v is TextView) listOf(v.text.toString()) else emptyList()

    @Test
    fun audioControlMarksActiveSendsMediaKeysSetsVolumeAndChangesCodec() {
        val d = device("00:11:22:33:44:06", "Buds") { setConnected(true) }
        val a2dp = a2dpWith(d)
        start(a2dp)
        val r = row(d)
        click(r, R.id.btnConnectedDevicesControl)
        var dialog = latestDialog()
        val active = dialog.findViewById<Button>(R.id.btnControlMarkAsActive)
        assertTrue(active.isEnabled)

        dialog.findViewById<Button>(R.id.btnControlPlayPause).performClick()
        // The shadow AudioManager keeps each dispatched media key event, and one press is a down
        // followed by an up.
        val keys = shadowOf(activity.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
        assertEquals(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), keys.map { it.action })
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys[0].keyCode)

        val seek = dialog.findViewById<SeekBar>(R.id.seekBarVolume)
        // Setting the progress from code still fires the change listener. The listener sets the
        // music stream volume to the same value, 3.
        seek.progress = 3
        assertEquals(3, activity.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_MUSIC))

        active.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(d, a2dp.activeDevice)
        // Marking the device active also closes the control dialog.
        assertFalse(dialog.isShowing)

        // Codec change from the same dialog: the "don't change" choice changes nothing.
        click(r, R.id.btnConnectedDevicesControl)
        dialog = latestDialog()
        dialog.findViewById<Button>(R.id.btnControlCodecChange).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        var codec = latestDialog()
        // With the don't-change choice, confirming only shows change_codec_cancel and leaves no
        // codec preference on the proxy.
        codec.findViewById<RadioButton>(R.id.radioButtonCodecDefault).isChecked = true
        press(codec, AlertDialog.BUTTON_POSITIVE)
        assertEquals(activity.getString(R.string.change_codec_cancel), toast())
        assertNull(shadowOf(a2dp).getCodecConfigPreference(d))

        click(r, R.id.btnConnectedDevicesControl)
        latestDialog().findViewById<Button>(R.id.btnControlCodecChange).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        codec = latestDialog()
        codec.findViewById<RadioButton>(R.id.radioButtonCodecAAC).isChecked = true
        codec.findViewById<RadioButton>(R.id.radioButtonSampleRate48000).isChecked = true
        codec.findViewById<RadioButton>(R.id.radioButtonBitsSample24).isChecked = true
        // The chosen codec, sample rate and bit depth go into the preference set on the proxy and
        // into the toast as AAC, 48000 and 24.
        press(codec, AlertDialog.BUTTON_POSITIVE)
        val pref = shadowOf(a2dp).getCodecConfigPreference(d)!!
        assertEquals(BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC, pref.codecType)
        assertEquals(BluetoothCodecConfig.SAMPLE_RATE_48000, pref.sampleRate)
        assertEquals(activity.getString(R.string.change_codec_started, "AAC", "48000", "24"), toast())
    }

    @Test
    fun companionAssociationIsNotOfferedBelowApi36() {
        val d = device("00:11:22:33:44:07", "Car kit") { setConnected(true) }
        start(a2dpWith(d))
        val r = row(d)
        // At API 35 the association button stays hidden; the audio control takes its place.
        assertEquals(View.GONE, r.findViewById<View>(R.id.btnConnectedDevicesCdmAssociation).visibility)
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.btnConnectedDevicesControl).visibility)

        // The system's answer to an association request (1001): a cancel is reported as failed,
        // an association is stored for tracking.
        val answer = MainActivity::class.java.getDeclaredMethod("onActivityResult",
            Int::class.java, Int::class.java, Intent::class.java).apply { isAccessible = true }
        // onActivityResult is protected, so the test calls it through reflection after making it
        // accessible. The cancel arrives with no intent.
        answer.invoke(activity, 1001, Activity.RESULT_CANCELED, null)
        // The failure toast includes the result code as text, here the value of RESULT_CANCELED.
        assertEquals(activity.getString(R.string.cdm_association_failed, Activity.RESULT_CANCELED.toString()), toast())
        // The association is built with id 1, this app's package and d's MAC, and passed as
        // EXTRA_ASSOCIATION in the result data.
        val info = AssociationInfoBuilder.newBuilder().setId(1).setPackageName(activity.packageName)
            .setDeviceMacAddress(d.address).build()
        answer.invoke(activity, 1001, Activity.RESULT_OK, Intent().putExtra(CompanionDeviceManager.EXTRA_ASSOCIATION, info))
        assertEquals(activity.getString(R.string.cdm_association_success), toast())
    }

    @Test
    fun customizationDialogOpensTheUserDefinedTypesAndListsThem() {
        start()
        // The types are saved before the dialog opens, so the dialog adds the stored type to the
        // type selector.
        PreferenceLists.saveUserDefinedDeviceTypes(
            activity, arrayListOf(DeviceInfo("Smart lamp", "/tmp/lamp.png", UUID.randomUUID().toString()))
        )
        val d = device("00:11:22:33:44:08", "Lamp")
        click(row(d), R.id.btnConnectedDevicesCustomization)
        val dialog = latestDialog()
        val group = dialog.findViewById<android.widget.RadioGroup>(R.id.radioGroupDeviceTypeSelector)
        // The radio button for the type is found by its label, because the test has no id for it.
        val lamp = (0 until group.childCount).map { group.getChildAt(it) }
            .first { it is RadioButton && it.text.contains("Smart lamp") } as RadioButton
        lamp.isChecked = true
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        // The row's type text then shows the custom type's name instead of a built-in type.
        assertTrue(row(d).findViewById<TextView>(R.id.tvDialogConnectedDevicesType).text.contains("Smart lamp"))
    }
}
