/*
 * Binds a list of scanned Bluetooth devices into RecyclerView rows and runs the dialogs those rows
 * open. onBindViewHolder passes each position to bindItem. bindItem either turns the row into a
 * "no matching device" placeholder, or fills it through small text helpers and the bind* helpers
 * and then wires each button to an action for that row's BtProperty. The dialogs cover per-device
 * customization stored through PreferenceLists, a details view that may start a DeviceInfoLoader
 * GATT read, codec comparison and codec change, A2DP audio control, pairing and unpairing, and
 * sharing. Saved customizations are copied back into the shared devices list before the whole list
 * is rebound. The free customization counter in AppPreferences rises when a new entry is saved and
 * falls when a reset removes one.
 */
package app.ble.gatt

import android.app.AlertDialog
import android.bluetooth.BluetoothCodecConfig
import android.bluetooth.BluetoothDevice
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.bluetooth.CompanionDeviceHelper
import app.bluetooth.HostFormatUtils
import app.finddevice.DisplayUtils
import app.finddevice.showToast
import app.theme.ColorTheme
import app.theme.OverlayUtils
import app.theme.applyColorTheme
import app.theme.createDialogBuilder
import app.theme.getPaletteShort

import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter

import com.quasarel.bluetoothscanner.MainActivity
import com.quasarel.bluetoothscanner.R
import com.quasarel.bluetoothscanner.UserDefinedDeviceTypeActivity
import com.quasarel.bluetoothscanner.hosts.BtProperty
import com.quasarel.bluetoothscanner.hosts.DeviceTypes
import com.quasarel.bluetoothscanner.preferences.AppPreferences
import com.quasarel.bluetoothscanner.preferences.PreferenceLists.addOrUpdateProperty
import com.quasarel.bluetoothscanner.preferences.PreferenceLists.findUserDefinedDeviceType
import com.quasarel.bluetoothscanner.preferences.PreferenceLists.loadStoredHosts
import com.quasarel.bluetoothscanner.preferences.PreferenceLists.loadUserDefinedDeviceTypes
import com.quasarel.bluetoothscanner.preferences.PreferenceLists.removePropertyByMac
import com.quasarel.bluetoothscanner.preferences.PreferenceLists.saveStoredHosts

import java.util.Locale

/**
 * RecyclerView adapter over a list of BtProperty objects that the caller owns. The list is never
 * resized here, but bindItem and updateDeviceInList change its elements in place, so the caller
 * sees those changes too. audioManager may be null; media keys are then dropped, and the audio
 * control dialog disables its media buttons and volume bar.
 */
class BtDevicesAdapter(
    private val activity: MainActivity,
    private val devices: List<BtProperty>,
    private val audioManager: AudioManager?
) : RecyclerView.Adapter<BtDevicesAdapter.ViewHolder>() {

    /**
     * Read by binding and by the dialogs: the color theme, compact view, the free customization
     * limit and counter, and the custom icon path for unknown devices.
     */
    private var prefs = AppPreferences(activity)

    // ------------------------------------------------------------
    //  Media helpers
    // ------------------------------------------------------------
    private fun sendPlayPause(v: View) {
        // Each media key is sent as an ACTION_DOWN event followed by an ACTION_UP event, and the
        // pair forms one full key press. With a null audioManager both calls are skipped and
        // nothing is sent.
        audioManager?.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        audioManager?.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
    }


    /**
     * Same down/up pair as sendPlayPause, for the previous-track key.
     */
    private fun sendMediaPrevious(v: View) {
        audioManager?.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS))
        audioManager?.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS))
    }

    /**
     * Same down/up pair as sendPlayPause, for the next-track key.
     */
    private fun sendMediaNext(v: View) {
        audioManager?.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
        audioManager?.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT))
    }

    /**
     * Pairs isEnabled true with the orange theme text color, and disableButton pairs false with
     * the disabled color, so a button's text color tracks its state. A null button is ignored.
     */
    private fun enableButton(button: Button?) {
        button?.let {
            it.isEnabled = true
            it.setTextColor(ContextCompat.getColor(activity, R.color.color_theme_orange))
        }
    }

    private fun disableButton(button: Button?) {
        button?.let {
            it.isEnabled = false
            it.setTextColor(ContextCompat.getColor(activity, R.color.color_btn_disabled))
        }
    }

    /**
     * Builds the first-seen line from the stored timestamp. bindItem calls it only for devices
     * that did not come from the bonded list and that have a non-empty firstSeenTimeStamp.
     */
    private fun firstSeenText(p: BtProperty): String {
        var text =
            activity.getString(R.string.connected_device_first_seen_on) + " " +
            HostFormatUtils.formatDateTime(p.firstSeenTimeStamp)

        // The new marker is added only for devices flagged new that were not loaded from the
        // bonded list.
        if (p.isDeviceNew && !p.loadedFromBondedList) {
            // Locale.US fixes the formatting whatever the device locale is. Only %s is filled in,
            // so the suffix is " (" + text_new + "!)".
            val s = String.format(Locale.US, " (%s!)", activity.getString(R.string.text_new))
            text += s
        }

        return text
    }

    /**
     * Shows the MAC address, or the unknown label when it is empty, followed by at most one status
     * suffix.
     */
    private fun macAddressText(p: BtProperty): String {
        var text =
            activity.getString(R.string.text_bt_mac_address) + " " +
            if (p.mac.isEmpty()) activity.getString(R.string.unknown_text) else p.mac

        // when takes the first branch that matches. A device that is both connected and bonded
        // shows only the connected suffix, and a device that is neither gets no suffix.
        when {
            p.connected -> {
                val s = String.format(" (%s)", activity.getString(R.string.connected_device_connected))
                text += s
            }

            p.bondState == BluetoothDevice.BOND_BONDED -> {
                val s = String.format(" (%s)", activity.getString(R.string.connected_device_bonded))
                text += s
            }
        }

        return text
    }

    private fun lastScannedText(p: BtProperty): String {
        return activity.getString(R.string.connected_device_last_scanned) + " " +
            HostFormatUtils.formatDateTime(p.lastSeenStamp)
    }

    /**
     * Maps the BluetoothDevice type constant to a label and returns "title: label". Example:
     * DEVICE_TYPE_DUAL yields the protocol type title, a colon, a space and the dual label.
     */
    private fun protocolTypeText(p: BtProperty): String {
        var protocolType = activity.getString(R.string.unknown_text)

        // Other values, such as DEVICE_TYPE_UNKNOWN, keep the unknown label.
        when (p.powerProtocolType) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC ->
                protocolType = activity.getString(R.string.connected_device_protocol_classic)

            BluetoothDevice.DEVICE_TYPE_LE ->
                protocolType = activity.getString(R.string.connected_device_protocol_only_low)

            BluetoothDevice.DEVICE_TYPE_DUAL ->
                protocolType = activity.getString(R.string.connected_device_protocol_dual)
        }

        return String.format(
            "%s: %s",
            activity.getString(R.string.connected_device_protocol_type_title),
            protocolType
        )
    }

    /**
     * Collects the label of each service flag that is set, each followed by ", ", and then strips
     * the trailing separator.
     */
    private fun servicesText(p: BtProperty): String {
        var text = ""

        if (p.serviceAudio) {
            text += activity.getString(R.string.connected_device_service_audio) + ", "
        }
        if (p.serviceCapture) {
            text += activity.getString(R.string.connected_device_service_capture) + ", "
        }
        if (p.serviceNetworking) {
            text += activity.getString(R.string.connected_device_service_networking) + ", "
        }
        if (p.serviceObjectTransfer) {
            text += activity.getString(R.string.connected_device_service_object_transfer) + ", "
        }
        if (p.servicePositioning) {
            text += activity.getString(R.string.connected_device_service_positioning) + ", "
        }
        if (p.serviceTelephony) {
            text += activity.getString(R.string.connected_device_service_telephony) + ", "
        }
        if (p.serviceRendering) {
            text += activity.getString(R.string.connected_device_service_rendering) + ", "
        }
        if (p.serviceInformation) {
            text += activity.getString(R.string.connected_device_service_information) + ", "
        }

        // Spaces are trimmed first and commas second, because each label ends in ", ". Example:
        // "Audio, Telephony, " becomes "Audio, Telephony," and then "Audio, Telephony". With no
        // flags set the string is empty and the unknown label is used.
        text = text.trimEnd(' ').trimEnd(',')
        if (text.isEmpty()) {
            text = activity.getString(R.string.unknown_text)
        }

        return activity.getString(R.string.connected_device_services) + " " + text
    }

    // ------------------------------------------------------------
    //  User-defined device types for customization dialog
    // ------------------------------------------------------------
    private fun populateUserDefinedTypes(group: RadioGroup, tvTitle: TextView) {
        // Loaded fresh each time a customization dialog opens, so types added in
        // UserDefinedDeviceTypeActivity show up the next time the dialog is shown.
        val list = loadUserDefinedDeviceTypes(activity)

        // The title reads "name:" when types exist and "name (not-yet-configured label):" when the
        // list is empty.
        if (list.size > 0) {
            tvTitle.text = String.format(
                Locale.US,
                "%s:",
                activity.getString(R.string.user_defined_device_types)
            )
        } else {
            tvTitle.text = String.format(
                "%s (%s):",
                activity.getString(R.string.user_defined_device_types),
                activity.getString(R.string.not_yet_configured)
            )
        }

        // Each type becomes a RadioButton in the same RadioGroup as the built-in types, tagged
        // with its uuid. saveCustomization and the edit branch of selectDeviceType treat any
        // RadioButton in the group that has a tag as a user-defined type and match it by that tag.
        for (def in list) {
            val rb = RadioButton(activity)
            rb.text = DisplayUtils.formatUserName(def.name)
            rb.tag = def.uuid
            rb.setTextColor(ContextCompat.getColor(activity, R.color.color_theme_orange))
            // Inserting at index 0 places the user types above the built-in ones in reverse list
            // order: types A, B, C end up as C, B, A.
            group.addView(rb, 0)
        }
    }

    // ------------------------------------------------------------
    //  Copy / Share Device Info
    // ------------------------------------------------------------
    private fun shareDeviceInfo(viewHolder: ViewHolder, p: BtProperty, v: View) {
        // Builds the shared text from the row's TextViews, so it repeats what bindItem rendered.
        // That includes views hidden by compact view, because their text is set before they are
        // hidden. Each line ends with CRLF. The protocol line is recomputed with protocolTypeText
        // instead of being read from the row.
        val all = StringBuilder()
        all.append(String.format("%s\r\n", viewHolder.nameText.text))
        all.append(String.format("%s\r\n", viewHolder.typeText.text))

        // When the pro check fails, only the name, the type and a single notice line are shared.
        // All the detailed fields belong to the pro branch.
        if (activity.isProVersion()) {
            all.append(String.format("%s\r\n", viewHolder.macText.text))
            all.append(String.format("%s\r\n", viewHolder.audioInfoText.text))
            all.append(String.format("%s\r\n", viewHolder.servicesText.text))
            all.append(String.format("%s\r\n", viewHolder.supportedCodecsText.text))
            all.append(String.format("%s\r\n", viewHolder.rssiText.text))
            all.append(String.format("%s\r\n", protocolTypeText(p)))
            all.append(String.format("%s\r\n", viewHolder.manufacturerText.text))
            all.append(String.format("%s\r\n", viewHolder.batteryText.text))
            all.append(String.format("%s\r\n", viewHolder.firstSeenText.text))
            all.append(String.format("Adapter: %s\r\n", p.adapterName))
        } else {
            all.append(
                String.format(
                    "%s\r\n",
                    activity.getString(R.string.full_content_available_in_paid_text)
                )
            )
        }

        // The same export footer closes the text in both branches.
        all.append(
            String.format(
                "%s\r\n",
                "Exported by Bluetooth Scanner (https://play.google.com/store/apps/details?id=com.example.bluetoothscanner)"
            )
        )

        // ACTION_SEND with type text/plain offers the text to apps that accept shared plain text.
        // The chooser wrapper lets the user pick the target each time.
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, all.toString())
        sendIntent.type = "text/plain"

        // If no activity can take the intent, startActivity throws ActivityNotFoundException, and
        // the user gets a short toast instead.
        try {
            activity.startActivity(Intent.createChooser(sendIntent, "Share"))
        } catch (_: ActivityNotFoundException) {
            showToast(activity, "No app to handle", Toast.LENGTH_SHORT)
        }
    }

    // ------------------------------------------------------------
    //  Host customization dialog
    // ------------------------------------------------------------
    private fun showCustomizationDialog(p: BtProperty, v: View) {
        // Per-device customization dialog. Fields are prefilled from p. Save passes the views to
        // saveCustomization, Reset removes the stored entry, and Cancel does nothing.
        val builder = createDialogBuilder(activity, prefs.colorTheme)
        builder.setTitle(activity.resources.getString(R.string.device_customization_window_title))

        val li = activity.layoutInflater
        val fl = li.inflate(R.layout.layout_device_customization, null)
        applyColorTheme(fl as ViewGroup, activity, prefs.colorTheme)
        builder.setView(fl)

        val editTextName = fl.findViewById<EditText>(R.id.editTextDeviceCustomName)
        // The field starts with the current, possibly customized, name. Save stores whatever text
        // is in it, including an empty string.
        editTextName.setText(p.name)

        val rgTypes = fl.findViewById<RadioGroup>(R.id.radioGroupDeviceTypeSelector)
        val tvUserDefined = fl.findViewById<TextView>(R.id.tvDeviceCustomizeUserDefinedTypes)
        // Order matters here. The user-defined RadioButtons must already be in the group when
        // selectDeviceType runs in edit mode, because that method preselects a user type by
        // matching its uuid against the tags of the group's children.
        populateUserDefinedTypes(rgTypes, tvUserDefined)
        selectDeviceType(p, fl, true, rgTypes)

        val tvNote = fl.findViewById<TextView>(R.id.tvDeviceCustomizeNote)
        tvNote.text = activity.getString(R.string.device_customization_window_note2)

        val swPlayBeepWhenFound = fl.findViewById<Switch>(R.id.switchPlayBeepWhenFound)
        swPlayBeepWhenFound.isChecked = p.playBeepWhenFound

        val swShowDeviceInFirstPosition =
            fl.findViewById<Switch>(R.id.switchShowDeviceInFirstPosition)
        swShowDeviceInFirstPosition.isChecked = p.showDeviceInFirstPosition

        val swHideFromFutureSearch =
            fl.findViewById<Switch>(R.id.switchHideFromFutureSearch)
        swHideFromFutureSearch.isChecked = p.hideFromFutureSearch
        // The listener is attached after isChecked is set from p, so filling in the switch when
        // the dialog opens does not fire it.
        swHideFromFutureSearch.setOnCheckedChangeListener { buttonView, isChecked ->
            onHideFromSearchChanged(buttonView, isChecked)
        }

        // Devices from the bonded list cannot be marked as hidden from future searches, so the
        // switch is removed for them.
        if (p.loadedFromBondedList) {
            swHideFromFutureSearch.visibility = View.GONE
        } else {
            swHideFromFutureSearch.visibility = View.VISIBLE
        }

        // While the dialog is locked, the note changes color and an overlay with the purchase text
        // covers the layout. Save is also disabled after show, and saveCustomization returns early
        // when locked, so the lock holds on both paths.
        if (isCustomizationLocked(activity.isProVersion(), p)) {
            tvNote.text = activity.getString(R.string.device_customization_window_note2)
            tvNote.setTextColor(ContextCompat.getColor(activity, R.color.color_btn_on_start))
            OverlayUtils.showOverlay(
                fl,
                activity,
                activity.getString(R.string.purchase_device_limit_text)
            )
        }

        // The lambda captures the views found above. saveCustomization reads their state only when
        // Save is tapped.
        builder.setPositiveButton(activity.getString(R.string.btn_customization_window_save)) {
                dialog, which ->
            saveCustomization(
                editTextName,
                p,
                swPlayBeepWhenFound,
                swHideFromFutureSearch,
                swShowDeviceInFirstPosition,
                fl,
                rgTypes,
                dialog,
                which
            )
        }

        builder.setNeutralButton(activity.getString(R.string.btn_customization_window_reset)) {
                dialog, which ->
            resetCustomization(p, dialog, which)
        }

        builder.setNegativeButton(activity.getString(android.R.string.cancel)) { dialog, which ->
            onCustomizationCancel(dialog, which)
        }

        val btnAddUserType = fl.findViewById<Button>(R.id.btnAddUserDefinedDeviceType)

        // The button is labelled "add/delete" from two strings. bindDialogButton later makes it
        // open the user-defined type screen.
        val addDelete = String.format(
            Locale.US,
            "%s/%s",
            activity.getString(R.string.btn_add),
            activity.getString(R.string.btn_delete)
        )

        btnAddUserType.text = addDelete

        // Nothing is shown while the activity is finishing. The button setup that follows needs
        // the shown dialog, so it sits inside the same check.
        if (!activity.isFinishing) {
            val dialog = builder.show()

            // AlertDialog.getButton returns the buttons only after show, which is why Save and
            // Reset are disabled here and not on the builder.
            if (isCustomizationLocked(activity.isProVersion(), p)) {
                val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                positiveButton.isEnabled = false
            }

            // Reset only has an effect for devices with a stored customization, so it is disabled
            // for all other devices.
            if (!p.deviceLoadedFromPreferences) {
                val buttonNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                buttonNeutral.isEnabled = false
            }

            bindDialogButton(btnAddUserType, dialog)
        }
    }

    /**
     * Locked means all three hold: not the pro version, the free customization limit reached, and
     * this device not already customized. Devices already customized stay editable, so a free user
     * at the limit can still change the entries they have.
     */
    private fun isCustomizationLocked(isProVersion: Boolean, p: BtProperty): Boolean {
        return !isProVersion &&
            prefs.isFreeCustomizedDeviceLimitReached &&
            !p.deviceLoadedFromPreferences
    }

    /**
     * Only switching it on shows the warning; switching it off is silent.
     */
    private fun onHideFromSearchChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            val warning = activity.getString(R.string.warning_hide_devices)
            showToast(activity, warning, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Removes the stored entry for p.mac. A slot is given back to the free counter only when
     * removePropertyByMac reports that something was removed.
     */
    private fun resetCustomization(p: BtProperty, dialog: DialogInterface?, which: Int) {
        val hosts = loadStoredHosts(activity)
        if (removePropertyByMac(activity, hosts, p.mac)) {
            prefs.decrementFreeCustomizedDeviceCounter(1)
        }
    }

    private fun onCustomizationCancel(dialog: DialogInterface?, which: Int) {
        // nothing to do
    }

    /**
     * Builds a new BtProperty, keyed by p.mac, from the dialog fields and stores it. The stored
     * hosts are loaded first, then the type is resolved from the radio group and the lock is
     * checked, and only then is the list saved and the shared row updated. Fields that are set
     * neither from p nor from the dialog keep their BtProperty default values in the stored entry.
     */
    private fun saveCustomization(
        editTextName: EditText,
        p: BtProperty,
        swPlayBeepWhenFound: Switch,
        swHideFromFutureSearch: Switch,
        swShowDeviceInFirstPosition: Switch,
        fl: View?,
        rgTypes: RadioGroup,
        dialog: DialogInterface?,
        which: Int
    ) {
        val hosts = loadStoredHosts(activity)
        val name = editTextName.text.toString()

        val newProp = BtProperty()
        newProp.mac = p.mac
        newProp.name = name
        newProp.playBeepWhenFound = swPlayBeepWhenFound.isChecked
        newProp.hideFromFutureSearch = swHideFromFutureSearch.isChecked
        newProp.showDeviceInFirstPosition = swShowDeviceInFirstPosition.isChecked

        // With isEdit false, selectDeviceType returns the checked built-in type. It returns
        // AUTO_DETECTED when the auto option or a user-defined type is checked, or when nothing is
        // checked.
        val deviceType = selectDeviceType(p, fl as ViewGroup, false, rgTypes)

        // For AUTO_DETECTED, the group is scanned for a checked RadioButton with a tag, that is a
        // user-defined type. Its uuid, image path and name are copied from the freshly loaded
        // definition. A tag with no matching definition leaves those fields unset.
        if (deviceType == DeviceTypes.AUTO_DETECTED) {
            newProp.deviceType = p.deviceType

            val numProps = rgTypes.childCount
            var i = 0
            // The bound goes one past the last child. getChildAt returns null there, and the is
            // RadioButton check skips it.
            while (i <= numProps) {
                val rb = rgTypes.getChildAt(i)
                if (rb is RadioButton) {
                    if (rb.isChecked && rb.tag != null) {
                        val list = loadUserDefinedDeviceTypes(activity)
                        val def = findUserDefinedDeviceType(list, rb.tag.toString())
                        if (def != null) {
                            newProp.userDefinedDeviceTypeUuid = def.uuid
                            newProp.userDefinedDeviceTypeImagePath = def.imagePath
                            newProp.userDefinedDeviceTypeName = def.name
                        }
                    }
                }
                i++
            }
        } else {
            newProp.deviceType = deviceType
        }

        // This sets the final type. AUTO_DETECTED without a user type keeps the device's current
        // type; in every other case the selectDeviceType result is stored. Example: picking a user
        // type stores deviceType AUTO_DETECTED together with that type's uuid, and bindDeviceType
        // then shows the user type's image and name.
        if (deviceType == DeviceTypes.AUTO_DETECTED &&
            newProp.userDefinedDeviceTypeUuid.isEmpty()
        ) {
            newProp.deviceType = p.deviceType
        } else {
            newProp.deviceType = deviceType
        }

        // The lock is checked after the fields are gathered but before anything is written, so a
        // locked save changes neither storage nor the in-memory list.
        val isProVersion = activity.isProVersion()
        if (isCustomizationLocked(isProVersion, p)) {
            // Free limit reached: ignore save
            return
        }

        // addOrUpdateProperty reports whether the entry is new. Only new entries raise the free
        // customization counter, so editing an existing customization does not use up another
        // slot.
        val added = addOrUpdateProperty(hosts, newProp)
        saveStoredHosts(activity, hosts)

        // Copies the saved fields into the matching row objects and rebinds the list so the row
        // shows them at once.
        updateDeviceInList(newProp)

        if (added) {
            prefs.incrementFreeCustomizedDeviceCounter()
        }
    }

    private fun showAudioControl(p: BtProperty, v: View) {
        showAudioControlDialog(p)
    }

    /**
     * Starts companion device association for the address of origDevice, not p.mac. Without an
     * origDevice address nothing happens.
     */
    private fun associateCompanionDevice(p: BtProperty, v: View) {
        val mac = p.origDevice?.address.orEmpty()
        if (mac.isNotEmpty()) {
            CompanionDeviceHelper(activity).associate(
                activity,
                mac,
                p.name,
                object : CompanionDeviceHelper.AssociationListener {
                    // Rebinding all rows lets bindAudioInfo check isAssociated again and choose
                    // between this row's association button and its control button.
                    override fun onSuccess(address: String) {
                        notifyDataSetChanged()
                    }

                    override fun onError(message: String) {
                        // nothing to do
                    }
                }
            )
        }
    }

    // ------------------------------------------------------------
    //  A2DP / Device details dialog
    // ------------------------------------------------------------
    private fun showMoreDetails(p: BtProperty, v: View) {
        // Declared before the buttons but assigned only after the dialog is shown. The button
        // lambdas capture the variable itself, so at click time they see the loader if one was
        // started, and null otherwise.
        var deviceInfoLoader: DeviceInfoLoader? = null
        val builder = createDialogBuilder(activity, prefs.colorTheme)

        // The title is "title (mac)", or "title (mac, name)" when a name is known. The codec
        // change and audio control dialogs build their titles the same way.
        var title = String.format(
            "%s (%s)",
            activity.resources.getString(R.string.device_more_window_title),
            p.mac
        )
        if (p.name.isNotEmpty()) {
            title = String.format(
                "%s (%s, %s)",
                activity.resources.getString(R.string.device_more_window_title),
                p.mac,
                p.name
            )
        }
        builder.setTitle(title)

        val li = activity.layoutInflater
        val fl = li.inflate(R.layout.layout_device_more, null)
        applyColorTheme(fl as ViewGroup, activity, prefs.colorTheme)
        builder.setView(fl)
        // Not cancelable, so OK and the codec change are the only ways out, and both close the
        // GATT connection through onMoreDetailsOk.
        builder.setCancelable(false)

        builder.setPositiveButton(activity.getString(android.R.string.ok)) { dialog, which ->
            onMoreDetailsOk(deviceInfoLoader, dialog, which)
        }

        // The codec change button is added only when all of these hold: Android 9 or later, an
        // A2DP device with a non-null bluetoothA2dp, a successful active-device query, this device
        // currently active, a non-empty list of phone codecs, and codecChangeable set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            p.isA2dpDevice &&
            p.bluetoothA2dp != null &&
            p.a2dpActiveDeviceInfo.isSuccess &&
            p.isA2dpActive &&
            p.mobilePhoneSupportedCodecNames.isNotEmpty() &&
            p.codecChangeable
        ) {
            // onMoreDetailsOk closes the GATT connection before the codec dialog opens, so the
            // loader is shut down as this dialog goes away.
            builder.setNegativeButton(activity.getString(R.string.change_codec_dialog_title)) {
                    dialog, which ->
                onMoreDetailsOk(deviceInfoLoader, dialog, which)
                changeCodec(p, dialog, which)
            }
        }

        val tvDialogDeviceMoreGenericInfo =
            fl.findViewById<TextView>(R.id.tvDialogDeviceMoreGenericInfo)
        val tvDialogDeviceMoreCurrentCodec =
            fl.findViewById<TextView>(R.id.tvDialogDeviceMoreCurrentCodec)
        val tvDialogDeviceMoreBleGattCharacteristics =
            fl.findViewById<TextView>(R.id.tvDialogDeviceMoreBleGattCharacteristicsTitle)
        val tvDialogDeviceMoreBleGattCharacteristicsContent =
            fl.findViewById<TextView>(R.id.tvDialogDeviceMoreBleGattCharacteristicsBody)
        val tvDialogDeviceMoreAllCodec =
            fl.findViewById<TextView>(R.id.tvDialogDeviceMoreAllCodec)
        val tvDialogDeviceMoreUUIDs =
            fl.findViewById<TextView>(R.id.tvDialogDeviceMoreUUIDs)
        val progressBar =
            fl.findViewById<ProgressBar>(R.id.progressBarDeviceMoreLoadingBleCharacteristics)

        // The lines are joined with newlines. Major class, class, group and the limited
        // discoverability line are always present. The limited discoverability line has no
        // trailing newline, so the customized marker brings its own leading newline.
        var genericInfo = activity.getString(
            R.string.device_more_window_device_major_class,
            p.majorDeviceClass
        ) + "\n"
        genericInfo += activity.getString(
            R.string.device_more_window_device_class,
            p.deviceClass
        ) + "\n"
        genericInfo += activity.getString(
            R.string.device_more_window_group,
            p.deviceGroup.toString()
        ) + "\n"

        // Encryption is listed only for a connected device whose check has finished. While the
        // check is still running, nothing is listed, not false.
        if (p.connected && p.encrypted.isFinished) {
            genericInfo += activity.getString(
                R.string.connection_encrpyted,
                p.encrypted.isSuccessful.toString()
            ) + "\n"
        }

        // Noise reduction and voice recognition support are listed only for a headset that is
        // currently connected.
        if (p.headsetDevice && p.connected) {
            genericInfo += activity.getString(
                R.string.connected_device_noise_reduction,
                p.isNoiseReductionSupported.toString()
            ) + "\n"

            genericInfo += activity.getString(
                R.string.connected_device_voice_recognition,
                p.isVoiceRecognitionSupported.toString()
            ) + "\n"
        }

        genericInfo += activity.getString(
            R.string.connected_device_service_limited_discoverability,
            p.serviceLimitedDiscoverability.toString()
        )

        if (p.deviceLoadedFromPreferences) {
            genericInfo += String.format(
                "\n%s",
                activity.getString(R.string.device_customized)
            )
        }

        tvDialogDeviceMoreGenericInfo.text = genericInfo

        var codecInfo = ""
        // Codec descriptions are reflowed for display: commas and opening braces become line
        // breaks, and closing braces become spaces. Example: "{codec: SBC, rate: 44100}" becomes a
        // leading newline, then "codec: SBC", a newline and " rate: 44100 ".
        if (p.currentCodec.isNotEmpty()) {
            codecInfo = activity.getString(
                R.string.device_more_window_actual_code,
                p.currentCodec.replace(',', '\n').replace('{', '\n').replace('}', ' ')
            )
        }

        // The supported codec lists each go on their own line. When currentCodec is empty, the
        // text starts with a newline.
        if (p.mobilePhoneSupportedCodecNames.isNotEmpty()) {
            codecInfo += "\n" + activity.getString(
                R.string.change_codec_supported_by_mobile,
                p.mobilePhoneSupportedCodecNames
            )
        }

        if (p.headPhoneSupportedCodecNames.isNotEmpty()) {
            codecInfo += "\n" + activity.getString(
                R.string.change_codec_supported_by_headphone,
                p.headPhoneSupportedCodecNames
            )
        }

        tvDialogDeviceMoreCurrentCodec.text = codecInfo

        if (p.availableCodec.isNotEmpty()) {
            tvDialogDeviceMoreAllCodec.text = activity.getString(
                R.string.device_more_window_all_codec,
                p.availableCodec.replace(',', '\n').replace('{', '\n').replace('}', ' ')
            )
        }

        // The UUIDs and the full codec list fill their views only when present; otherwise those
        // views keep the text from the layout.
        if (p.uuids.isNotEmpty()) {
            tvDialogDeviceMoreUUIDs.text = activity.getString(
                R.string.device_more_window_uuid,
                p.uuids
            )
        }

        // Showing the BLE GATT section and starting a loader use the same isRssiAcceptable test,
        // so the section and the loader go together.
        if (isRssiAcceptable(p)) {
            tvDialogDeviceMoreBleGattCharacteristics.visibility = View.VISIBLE
            tvDialogDeviceMoreBleGattCharacteristicsContent.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
        } else {
            tvDialogDeviceMoreBleGattCharacteristics.visibility = View.GONE
            tvDialogDeviceMoreBleGattCharacteristicsContent.visibility = View.GONE
            progressBar.visibility = View.GONE
        }

        // The loader gets the shown dialog and the three section views, so it can only be created
        // after show.
        val dialog = builder.show()

        if (isRssiAcceptable(p)) {
            val loader = DeviceInfoLoader(
                activity,
                p,
                dialog,
                tvDialogDeviceMoreBleGattCharacteristics,
                tvDialogDeviceMoreBleGattCharacteristicsContent,
                progressBar
            )
            deviceInfoLoader = loader
            loader.connectAndLoad()
        }
    }

    /**
     * Both ways out of the details dialog run this. Without a loader (weak signal, or a device
     * that is not LE or dual), the ?. call skips closeGatt.
     */
    private fun onMoreDetailsOk(
        deviceInfoLoader: DeviceInfoLoader?,
        dialog: DialogInterface?,
        which: Int
    ) {
        deviceInfoLoader?.closeGatt()
    }

    private fun changeCodec(p: BtProperty, dialog: DialogInterface?, which: Int) {
        showCodecChangeDialog(p)
    }

    /**
     * Handles the bonding button. A bonded device opens the unpair confirmation, and a device
     * already bonding gets a toast. Otherwise pairing is requested, and the toast tells only
     * whether createBond accepted the request.
     */
    private fun onBondClick(p: BtProperty, v: View) {
        // Without the underlying BluetoothDevice there is nothing to bond; bindItem also disables
        // the button in that case.
        if (p.origDevice == null) return

        if (p.bondState == BluetoothDevice.BOND_BONDED) {
            showUnpairDialog(p)
            return
        }

        if (p.bondState == BluetoothDevice.BOND_BONDING) {
            Toast.makeText(
                activity,
                activity.getString(R.string.error_bonding_in_progress),
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val bonded = createBond(p)
        if (!bonded) {
            Toast.makeText(
                activity,
                activity.getString(R.string.error_unable_to_bond),
                Toast.LENGTH_LONG
            ).show()
            return
        }

        Toast.makeText(
            activity,
            activity.getString(R.string.pairing_started),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Shows a fixed comparison chart of six codecs. Only the description line depends on p, where
     * it names the device's current codec.
     */
    private fun showCodecCompare(p: BtProperty, v: View) {
        val builder = createDialogBuilder(activity, prefs.colorTheme)
        builder.setTitle(activity.resources.getString(R.string.dialog_codec_compare_title))

        val li = activity.layoutInflater
        val fl = li.inflate(R.layout.layout_codec_compare, null)
        builder.setView(fl)

        builder.setNeutralButton(activity.getString(android.R.string.ok)) { dialog, which ->
            onCodecCompareOk(dialog, which)
        }

        val chart = fl.findViewById<HorizontalBarChart>(R.id.chartBarCodec)

        val description = Description()
        description.text = activity.resources.getString(
            R.string.dialog_codec_compare_desc,
            p.codecName
        )
        description.textColor = ContextCompat.getColor(activity, R.color.color_text_view)
        chart.description = description

        chart.legend.isEnabled = false
        chart.setPinchZoom(false)
        chart.setDrawValueAboveBar(false)

        // x positions 0 to 5 map to the six labels through ArrayAxisFormatter.
        val xAxis = chart.xAxis
        xAxis.setDrawGridLines(false)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.isEnabled = true
        xAxis.labelCount = 5
        xAxis.textColor = ContextCompat.getColor(activity, R.color.color_text_view)

        val xLabels = arrayOf("AAC", "SBC", "aptX", "SSC", "aptX HD", "LDAC")
        xAxis.valueFormatter = ArrayAxisFormatter(xLabels)

        // Both y axes span 0 to 1000, so the largest bar, 990, fits. The left axis is hidden, and
        // the right axis draws grid lines with kbps labels.
        val axisLeft: YAxis = chart.getAxisLeft()
        axisLeft.axisMaximum = 1000f
        axisLeft.axisMinimum = 0f
        axisLeft.isEnabled = false
        axisLeft.textColor = ContextCompat.getColor(activity, R.color.color_text_view)

        val axisRight: YAxis = chart.getAxisRight()
        axisRight.setDrawAxisLine(true)
        axisRight.setDrawGridLines(true)
        axisRight.axisMaximum = 1000f
        axisRight.axisMinimum = 0f
        axisRight.isEnabled = true
        axisRight.textColor = ContextCompat.getColor(activity, R.color.color_text_view)

        axisRight.valueFormatter = KbpsAxisFormatter()

        // Each bar's x value indexes xLabels: x 0 is AAC at 250, x 3 is SSC at 512, and x 5 is
        // LDAC at 990.
        val yVals = ArrayList<BarEntry>()
        yVals.add(BarEntry(0f, 250f))
        yVals.add(BarEntry(1f, 328f))
        yVals.add(BarEntry(2f, 352f))
        yVals.add(BarEntry(3f, 512f))
        yVals.add(BarEntry(4f, 576f))
        yVals.add(BarEntry(5f, 990f))

        val dataSet = BarDataSet(yVals, "")
        dataSet.valueTextSize = 12f
        dataSet.valueTextColor = ContextCompat.getColor(activity, R.color.color_white)
        // Colors are taken from the short palette in order, one per bar.
        dataSet.colors = getPaletteShort().toList()

        // animateY runs the bars up over 1000 ms. invalidate after the data is set triggers the
        // first draw.
        chart.animateY(1000)

        val data = BarData(dataSet)
        chart.data = data
        chart.invalidate()

        builder.show()
    }

    private fun onCodecCompareOk(dialog: DialogInterface?, which: Int) {
        // nothing to do
    }

    private fun openDeviceDetails(p: BtProperty, v: View) {
        activity.startDeviceConnection(p)
    }

    /**
     * Binds the audio/A2DP summary text and shows either the companion device
     * association button or the audio control button.
     */
    private fun bindAudioInfo(p: BtProperty, tvAudioInfo: TextView, btnControl: Button?, btnCdm: Button?) {
        var text: String
        // The association button takes priority. It is offered only when the helper reports API 36
        // or newer, the origDevice address is known, that address is not yet associated, and the
        // device is a connected A2DP device.
        val companionDeviceHelper = CompanionDeviceHelper(activity)
        val mac = p.origDevice?.address.orEmpty()

        val isCdmAssociationAvailable =
            companionDeviceHelper.isApi36OrNewer() &&
                mac.isNotEmpty() &&
                !companionDeviceHelper.isAssociated(mac) &&
                p.isA2dpDevice &&
                p.connected

        // The text is the audio_info label, then "active"; or "inactive" when the active-device
        // query succeeded but this device is not active; or nothing when the query failed. Then
        // comes "playing" or "paused". Example: a non-active, paused device with a successful
        // query reads audio info, inactive, paused.
        if (p.isA2dpDevice && p.bluetoothA2dp != null) {
            tvAudioInfo.visibility = View.VISIBLE
            text = activity.getString(R.string.audio_info)
            if (p.isA2dpActive) {
                text += " " + activity.getString(R.string.active_text)
            } else if (p.a2dpActiveDeviceInfo.isSuccess) {
                text += " " + activity.getString(R.string.inactive_text)
            }

            text += if (p.isA2dpPlaying) {
                " " + activity.getString(R.string.playing_text)
            } else {
                " " + activity.getString(R.string.paused_text)
            }

            tvAudioInfo.text = text
        } else {
            tvAudioInfo.visibility = View.GONE
        }

        if (isCdmAssociationAvailable) {
            btnCdm?.visibility = View.VISIBLE
            btnControl?.visibility = View.GONE
        } else {
            btnCdm?.visibility = View.GONE

            // When association is not offered, the control button needs Android 9 or later, an
            // A2DP device with bluetoothA2dp, and a successful active-device query. A connection
            // is not required, because the control dialog itself disables the actions that need
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                p.isA2dpDevice &&
                p.bluetoothA2dp != null &&
                p.a2dpActiveDeviceInfo.isSuccess
            ) {
                btnControl?.let {
                    it.visibility = View.VISIBLE
                }
            } else {
                btnControl?.visibility = View.GONE
            }
        }
    }

    /**
     * Only positive levels are shown. A level of 0 or below hides the line and clears any text
     * left over from a recycled row.
     */
    private fun bindBatteryLevel(p: BtProperty, tvBatteryLevel: TextView) {
        if (p.batteryLevel > 0) {
            tvBatteryLevel.text = activity.getString(R.string.device_battery_level, p.batteryLevel)
            tvBatteryLevel.visibility = View.VISIBLE
        } else {
            tvBatteryLevel.text = ""
            tvBatteryLevel.visibility = View.GONE
        }
    }

    /**
     * Everything depends on the sample rate. When it is present, bit depth and max bit rate are
     * shown if they are set, and the compare button appears. When it is absent, all the codec
     * views and the button are cleared and hidden. Clearing the text as well as hiding it keeps a
     * recycled row from showing another device's values.
     */
    private fun bindCodecInfo(
        p: BtProperty,
        tvSamplingRate: TextView,
        tvBitDepth: TextView,
        tvChannel: TextView,
        tvMaxBitRate: TextView,
        btnCodecCompare: Button
    ) {
        if (p.codecSampleRate.isNotEmpty()) {
            tvSamplingRate.text = activity.getString(
                R.string.device_codec_sampling_rate,
                p.codecSampleRate
            )
            tvSamplingRate.visibility = View.VISIBLE

            if (p.codecBits.isNotEmpty()) {
                tvBitDepth.text = activity.getString(
                    R.string.device_codec_sampling_bit_depth,
                    p.codecBits
                )
                tvBitDepth.visibility = View.VISIBLE
            } else {
                tvBitDepth.text = ""
                tvBitDepth.visibility = View.GONE
            }

            // Only a positive codecMaxTransferRate is shown; 0 or below hides the line.
            if (p.codecMaxTransferRate > 0) {
                tvMaxBitRate.text = activity.getString(
                    R.string.device_codec_sampling_max_bit_rate,
                    p.codecMaxTransferRate
                )
                tvMaxBitRate.visibility = View.VISIBLE
            } else {
                tvMaxBitRate.text = ""
                tvMaxBitRate.visibility = View.GONE
            }

            btnCodecCompare.visibility = View.VISIBLE
        } else {
            tvSamplingRate.text = ""
            tvBitDepth.text = ""
            tvChannel.text = ""
            tvMaxBitRate.text = ""
            tvSamplingRate.visibility = View.GONE
            tvBitDepth.visibility = View.GONE
            tvChannel.visibility = View.GONE
            tvMaxBitRate.visibility = View.GONE
            btnCodecCompare.visibility = View.GONE
        }
    }

    /**
     * Sets the type label and the icon. A user-defined image path takes precedence over
     * deviceType; otherwise the when maps each DeviceTypes value to a string and a drawable. Every
     * branch sets the icon, which matters because iconView is reused across rows.
     */
    private fun bindDeviceType(p: BtProperty, tvDeviceType: TextView, iconView: ImageView) {
        // 0 stands for "no drawable resource picked"; Android resource ids are never 0, so it
        // works as a "none" marker.
        var deviceTypeResId = 0
        var deviceName = activity.getString(R.string.connected_device_type) + " "

        if (p.userDefinedDeviceTypeImagePath.isNotEmpty()) {
            deviceName += p.userDefinedDeviceTypeName
            val drawable = DisplayUtils.loadIconDrawable(activity, p.userDefinedDeviceTypeImagePath)
            iconView.setImageDrawable(drawable)
        } else {
            when (p.deviceType) {
                DeviceTypes.AUDIO_VIDEO_GENERIC -> {
                    deviceName += activity.getString(R.string.connected_device_type_audio_video_generic)
                    deviceTypeResId = R.drawable.bt_headphone
                }

                DeviceTypes.AUDIO_VIDEO_CAMERA -> {
                    deviceName += activity.getString(R.string.connected_device_type_audio_video_camera)
                    deviceTypeResId = R.drawable.bt_camera
                }

                DeviceTypes.AUDIO_VIDEO_CAR_SPEAKER -> {
                    deviceName += activity.getString(R.string.connected_device_type_audio_video_car_speaker)
                    deviceTypeResId = R.drawable.bt_in_car_speaker
                }

                DeviceTypes.AUDIO_VIDEO_HEADPHONE -> {
                    deviceName += activity.getString(R.string.connected_device_type_audio_video_headphone)
                    deviceTypeResId = R.drawable.bt_headphone
                }

                DeviceTypes.AUDIO_VIDEO_LOUDSPEAKER -> {
                    deviceName += activity.getString(R.string.connected_device_type_audio_video_loud_speaker)
                    deviceTypeResId = R.drawable.bt_loud_speaker
                }

                DeviceTypes.AUDIO_VIDEO_HEADSET -> {
                    deviceName += activity.getString(R.string.connected_device_type_audio_video_headset)
                    deviceTypeResId = R.drawable.bt_headset
                }

                DeviceTypes.AUDIO_VIDEO_SMART_TV -> {
                    deviceName += activity.getString(R.string.connected_device_type_audio_video_smart_tv)
                    deviceTypeResId = R.drawable.smarttv
                }

                DeviceTypes.AUDIO_VIDEO_EARPHONE -> {
                    deviceName += activity.getString(R.string.connected_device_type_audio_video_earphone)
                    deviceTypeResId = R.drawable.bt_earphone
                }

                DeviceTypes.AUDIO_VIDEO_EARBUDS -> {
                    deviceName += activity.getString(R.string.connected_device_type_audio_video_earbuds)
                    deviceTypeResId = R.drawable.bt_earbuds
                }

                DeviceTypes.LAPTOP -> {
                    deviceName += activity.getString(R.string.connected_device_type_laptop)
                    deviceTypeResId = R.drawable.laptop
                }

                DeviceTypes.MACBOOK -> {
                    deviceName += activity.getString(R.string.connected_device_type_macbook)
                    deviceTypeResId = R.drawable.applemacbook
                }

                DeviceTypes.SMART_BOX -> {
                    deviceName += activity.getString(R.string.connected_device_type_smart_box)
                    deviceTypeResId = R.drawable.bt_smart_box
                }

                DeviceTypes.GPS -> {
                    deviceName += activity.getString(R.string.connected_device_type_computer_gps)
                    deviceTypeResId = R.drawable.bt_gps
                }

                DeviceTypes.HEALTH_GENERIC -> {
                    deviceName += activity.getString(R.string.connected_device_type_health_generic)
                    deviceTypeResId = R.drawable.bt_health_generic
                }

                DeviceTypes.HEALTH_WEIGHING_SCALE -> {
                    deviceName += activity.getString(R.string.connected_device_type_health_weighing_scale)
                    deviceTypeResId = R.drawable.bt_weighing_scale
                }

                DeviceTypes.HEALTH_BLOOD_PRESSURE -> {
                    deviceName += activity.getString(R.string.connected_device_type_health_blood_pressure)
                    deviceTypeResId = R.drawable.bt_blood_pressure
                }

                DeviceTypes.HEALTH_GLUCOSE_METER -> {
                    deviceName += activity.getString(R.string.connected_device_type_health_glucose_meter)
                    deviceTypeResId = R.drawable.bt_glucose_meter
                }

                DeviceTypes.HEALTH_PULSE_OXIMETER -> {
                    deviceName += activity.getString(R.string.connected_device_type_health_pulse_oximeter)
                    deviceTypeResId = R.drawable.bt_pulse_oximeter
                }

                DeviceTypes.PHONE_GENERIC -> {
                    deviceName += activity.getString(R.string.connected_device_type_phone_generic)
                    deviceTypeResId = R.drawable.mobile
                }

                DeviceTypes.IPHONE -> {
                    deviceName += activity.getString(R.string.connected_device_type_iphone)
                    deviceTypeResId = R.drawable.iphone
                }

                DeviceTypes.WEARABLE_GENERIC -> {
                    deviceName += activity.getString(R.string.connected_device_type_wearable_generic)
                    deviceTypeResId = R.drawable.bt_smart_watch
                }

                DeviceTypes.WEARABLE_BAND -> {
                    deviceName += activity.getString(R.string.connected_device_type_wearable_smart_band)
                    deviceTypeResId = R.drawable.bt_smart_band
                }

                DeviceTypes.WEARABLE_WATCH -> {
                    deviceName += activity.getString(R.string.connected_device_type_wearable_smart_watch)
                    deviceTypeResId = R.drawable.bt_smart_watch
                }

                DeviceTypes.WEARABLE_GLASS -> {
                    deviceName += activity.getString(R.string.connected_device_type_wearable_smart_glass)
                    deviceTypeResId = R.drawable.bt_glass
                }

                DeviceTypes.PERIPHERAL_GENERIC -> {
                    deviceName += activity.getString(R.string.connected_device_type_peripheral_generic)
                    deviceTypeResId = R.drawable.bt_keyboard
                }

                DeviceTypes.PERIPHERAL_KEYBOARD -> {
                    deviceName += activity.getString(R.string.connected_device_type_peripheral_keyboard)
                    deviceTypeResId = R.drawable.bt_keyboard
                }

                DeviceTypes.PERIPHERAL_MOUSE -> {
                    deviceName += activity.getString(R.string.connected_device_type_peripheral_mouse)
                    deviceTypeResId = R.drawable.bt_mouse
                }

                DeviceTypes.IMAGING_PRINTER, DeviceTypes.IMAGING_GENERIC -> {
                    deviceName += activity.getString(R.string.connected_device_type_peripheral_printer)
                    deviceTypeResId = R.drawable.bt_printer
                }

                DeviceTypes.IMAGING_SCANNER -> {
                    deviceName += activity.getString(R.string.connected_device_type_peripheral_scanner)
                    deviceTypeResId = R.drawable.bt_scanner
                }

                DeviceTypes.PERIPHERAL_SELFIE_STICK -> {
                    deviceName += activity.getString(R.string.connected_device_type_peripheral_selfie_stick)
                    deviceTypeResId = R.drawable.bt_selfie_stick
                }

                DeviceTypes.E_SCOOTER -> {
                    deviceName += activity.getString(R.string.connected_device_type_e_scooter)
                    deviceTypeResId = R.drawable.e_scooter
                }

                DeviceTypes.E_BIKE -> {
                    deviceName += activity.getString(R.string.connected_device_type_e_scooter)
                    deviceTypeResId = R.drawable.e_bike
                }

                DeviceTypes.AIR_CONDITIONER -> {
                    deviceName += activity.getString(R.string.connected_device_type_air_conditioner)
                    deviceTypeResId = R.drawable.airconditioner
                }

                DeviceTypes.SOLAR_INVERTER -> {
                    deviceName += activity.getString(R.string.connected_device_type_solar_inverter)
                    deviceTypeResId = R.drawable.solarinverter
                }

                DeviceTypes.SMOKE_DETECTOR -> {
                    deviceName += activity.getString(R.string.connected_device_type_smoke_detector)
                    deviceTypeResId = R.drawable.smokedetector
                }

                DeviceTypes.AUDIO_VIDEO_HEARING_AID -> {
                    deviceName += activity.getString(R.string.connected_device_type_hearing_aid)
                    deviceTypeResId = R.drawable.hearingaid
                }

                DeviceTypes.E_CAR_CHARGER -> {
                    deviceName += activity.getString(R.string.connected_device_type_e_car_charger)
                    deviceTypeResId = R.drawable.ecarcharger
                }

                DeviceTypes.PELLET_STOVE -> {
                    deviceName += activity.getString(R.string.connected_device_type_pellet_stove)
                    deviceTypeResId = R.drawable.smart_pellet
                }

                DeviceTypes.HOUSEHOLD_APPLIANCE -> {
                    deviceName += activity.getString(R.string.connected_device_type_household_appliance)
                    deviceTypeResId = R.drawable.bt_household_appliance
                }

                else -> {
                    // Unknown types use the icon from the useAsUnknownPath preference when it is
                    // set, and the built-in unknown drawable otherwise.
                    deviceName += activity.getString(R.string.unknown_text)
                    val path = prefs.useAsUnknownPath
                    if (!path.isNullOrEmpty()) {
                        val drawable = DisplayUtils.loadIconDrawable(activity, path)
                        iconView.setImageDrawable(drawable)
                    } else {
                        deviceTypeResId = R.drawable.bt_unknown
                    }
                }
            }
            // Skipped when a drawable was already set from a file path, so setImageResource does
            // not replace it.
            if (deviceTypeResId != 0) {
                iconView.setImageResource(deviceTypeResId)
            }
        }

        // A known codec name is appended in parentheses. Example: a headphone using LDAC shows the
        // type label, the headphone label and " (LDAC)".
        if (p.codecName.isNotEmpty()) {
            deviceName += String.format(" (%s)", p.codecName)
        }

        tvDeviceType.text = deviceName
    }

    /**
     * The percent is progress over max, truncated. Example: max 15 and progress 7 give 46.67,
     * shown as 46.
     */
    private fun formatVolumeLabel(textViewVolume: TextView, max: Int, progress: Int) {
        val percent = (progress.toFloat() / max * 100).toInt()
        textViewVolume.text = activity.getString(R.string.change_volume, progress, percent)
    }

    /**
     * Every entry with the same MAC is updated, not just the first one. Setting
     * deviceLoadedFromPreferences marks the row as customized. notifyDataSetChanged rebinds all
     * rows because the changed position is not known here.
     */
    private fun updateDeviceInList(newProp: BtProperty) {
        for (p in devices) {
            if (p.mac == newProp.mac) {
                p.deviceType = newProp.deviceType
                p.name = newProp.name
                p.deviceLoadedFromPreferences = true
                p.userDefinedDeviceTypeName = newProp.userDefinedDeviceTypeName
                p.userDefinedDeviceTypeImagePath = newProp.userDefinedDeviceTypeImagePath
                p.userDefinedDeviceTypeUuid = newProp.userDefinedDeviceTypeUuid
                p.playBeepWhenFound = newProp.playBeepWhenFound
                p.hideFromFutureSearch = newProp.hideFromFutureSearch
                p.showDeviceInFirstPosition = newProp.showDeviceInFirstPosition
            }
        }

        notifyDataSetChanged()
    }

    /**
     * True only for powerProtocolType DEVICE_TYPE_LE or DEVICE_TYPE_DUAL, the values
     * protocolTypeText labels as LE-only and dual. The bound is inclusive: -93 dBm passes, -94 dBm
     * does not.
     */
    private fun isRssiAcceptable(p: BtProperty): Boolean {
        // Minimum RSSI (dBm) for loading the BLE GATT characteristics.
        val rssiThreshold = -93

        return (p.powerProtocolType == BluetoothDevice.DEVICE_TYPE_DUAL ||
            p.powerProtocolType == BluetoothDevice.DEVICE_TYPE_LE) &&
            p.rssi >= rssiThreshold
    }

    /**
     * Bound after show because openUserDefinedTypes needs the live dialog in order to dismiss it.
     */
    private fun bindDialogButton(btnAddUserType: Button, dialog: AlertDialog) {
        btnAddUserType.setOnClickListener { v -> openUserDefinedTypes(dialog, v) }
    }

    /**
     * Turns the row into the "no matching device" placeholder. The content views and buttons are
     * hidden, and both hint texts reset the filters when tapped. bindItem undoes this for normal
     * rows, because ViewHolders are reused.
     */
    private fun bindFilteredItem(viewHolder: ViewHolder) {
        viewHolder.nameText.visibility = View.GONE
        viewHolder.typeText.visibility = View.GONE
        viewHolder.cdmButton.visibility = View.GONE
        viewHolder.rssiText.visibility = View.GONE
        viewHolder.macText.visibility = View.GONE
        viewHolder.manufacturerText.visibility = View.GONE
        viewHolder.servicesText.visibility = View.GONE
        viewHolder.supportedCodecsText.visibility = View.GONE
        viewHolder.firstSeenText.visibility = View.GONE
        viewHolder.iconView.visibility = View.GONE
        viewHolder.customizationButton.visibility = View.GONE

        viewHolder.detailsButton.visibility = View.GONE

        viewHolder.bondingButton.visibility = View.GONE
        viewHolder.protocolText.visibility = View.GONE
        viewHolder.batteryText.visibility = View.GONE
        viewHolder.samplingRateText.visibility = View.GONE
        viewHolder.bitDepthText.visibility = View.GONE
        viewHolder.channelText.visibility = View.GONE
        viewHolder.maxBitRateText.visibility = View.GONE
        viewHolder.findButton.visibility = View.GONE
        viewHolder.codecCompareButton.visibility = View.GONE
        viewHolder.audioInfoText.visibility = View.GONE
        viewHolder.controlButton.visibility = View.GONE
        viewHolder.playBeepText.visibility = View.GONE
        viewHolder.originalText.visibility = View.GONE
        viewHolder.copyPasteButton.visibility = View.GONE

        viewHolder.tapToRemoveText.visibility = View.VISIBLE
        viewHolder.noMatchText.visibility = View.VISIBLE
        viewHolder.tapToRemoveText.setOnClickListener { v -> resetFiltersFromTapToRemoveText(v) }
        viewHolder.noMatchText.setOnClickListener { v -> resetFiltersFromNoMatchText(v) }
    }

    /**
     * Going to the user type editor closes the customization dialog without saving. New types
     * appear the next time the dialog opens, because populateUserDefinedTypes loads them again.
     */
    private fun openUserDefinedTypes(dialog: AlertDialog, v: View) {
        val intent = Intent(activity, UserDefinedDeviceTypeActivity::class.java)
        activity.startActivity(intent)
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /**
     * Both hint texts end up in the activity's resetFilters.
     */
    private fun resetFiltersFromTapToRemoveText(v: View) {
        activity.resetFilters()
    }

    /**
     * When isEdit == false, returns the device type selected in the dialog.
     * When isEdit == true, preselects the RadioButton matching the device and
     * returns AUTO_DETECTED.
     */
    private fun selectDeviceType(
        p: BtProperty,
        fl: ViewGroup,
        isEdit: Boolean,
        rgTypes: RadioGroup
    ): DeviceTypes {

        // Every built-in option is looked up on each call. These ids must exist in the inflated
        // customization layout, or the isChecked reads below fail on null.
        val autoDetected = fl.findViewById<RadioButton>(R.id.radioTypeUseDetected)
        val rbLaptop = fl.findViewById<RadioButton>(R.id.radioTypeLaptopGeneric)
        val macbook = fl.findViewById<RadioButton>(R.id.radioTypeMacBook)
        val smartBox = fl.findViewById<RadioButton>(R.id.radioTypeSmartBox)
        val rbGPS = fl.findViewById<RadioButton>(R.id.radioTypeGps)
        val genericPhone = fl.findViewById<RadioButton>(R.id.radioTypePhoneGeneric)
        val iPhone = fl.findViewById<RadioButton>(R.id.radioTypePhoneIPhone)
        val healthBloodPressure = fl.findViewById<RadioButton>(R.id.radioTypeHealthBloodPressure)
        val healthGlucoseMeter = fl.findViewById<RadioButton>(R.id.radioTypeHealthGlucoseMeter)
        val healthWeighingScale = fl.findViewById<RadioButton>(R.id.radioTypeHealthWeighingScale)
        val healthPulseOximeter = fl.findViewById<RadioButton>(R.id.radioTypeHealthPulseOximeter)
        val wearableSmartWatch = fl.findViewById<RadioButton>(R.id.radioTypeWearableWatch)
        val wearableSmartBand = fl.findViewById<RadioButton>(R.id.radioTypeSmartWearableBand)
        val wearableSmartGlasses = fl.findViewById<RadioButton>(R.id.radioTypeSmartWearableGlass)
        val audioVideoHeadPhone = fl.findViewById<RadioButton>(R.id.radioTypeAudioVideoHeadphone)
        val audioVideoHeadSet = fl.findViewById<RadioButton>(R.id.radioTypeAudioVideoHeadset)
        val audioVideoLoudSpeaker = fl.findViewById<RadioButton>(R.id.radioTypeAudioVideoLoudSpeaker)
        val audioVideoCarSpeaker = fl.findViewById<RadioButton>(R.id.radioTypeSmartAudioVideoCarSpeaker)
        val audioVideoCamera = fl.findViewById<RadioButton>(R.id.radioTypeAudioVideoCamera)
        val audioVideoSmartTv = fl.findViewById<RadioButton>(R.id.radioTypeAudioVideoSmartTv)
        val audioVideoEarPhone = fl.findViewById<RadioButton>(R.id.radioTypeAudioVideoEarPhone)
        val audioVideoEarBuds = fl.findViewById<RadioButton>(R.id.radioTypeAudioVideoEarBuds)
        val peripheralKeyboard = fl.findViewById<RadioButton>(R.id.radioTypePeripheralKeyboard)
        val peripheralMouse = fl.findViewById<RadioButton>(R.id.radioTypePeripheralMouse)
        val peripheralPrinter = fl.findViewById<RadioButton>(R.id.radioTypePeripheralPrinter)
        val peripheralScanner = fl.findViewById<RadioButton>(R.id.radioTypePeripheralScanner)
        val peripheralSelfieStick = fl.findViewById<RadioButton>(R.id.radioTypePeripheralSelfieStick)
        val eScooter = fl.findViewById<RadioButton>(R.id.radioTypeEScooter)
        val eBike = fl.findViewById<RadioButton>(R.id.radioTypeEBike)
        val airConditioner = fl.findViewById<RadioButton>(R.id.radioTypeAirConditioner)
        val hearingAid = fl.findViewById<RadioButton>(R.id.radioTypeAudioVideoHearingAid)
        val eCarCharger = fl.findViewById<RadioButton>(R.id.radioTypeECarCharger)
        val smokeDetector = fl.findViewById<RadioButton>(R.id.radioTypeSmokeDetector)
        val solarInverter = fl.findViewById<RadioButton>(R.id.radioTypeSolarInverter)
        val pelletStove = fl.findViewById<RadioButton>(R.id.radioTypePelletStove)
        val householdAppliance = fl.findViewById<RadioButton>(R.id.radioTypeHouseholdAppliance)

        // The checks run in a fixed order and return at the first checked button. A checked
        // user-defined or auto option falls through to AUTO_DETECTED.
        if (!isEdit) {
            // Read the selected type
            if (rbLaptop.isChecked) return DeviceTypes.LAPTOP
            if (macbook.isChecked) return DeviceTypes.MACBOOK
            if (smartBox.isChecked) return DeviceTypes.SMART_BOX
            if (rbGPS.isChecked) return DeviceTypes.GPS
            if (genericPhone.isChecked) return DeviceTypes.PHONE_GENERIC
            if (iPhone.isChecked) return DeviceTypes.IPHONE
            if (healthGlucoseMeter.isChecked) return DeviceTypes.HEALTH_GLUCOSE_METER
            if (healthBloodPressure.isChecked) return DeviceTypes.HEALTH_BLOOD_PRESSURE
            if (healthWeighingScale.isChecked) return DeviceTypes.HEALTH_WEIGHING_SCALE
            if (healthPulseOximeter.isChecked) return DeviceTypes.HEALTH_PULSE_OXIMETER
            if (wearableSmartWatch.isChecked) return DeviceTypes.WEARABLE_WATCH
            if (wearableSmartBand.isChecked) return DeviceTypes.WEARABLE_BAND
            if (wearableSmartGlasses.isChecked) return DeviceTypes.WEARABLE_GLASS
            if (audioVideoHeadPhone.isChecked) return DeviceTypes.AUDIO_VIDEO_HEADPHONE
            if (audioVideoHeadSet.isChecked) return DeviceTypes.AUDIO_VIDEO_HEADSET
            if (audioVideoLoudSpeaker.isChecked) return DeviceTypes.AUDIO_VIDEO_LOUDSPEAKER
            if (audioVideoCarSpeaker.isChecked) return DeviceTypes.AUDIO_VIDEO_CAR_SPEAKER
            if (audioVideoCamera.isChecked) return DeviceTypes.AUDIO_VIDEO_CAMERA
            if (audioVideoSmartTv.isChecked) return DeviceTypes.AUDIO_VIDEO_SMART_TV
            if (audioVideoEarPhone.isChecked) return DeviceTypes.AUDIO_VIDEO_EARPHONE
            if (audioVideoEarBuds.isChecked) return DeviceTypes.AUDIO_VIDEO_EARBUDS
            if (peripheralKeyboard.isChecked) return DeviceTypes.PERIPHERAL_KEYBOARD
            if (peripheralMouse.isChecked) return DeviceTypes.PERIPHERAL_MOUSE
            if (peripheralPrinter.isChecked) return DeviceTypes.IMAGING_PRINTER
            if (peripheralScanner.isChecked) return DeviceTypes.IMAGING_SCANNER
            if (peripheralSelfieStick.isChecked) return DeviceTypes.PERIPHERAL_SELFIE_STICK
            if (eScooter.isChecked) return DeviceTypes.E_SCOOTER
            if (eBike.isChecked) return DeviceTypes.E_BIKE
            if (airConditioner.isChecked) return DeviceTypes.AIR_CONDITIONER
            if (hearingAid.isChecked) return DeviceTypes.AUDIO_VIDEO_HEARING_AID
            if (eCarCharger.isChecked) return DeviceTypes.E_CAR_CHARGER
            if (smokeDetector.isChecked) return DeviceTypes.SMOKE_DETECTOR
            if (solarInverter.isChecked) return DeviceTypes.SOLAR_INVERTER
            if (pelletStove.isChecked) return DeviceTypes.PELLET_STOVE
            if (householdAppliance.isChecked) return DeviceTypes.HOUSEHOLD_APPLIANCE

            // Auto
            return DeviceTypes.AUTO_DETECTED
        } else {
            // Edit mode: prefill correct selection according to device
            if (p.deviceLoadedFromPreferences) {
                // Preselection only happens for stored customizations; otherwise the layout's
                // default selection stays. A stored user type is matched by uuid against the
                // group's tagged buttons. If no button matches, for example because the type was
                // deleted, this code checks nothing.
                if (p.userDefinedDeviceTypeUuid.isNotEmpty()) {
                    val childCount = rgTypes.childCount
                    var i = 0
                    while (i <= childCount) {
                        val rb = rgTypes.getChildAt(i)
                        if (rb is RadioButton) {
                            if (rb.tag != null &&
                                p.userDefinedDeviceTypeUuid == rb.tag.toString()
                            ) {
                                rb.isChecked = true
                            }
                        }
                        i++
                    }
                } else {
                    // Each listed built-in type checks its own button. Generic values such as
                    // AUDIO_VIDEO_GENERIC or IMAGING_GENERIC have no button and fall to the auto
                    // option.
                    when (p.deviceType) {
                        DeviceTypes.AUTO_DETECTED -> autoDetected.isChecked = true
                        DeviceTypes.LAPTOP -> rbLaptop.isChecked = true
                        DeviceTypes.MACBOOK -> macbook.isChecked = true
                        DeviceTypes.SMART_BOX -> smartBox.isChecked = true
                        DeviceTypes.GPS -> rbGPS.isChecked = true
                        DeviceTypes.PHONE_GENERIC -> genericPhone.isChecked = true
                        DeviceTypes.IPHONE -> iPhone.isChecked = true
                        DeviceTypes.HEALTH_GLUCOSE_METER -> healthGlucoseMeter.isChecked = true
                        DeviceTypes.HEALTH_BLOOD_PRESSURE -> healthBloodPressure.isChecked = true
                        DeviceTypes.HEALTH_WEIGHING_SCALE -> healthWeighingScale.isChecked = true
                        DeviceTypes.HEALTH_PULSE_OXIMETER -> healthPulseOximeter.isChecked = true
                        DeviceTypes.WEARABLE_WATCH -> wearableSmartWatch.isChecked = true
                        DeviceTypes.WEARABLE_BAND -> wearableSmartBand.isChecked = true
                        DeviceTypes.WEARABLE_GLASS -> wearableSmartGlasses.isChecked = true
                        DeviceTypes.AUDIO_VIDEO_HEADPHONE -> audioVideoHeadPhone.isChecked = true
                        DeviceTypes.AUDIO_VIDEO_HEADSET -> audioVideoHeadSet.isChecked = true
                        DeviceTypes.AUDIO_VIDEO_LOUDSPEAKER -> audioVideoLoudSpeaker.isChecked = true
                        DeviceTypes.AUDIO_VIDEO_CAR_SPEAKER -> audioVideoCarSpeaker.isChecked = true
                        DeviceTypes.AUDIO_VIDEO_CAMERA -> audioVideoCamera.isChecked = true
                        DeviceTypes.AUDIO_VIDEO_SMART_TV -> audioVideoSmartTv.isChecked = true
                        DeviceTypes.AUDIO_VIDEO_EARPHONE -> audioVideoEarPhone.isChecked = true
                        DeviceTypes.AUDIO_VIDEO_EARBUDS -> audioVideoEarBuds.isChecked = true
                        DeviceTypes.PERIPHERAL_KEYBOARD -> peripheralKeyboard.isChecked = true
                        DeviceTypes.PERIPHERAL_MOUSE -> peripheralMouse.isChecked = true
                        DeviceTypes.IMAGING_PRINTER -> peripheralPrinter.isChecked = true
                        DeviceTypes.IMAGING_SCANNER -> peripheralScanner.isChecked = true
                        DeviceTypes.PERIPHERAL_SELFIE_STICK -> peripheralSelfieStick.isChecked = true
                        DeviceTypes.E_SCOOTER -> eScooter.isChecked = true
                        DeviceTypes.E_BIKE -> eBike.isChecked = true
                        DeviceTypes.AIR_CONDITIONER -> airConditioner.isChecked = true
                        DeviceTypes.AUDIO_VIDEO_HEARING_AID -> hearingAid.isChecked = true
                        DeviceTypes.E_CAR_CHARGER -> eCarCharger.isChecked = true
                        DeviceTypes.SMOKE_DETECTOR -> smokeDetector.isChecked = true
                        DeviceTypes.SOLAR_INVERTER -> solarInverter.isChecked = true
                        DeviceTypes.PELLET_STOVE -> pelletStove.isChecked = true
                        DeviceTypes.HOUSEHOLD_APPLIANCE -> householdAppliance.isChecked = true
                        else -> autoDetected.isChecked = true
                    }
                }
            }
        }

        // Edit mode always ends here with AUTO_DETECTED; showCustomizationDialog ignores the
        // result in that mode.
        return DeviceTypes.AUTO_DETECTED
    }

    private fun resetFiltersFromNoMatchText(v: View) {
        activity.resetFilters()
    }

    // ------------------------------------------------------------
    //  Bonding and unbonding
    // ------------------------------------------------------------
    private fun createBond(p: BtProperty): Boolean {
        // The result is false when there is no device or when createBond returns false. An
        // exception from the platform call is printed and also reported as false.
        var bonded = false
        if (p.origDevice != null) {
            try {
                bonded = p.origDevice?.createBond() ?: false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return bonded
    }

    private fun removeBond(p: BtProperty): Boolean {
        // On SDK 36 and newer the companion helper is tried first. If it reports failure, or on
        // older versions, the hidden removeBond method is called through reflection.
        if (Build.VERSION.SDK_INT >= 36 &&
            activity.companionDeviceHelper.removeBond(p.mac)
        ) {
            return true
        }
        return try {
            // Hidden API, called through reflection
            val bluetoothDeviceClass = Class.forName("android.bluetooth.BluetoothDevice")
            val method = bluetoothDeviceClass.getMethod("removeBond")
            // Method.invoke on an instance method with a null origDevice throws, so a missing
            // device ends in the catch and returns false, as any other reflection failure does.
            method.invoke(p.origDevice) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // ------------------------------------------------------------
    //  Codec change dialog
    // ------------------------------------------------------------
    private fun showCodecChangeDialog(p: BtProperty) {
        // Offers codec, sample rate and bit depth choices for the A2DP link. OK passes the checked
        // buttons to applyCodecChange and Cancel does nothing. Because the dialog is not
        // cancelable, back or an outside tap does not close it.
        val builder = createDialogBuilder(activity, prefs.colorTheme)
        var title = String.format(
            "%s (%s)",
            activity.resources.getString(R.string.change_codec_dialog_title),
            p.mac
        )
        if (p.name.isNotEmpty()) {
            title = String.format(
                "%s (%s, %s)",
                activity.resources.getString(R.string.change_codec_dialog_title),
                p.mac,
                p.name
            )
        }
        builder.setTitle(title)

        val li = activity.layoutInflater
        val fl = li.inflate(R.layout.layout_codec_change, null)

        val rbStay = fl.findViewById<RadioButton>(R.id.radioButtonCodecDefault)
        val rbSBC = fl.findViewById<RadioButton>(R.id.radioButtonCodecSBC)
        val rbAAC = fl.findViewById<RadioButton>(R.id.radioButtonCodecAAC)
        val rbAPTX = fl.findViewById<RadioButton>(R.id.radioButtonCodecAPTX)
        val rbAPTXHD = fl.findViewById<RadioButton>(R.id.radioButtonCodecAPTXHD)
        val rbLDAC = fl.findViewById<RadioButton>(R.id.radioButtonCodecLDAC)
        val rb44100 = fl.findViewById<RadioButton>(R.id.radioButtonSampleRate44100)
        val rb48000 = fl.findViewById<RadioButton>(R.id.radioButtonSampleRate48000)
        val rb88200 = fl.findViewById<RadioButton>(R.id.radioButtonSampleRate88200)
        val rb96000 = fl.findViewById<RadioButton>(R.id.radioButtonSampleRate96000)
        val rb16bit = fl.findViewById<RadioButton>(R.id.radioButtonBitsSample16)
        val rb24bit = fl.findViewById<RadioButton>(R.id.radioButtonBitsSample24)
        val rb32bit = fl.findViewById<RadioButton>(R.id.radioButtonBitsSample32)
        val tvSupportedCodecsByPhone = fl.findViewById<TextView>(R.id.tvSupportedCodecsByPhone)
        val tvSupportedCodecsByHead = fl.findViewById<TextView>(R.id.tvSupportedCodecsByHeadphone)

        tvSupportedCodecsByPhone.text =
            activity.getString(R.string.change_codec_supported_by_mobile, p.mobilePhoneSupportedCodecNames)
        tvSupportedCodecsByHead.text =
            activity.getString(R.string.change_codec_supported_by_headphone, p.headPhoneSupportedCodecNames)

        // Checking the keep-current option disables the sample rate and bit depth choices, and
        // unchecking it enables them again. The codec choices are not touched here.
        rbStay.setOnCheckedChangeListener { buttonView, isChecked ->
            setCodecOptionsEnabled(rb44100, rb48000, rb88200, rb96000, rb16bit, rb24bit, rb32bit, buttonView, isChecked)
        }
        // The keep option's label shows the current codec, sample rate and bits, so the user sees
        // what keeping the setting means.
        rbStay.text = String.format(
            "%s (%s, %s, %s)",
            activity.getString(R.string.dont_change_text),
            p.codecName,
            p.codecSampleRate,
            p.codecBits
        )

        // The blue colors are set after applyColorTheme, so they are the last color applied to
        // those two views.
        applyColorTheme(fl as ViewGroup, activity, prefs.colorTheme)
        tvSupportedCodecsByPhone.setTextColor(ContextCompat.getColor(activity, R.color.my_blue_color))
        tvSupportedCodecsByHead.setTextColor(ContextCompat.getColor(activity, R.color.my_blue_color))

        builder.setView(fl)
        builder.setCancelable(false)

        builder.setNegativeButton(activity.getString(android.R.string.cancel)) { dialog, which ->
            onCodecChangeCancel(dialog, which)
        }
        builder.setPositiveButton(activity.getString(android.R.string.ok)) { dialog, which ->
            applyCodecChange(
                rbSBC,
                rbAAC,
                rbAPTX,
                rbAPTXHD,
                rbLDAC,
                rb44100,
                rb48000,
                rb88200,
                rb96000,
                rb16bit,
                rb24bit,
                rb32bit,
                p,
                dialog,
                which
            )
        }

        builder.show()
    }

    private fun setCodecOptionsEnabled(
        rb44100: RadioButton,
        rb48000: RadioButton,
        rb88200: RadioButton,
        rb96000: RadioButton,
        rb16bit: RadioButton,
        rb24bit: RadioButton,
        rb32bit: RadioButton,
        rbStay: CompoundButton?,
        isChecked: Boolean
    ) {
        rb44100.isEnabled = !isChecked
        rb48000.isEnabled = !isChecked
        rb88200.isEnabled = !isChecked
        rb96000.isEnabled = !isChecked
        rb16bit.isEnabled = !isChecked
        rb24bit.isEnabled = !isChecked
        rb32bit.isEnabled = !isChecked
    }

    private fun onCodecChangeCancel(dialog: DialogInterface?, which: Int) {
        // nothing to do
    }

    /**
     * Turns the checked buttons into BluetoothCodecConfig constants and display names. Each group
     * is an if/else chain, so at most one value per group is taken, the first checked in chain
     * order.
     */
    private fun applyCodecChange(
        rbSBC: RadioButton,
        rbAAC: RadioButton,
        rbAPTX: RadioButton,
        rbAPTXHD: RadioButton,
        rbLDAC: RadioButton,
        rb44100: RadioButton,
        rb48000: RadioButton,
        rb88200: RadioButton,
        rb96000: RadioButton,
        rb16bit: RadioButton,
        rb24bit: RadioButton,
        rb32bit: RadioButton,
        p: BtProperty,
        dialog: DialogInterface?,
        which: Int
    ) {
        // codec -1 means "no codec chosen". sampleRate and bitsPerSample start at 1 and their
        // names start empty; those are the values passed and shown when no button of that group is
        // checked.
        var codec = -1
        var codecName = ""
        var sampleRate = 1
        var sampleRateName = ""
        var bitsPerSample = 1
        var bitsPerSampleName = ""

        if (rbSBC.isChecked) {
            codec = BluetoothCodecConfig.SOURCE_CODEC_TYPE_SBC
            codecName = "SBC"
        } else if (rbAAC.isChecked) {
            codec = BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC
            codecName = "AAC"
        } else if (rbAPTX.isChecked) {
            codec = BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX
            codecName = "aptX"
        } else if (rbAPTXHD.isChecked) {
            codec = BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX_HD
            codecName = "aptX HD"
        } else if (rbLDAC.isChecked) {
            codec = BluetoothCodecConfig.SOURCE_CODEC_TYPE_LDAC
            codecName = "LDAC"
        }

        if (rb44100.isChecked) {
            sampleRate = BluetoothCodecConfig.SAMPLE_RATE_44100
            sampleRateName = "44100"
        } else if (rb48000.isChecked) {
            sampleRate = BluetoothCodecConfig.SAMPLE_RATE_48000
            sampleRateName = "48000"
        } else if (rb88200.isChecked) {
            sampleRate = BluetoothCodecConfig.SAMPLE_RATE_88200
            sampleRateName = "88200"
        } else if (rb96000.isChecked) {
            sampleRate = BluetoothCodecConfig.SAMPLE_RATE_96000
            sampleRateName = "96000"
        }

        if (rb16bit.isChecked) {
            bitsPerSample = BluetoothCodecConfig.BITS_PER_SAMPLE_16
            bitsPerSampleName = "16"
        } else if (rb24bit.isChecked) {
            bitsPerSample = BluetoothCodecConfig.BITS_PER_SAMPLE_24
            bitsPerSampleName = "24"
        } else if (rb32bit.isChecked) {
            bitsPerSample = BluetoothCodecConfig.BITS_PER_SAMPLE_32
            bitsPerSampleName = "32"
        }

        // setCodecConfigPreference is called only when a codec was chosen, and the toast then
        // names the three choices. Example: LDAC with 96000 and 24 shows "LDAC", "96000" and "24".
        // With no codec chosen, the cancel toast appears and nothing is changed.
        if (codec >= 0) {
            app.bluetooth.setCodecConfigPreference(
                p.bluetoothA2dp,
                p.origDevice,
                codec,
                sampleRate,
                bitsPerSample
            )

            Toast.makeText(
                activity,
                activity.getString(
                    R.string.change_codec_started,
                    codecName,
                    sampleRateName,
                    bitsPerSampleName
                ),
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(
                activity,
                activity.getString(R.string.change_codec_cancel),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // ------------------------------------------------------------
    //  Unpair dialog
    // ------------------------------------------------------------
    private fun showUnpairDialog(p: BtProperty) {
        // Asks for confirmation before unbonding. The message is the body text, then the name and
        // MAC on the next line. Because the dialog is cancelable, back or an outside tap closes it
        // without any action.
        val builder = createDialogBuilder(activity, prefs.colorTheme)
        builder.setTitle(activity.getString(R.string.unpair_confirmation_window_title))

        val message =
            String.format("%s\n%s, %s", activity.getString(R.string.unpair_confirmation_window_body), p.name, p.mac)

        builder.setMessage(message)

        builder.setCancelable(true)
        builder.setPositiveButton(activity.getString(android.R.string.yes)) { dialog, which ->
            unpairDevice(p, dialog, which)
        }
        builder.setNegativeButton(activity.getString(android.R.string.no)) { dialog, which ->
            onUnpairCancel(dialog, which)
        }

        val alert = builder.create()
        alert.show()
    }

    /**
     * The toast reflects only whether removeBond returned true. The confirmation dialog is
     * cancelled after either outcome.
     */
    private fun unpairDevice(p: BtProperty, dialog: DialogInterface, which: Int) {
        val unpaired = removeBond(p)
        if (!unpaired) {
            Toast.makeText(
                activity,
                activity.getString(R.string.error_unable_to_unbond),
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(
                activity,
                activity.getString(R.string.unpairing_started),
                Toast.LENGTH_LONG
            ).show()
        }
        dialog.cancel()
    }

    private fun onUnpairCancel(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    // ------------------------------------------------------------
    //  Audio control dialog
    // ------------------------------------------------------------
    private fun showAudioControlDialog(p: BtProperty) {
        // Audio control dialog with connect, disconnect, mark active, codec change, media keys and
        // music volume for the device. Connect, mark active, disconnect and codec change each
        // dismiss the dialog after they act.
        val builder = createDialogBuilder(activity, prefs.colorTheme)
        var title = String.format(
            "%s (%s)",
            activity.resources.getString(R.string.audio_control_title),
            p.mac
        )
        if (p.name.isNotEmpty()) {
            title = String.format(
                "%s (%s, %s)",
                activity.resources.getString(R.string.audio_control_title),
                p.mac,
                p.name
            )
        }
        builder.setTitle(title)

        val li = activity.layoutInflater
        val fl = li.inflate(R.layout.layout_control, null)
        // This layout is themed FLAT whatever the user's color theme is.
        applyColorTheme(fl as ViewGroup, activity, ColorTheme.FLAT)
        builder.setView(fl)

        builder.setPositiveButton(activity.getString(android.R.string.ok)) { dialog, which ->
            onAudioControlOk(dialog, which)
        }

        if (!activity.isFinishing) {
            val dialog = builder.show()

            // Views are looked up after show. They belong to fl, which the dialog already hosts,
            // and the listeners need the shown dialog so they can dismiss it.
            val btnConnect = fl.findViewById<Button>(R.id.btnControlDoConnect)
            val btnActive = fl.findViewById<Button>(R.id.btnControlMarkAsActive)
            val btnDisconnect = fl.findViewById<Button>(R.id.btnControlDisconnect)
            val btnCodecChange = fl.findViewById<Button>(R.id.btnControlCodecChange)
            val btnPlayPause = fl.findViewById<Button>(R.id.btnControlPlayPause)
            val btnMediaPrev = fl.findViewById<Button>(R.id.btnControlPlayPrev)
            val btnMediaNext = fl.findViewById<Button>(R.id.btnControlPlayNext)
            val seekBarVolume = fl.findViewById<SeekBar>(R.id.seekBarVolume)
            val textViewVolume = fl.findViewById<TextView>(R.id.textViewVolume)

            btnConnect.setOnClickListener { v -> connectA2dp(p, dialog, v) }

            btnActive.setOnClickListener { v -> markAsActive(p, btnActive, dialog, v) }

            // Disconnected devices get all media and connection-dependent buttons disabled.
            // Connect stays available. A connected device can be marked as active only while it
            // is not the active one already.
            if (p.connected) {
                enableButton(btnActive)
                if (p.isA2dpActive) {
                    disableButton(btnActive)
                } else {
                    enableButton(btnActive)
                }
            } else {
                disableButton(btnActive)
                disableButton(btnDisconnect)
                disableButton(btnCodecChange)
                disableButton(btnPlayPause)
                disableButton(btnMediaPrev)
                disableButton(btnMediaNext)
            }

            btnDisconnect.setOnClickListener { v -> disconnectA2dp(p, dialog, v) }

            // With no audio manager, or on a device with fixed volume, the media buttons and the
            // volume bar stay disabled and none of their listeners are attached.
            if (audioManager == null || audioManager.isVolumeFixed) {
                disableButton(btnPlayPause)
                disableButton(btnMediaPrev)
                disableButton(btnMediaNext)
                seekBarVolume.isEnabled = false
            } else {
                // A disconnected device still shows the current music volume, but its bar is
                // disabled.
                if (!p.connected) {
                    seekBarVolume.isEnabled = false
                }
                // max and progress are set before the listener is attached, so filling in the
                // current volume does not call setStreamVolume.
                seekBarVolume.max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                seekBarVolume.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                formatVolumeLabel(textViewVolume, seekBarVolume.max, seekBarVolume.progress)

                seekBarVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                    // Runs for user drags and for programmatic changes alike, since fromUser is
                    // not checked. Flags 0 changes the volume without showing the system volume
                    // UI.
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        try {
                            formatVolumeLabel(textViewVolume, seekBarVolume.max, progress)

                            audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                progress,
                                0
                            )
                        } catch (e: SecurityException) {
                            // setStreamVolume can throw SecurityException when the change is not
                            // permitted; the exception message is then shown as a toast.
                            Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                        // no-op
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        // no-op
                    }
                })

                btnPlayPause.setOnClickListener { v -> sendPlayPause(v) }
                btnMediaPrev.setOnClickListener { v -> sendMediaPrevious(v) }
                btnMediaNext.setOnClickListener { v -> sendMediaNext(v) }
            }

            // Codec change is hidden when the phone reports no codecs or the codec is not
            // changeable. The listener is attached in every case but can only be reached when the
            // button is visible.
            if (p.mobilePhoneSupportedCodecNames.isEmpty() ||
                !p.codecChangeable
            ) {
                btnCodecChange.visibility = View.GONE
            } else {
                btnCodecChange.visibility = View.VISIBLE
            }

            btnCodecChange.setOnClickListener { v -> onCodecChangeClick(p, dialog, v) }
        }
    }

    /**
     * Opens the codec dialog first and then dismisses this one.
     */
    private fun onCodecChangeClick(p: BtProperty, dialog: AlertDialog, v: View) {
        showCodecChangeDialog(p)
        dialog.dismiss()
    }

    private fun onAudioControlOk(dialog: DialogInterface?, which: Int) {
        // nothing to do
    }

    /**
     * A result that did not finish, or finished without success, is reported as unsupported. A
     * refresh hint toast follows either outcome, and then the dialog closes.
     */
    private fun connectA2dp(p: BtProperty, dialog: AlertDialog, v: View) {
        val result = app.bluetooth.connectA2dp(p.bluetoothA2dp, p.origDevice)
        if (!result.isFinished || !result.isSuccessful) {
            showToast(
                activity,
                activity.getString(R.string.error_not_supported_method),
                Toast.LENGTH_SHORT
            )
        } else {
            showToast(
                activity,
                activity.getString(R.string.audio_control_connecting_started),
                Toast.LENGTH_SHORT
            )
        }
        showToast(activity, activity.getString(R.string.refresh), Toast.LENGTH_SHORT)
        dialog.dismiss()
    }

    /**
     * A false result is reported as unsupported. On success the button is disabled, though the
     * dialog closes right after.
     */
    private fun markAsActive(p: BtProperty, button: Button, dialog: AlertDialog, v: View) {
        val set = app.bluetooth.setActiveDevice(p.bluetoothA2dp, p.origDevice)
        if (!set) {
            showToast(
                activity,
                activity.getString(R.string.error_not_supported_method),
                Toast.LENGTH_SHORT
            )
        } else {
            disableButton(button)
        }
        showToast(activity, activity.getString(R.string.refresh), Toast.LENGTH_SHORT)

        dialog.dismiss()
    }

    /**
     * Works like connectA2dp: the unsupported toast or the started toast, then the refresh hint,
     * then dismissal.
     */
    private fun disconnectA2dp(p: BtProperty, dialog: AlertDialog, v: View) {
        val result = app.bluetooth.disconnectA2dp(p.bluetoothA2dp, p.origDevice)
        if (!result.isFinished || !result.isSuccessful) {
            showToast(
                activity,
                activity.getString(R.string.error_not_supported_method),
                Toast.LENGTH_SHORT
            )
        } else {
            showToast(
                activity,
                activity.getString(R.string.audio_control_disconnecting_started),
                Toast.LENGTH_SHORT
            )
        }
        showToast(activity, activity.getString(R.string.refresh), Toast.LENGTH_SHORT)
        dialog.dismiss()
    }

    // ------------------------------------------------------------
    //  Item binding
    // ------------------------------------------------------------
    private fun bindItem(viewHolder: ViewHolder, i: Int) {
        // Binds one row. Everything a previous item may have changed in this recycled ViewHolder
        // is set again here, and the click listeners are replaced so they capture this position's
        // BtProperty and holder.
        val p = devices[i]

        // Placeholder rows for "all found devices filtered out" get only the hint texts.
        if (p.allFoundDeviceFiltered) {
            bindFilteredItem(viewHolder)
            return
        }
        viewHolder.noMatchText.visibility = View.GONE
        viewHolder.tapToRemoveText.visibility = View.GONE
        // Undoes what bindFilteredItem hid. Views not in this list get their visibility later:
        // findButton and iconView directly, and the others through the bind helpers and compact
        // view.
        for (v in listOf(
            viewHolder.nameText, viewHolder.typeText, viewHolder.macText, viewHolder.rssiText,
            viewHolder.manufacturerText, viewHolder.servicesText, viewHolder.protocolText,
            viewHolder.firstSeenText, viewHolder.detailsButton, viewHolder.customizationButton,
            viewHolder.bondingButton, viewHolder.copyPasteButton
        )) {
            v.visibility = View.VISIBLE
        }

        // When the customized host limit is reached, the row is treated as not customized. The
        // details dialog then drops the customized line, and the customization dialog disables
        // Reset and may lock. The flag is changed on the shared BtProperty, so it stays after this
        // bind.
        if (p.customizedHostLimitReached) {
            p.deviceLoadedFromPreferences = false
        }

        val buttonList = ArrayList<Button>()
        buttonList.add(viewHolder.detailsButton)
        buttonList.add(viewHolder.customizationButton)
        buttonList.add(viewHolder.bondingButton)
        buttonList.add(viewHolder.findButton)
        buttonList.add(viewHolder.codecCompareButton)
        buttonList.add(viewHolder.controlButton)
        buttonList.add(viewHolder.cdmButton)

        var colorId: Int
        var colorId2: Int

        // BLACK restyles the listed buttons and uses the black row colors. FLAT applies the theme
        // to the whole row again. Any other theme keeps the default row colors.
        if (prefs.colorTheme == ColorTheme.BLACK) {
            for (btn in buttonList) {
                btn.setBackgroundResource(R.drawable.btn_selector_black)
            }
            colorId = R.color.color_alter1_black
            colorId2 = R.color.color_alter2_black
        } else if (prefs.colorTheme == ColorTheme.FLAT) {
            applyColorTheme(
                viewHolder.itemView as ViewGroup,
                activity,
                ColorTheme.FLAT
            )
            colorId = R.color.color_alter1
            colorId2 = R.color.color_alter2
        } else {
            colorId = R.color.color_alter1
            colorId2 = R.color.color_alter2
        }

        // Bonding is disabled when there is no BluetoothDevice or pairing is in progress.
        // Otherwise the label is "remove bonding" for bonded devices and "bonding" for the rest.
        if (p.origDevice == null || p.bondState == BluetoothDevice.BOND_BONDING) {
            viewHolder.bondingButton.isEnabled = false
            viewHolder.bondingButton.setTextColor(ContextCompat.getColor(activity, R.color.color_btn_disabled))
        } else {
            viewHolder.bondingButton.isEnabled = true
            viewHolder.bondingButton.setTextColor(ContextCompat.getColor(activity, R.color.color_theme_orange))
            if (p.bondState == BluetoothDevice.BOND_BONDED) {
                viewHolder.bondingButton.text = activity.getString(R.string.btn_remove_bonding)
            } else {
                viewHolder.bondingButton.text = activity.getString(R.string.btn_bonding)
            }
        }

        viewHolder.findButton.visibility = View.VISIBLE

        // Row colors alternate by position: even rows, starting at 0, use colorId2 and odd rows
        // use colorId.
        if (i % 2 == 0) {
            viewHolder.itemView.setBackgroundResource(colorId2)
        } else {
            viewHolder.itemView.setBackgroundResource(colorId)
        }

        viewHolder.macText.text = macAddressText(p)
        viewHolder.nameText.text =
            activity.getString(R.string.connected_device_name) + " " +
            (
                if (p.name.isEmpty()) activity.getString(R.string.unknown_text)
                else p.name
            )

        // Short.MIN_VALUE is treated as unknown RSSI; any other value prints as, for example, "-67
        // dBm".
        viewHolder.rssiText.text =
            activity.getString(R.string.connected_device_rssi) + " " +
            (
                if (p.rssi == Short.MIN_VALUE) activity.getString(R.string.unknown_text)
                else String.format("%s dBm", p.rssi)
            )

        viewHolder.manufacturerText.text =
            activity.getString(R.string.connected_device_vendor) + " " +
            (
                if (p.manufacturer.isEmpty()) activity.getString(R.string.unknown_text)
                else p.manufacturer
            )

        viewHolder.servicesText.text = servicesText(p)
        viewHolder.protocolText.text = protocolTypeText(p)

        // Bonded-list devices show the last scanned time instead of first seen, hidden when there
        // is none. Other devices show first seen; with an empty timestamp the text is cleared but
        // the view stays visible.
        if (p.loadedFromBondedList) {
            if (p.lastSeenStamp.isNotEmpty()) {
                viewHolder.firstSeenText.text = lastScannedText(p)
                viewHolder.firstSeenText.visibility = View.VISIBLE
            } else {
                viewHolder.firstSeenText.text = ""
                viewHolder.firstSeenText.visibility = View.GONE
            }
        } else {
            if (p.firstSeenTimeStamp.isNotEmpty()) {
                viewHolder.firstSeenText.text = firstSeenText(p)
            } else {
                viewHolder.firstSeenText.text = ""
            }
        }

        // bindDeviceType writes the icon; the icon view is made visible just below, since
        // bindFilteredItem may have hidden it.
        bindDeviceType(p, viewHolder.typeText, viewHolder.iconView)

        if (p.playBeepWhenFound) {
            viewHolder.playBeepText.text = activity.getString(R.string.play_beep_when_found_yes)
            viewHolder.playBeepText.visibility = View.VISIBLE
        } else {
            viewHolder.playBeepText.text = ""
            viewHolder.playBeepText.visibility = View.GONE
        }

        viewHolder.iconView.visibility = View.VISIBLE
        bindBatteryLevel(p, viewHolder.batteryText)

        bindCodecInfo(
            p,
            viewHolder.samplingRateText,
            viewHolder.bitDepthText,
            viewHolder.channelText,
            viewHolder.maxBitRateText,
            viewHolder.codecCompareButton
        )

        bindAudioInfo(
            p,
            viewHolder.audioInfoText,
            viewHolder.controlButton,
            viewHolder.cdmButton
        )

        if (p.isOriginal) {
            viewHolder.originalText.text = activity.getString(R.string.device_original)
            viewHolder.originalText.visibility = View.VISIBLE
        } else {
            viewHolder.originalText.text = ""
            viewHolder.originalText.visibility = View.GONE
        }

        // The supported codecs line shows the headphone-side list, in blue.
        if (p.headPhoneSupportedCodecNames.isNotEmpty()) {
            viewHolder.supportedCodecsText.text =
                activity.getString(R.string.supported_codecs, p.headPhoneSupportedCodecNames)
            viewHolder.supportedCodecsText.visibility = View.VISIBLE
            viewHolder.supportedCodecsText.setTextColor(
                ContextCompat.getColor(activity, R.color.my_blue_color)
            )
        } else {
            viewHolder.supportedCodecsText.visibility = View.GONE
            viewHolder.supportedCodecsText.text = ""
        }

        // Compact view runs after all the helpers, so its GONE settings override the visibilities
        // they set. Name, type, MAC, icon, codec details and the remaining buttons keep their
        // state.
        if (prefs.isCompactViewEnabled) {
            viewHolder.servicesText.visibility = View.GONE
            viewHolder.protocolText.visibility = View.GONE
            viewHolder.audioInfoText.visibility = View.GONE
            viewHolder.batteryText.visibility = View.GONE
            viewHolder.manufacturerText.visibility = View.GONE
            viewHolder.originalText.visibility = View.GONE
            viewHolder.supportedCodecsText.visibility = View.GONE
            viewHolder.rssiText.visibility = View.GONE
            viewHolder.playBeepText.visibility = View.GONE
            viewHolder.firstSeenText.visibility = View.GONE
            viewHolder.copyPasteButton.visibility = View.GONE
        }

        // Listeners are set again on every normal bind, so a recycled holder acts on the item it
        // now shows.
        viewHolder.copyPasteButton.setOnClickListener { v ->
            shareDeviceInfo(viewHolder, p, v)
        }

        viewHolder.detailsButton.setOnClickListener { v ->
            showMoreDetails(p, v)
        }

        viewHolder.bondingButton.setOnClickListener { v ->
            onBondClick(p, v)
        }

        viewHolder.codecCompareButton.setOnClickListener { v ->
            showCodecCompare(p, v)
        }

        viewHolder.findButton.setOnClickListener { v ->
            openDeviceDetails(p, v)
        }

        viewHolder.customizationButton.setOnClickListener { v ->
            showCustomizationDialog(p, v)
        }

        viewHolder.controlButton.setOnClickListener { v ->
            showAudioControl(p, v)
        }

        viewHolder.cdmButton.setOnClickListener { v ->
            associateCompanionDevice(p, v)
        }
    }

    // ------------------------------------------------------------
    //  Adapter boilerplate
    // ------------------------------------------------------------
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.content_scanned_devices, viewGroup, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        // Counts every entry, including placeholder rows flagged allFoundDeviceFiltered.
        return devices.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        bindItem(viewHolder, i)
    }

    /**
     * Looks up every row view once per inflated row. The properties are non-null, so each id must
     * exist in content_scanned_devices.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val typeText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesType)
        val nameText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesName)
        val rssiText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesRSSI)
        val macText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesMac)
        val manufacturerText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesManufacturer)
        val servicesText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesServices)
        val supportedCodecsText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesSupportedCodecs)
        val firstSeenText: TextView = v.findViewById(R.id.tvDialogNetworksFirstSeen)
        val iconView: ImageView = v.findViewById(R.id.iwDialogConnectedDevicesImage)
        val customizationButton: Button = v.findViewById(R.id.btnConnectedDevicesCustomization)
        val detailsButton: Button = v.findViewById(R.id.btnConnectedDevicesDetails)
        val bondingButton: Button = v.findViewById(R.id.btnConnectedDevicesBonding)
        val protocolText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesProtocolType)
        val batteryText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesBatteryLevel)
        val samplingRateText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesCodecSamplingRate)
        val bitDepthText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesCodecSamplingBitDepth)
        val channelText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesCodecSamplingChannel)
        val maxBitRateText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesCodecSamplingMaxBitRate)
        val findButton: Button = v.findViewById(R.id.btnConnectedDevicesFind)
        val codecCompareButton: Button = v.findViewById(R.id.btnConnectedDevicesCodecCompare)
        val audioInfoText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesAudioInfo)
        val controlButton: Button = v.findViewById(R.id.btnConnectedDevicesControl)
        val cdmButton: Button = v.findViewById(R.id.btnConnectedDevicesCdmAssociation)
        val playBeepText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesPlayBeepWhenFound)
        val originalText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesOriginal)
        val copyPasteButton: Button = v.findViewById(R.id.btnConnectedDevicesCopyPaste)
        val noMatchText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesNoMatchingDevice)
        val tapToRemoveText: TextView = v.findViewById(R.id.tvDialogConnectedDevicesTapToRemove)
    }

    /**
     * Maps an x value to its label by truncating it to an index. Example: 4.0 gives index 4, "aptX
     * HD". Values must stay inside the label array; the chart here uses x 0 to 5 for six labels.
     */
    inner class ArrayAxisFormatter(values: Array<String>) : IAxisValueFormatter {
        private val labels: Array<String> = values

        override fun getFormattedValue(value: Float, axis: AxisBase): String {
            return labels[value.toInt()]
        }
    }

    inner class KbpsAxisFormatter : IAxisValueFormatter {
        override fun getFormattedValue(value: Float, axis: AxisBase): String {
            // Truncates the axis value and appends kbps, so 512.7 becomes "512 kbps".
            return String.format("%s kbps", value.toInt())
        }
    }
}
