/*
 * Connects over Bluetooth LE GATT to a scanned device, reads a fixed set of standard
 * characteristics (device name, battery level and device-information strings) and shows the
 * formatted results in a dialog's title and body views. connectAndLoad starts the work, and the
 * GATT callbacks then drive it: a successful connection asks for service discovery and one RSSI
 * read, discovery fills the characteristics list, and reads then run one at a time from the tail
 * of that list until it is empty, when the connection is closed. The shared state is that list,
 * used as a queue, and the accumulated body text, which grows only through the synchronized
 * appendText. Every view change is posted to the UI thread and dropped if the activity is
 * finishing or the dialog is no longer showing. Devices loaded from history, or with no underlying
 * BluetoothDevice, get a message or hidden views instead of a connection.
 */
package app.ble.gatt;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasarel.bluetoothscanner.MainActivity;
import com.quasarel.bluetoothscanner.R;
import com.quasarel.bluetoothscanner.hosts.BtProperty;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import app.bluetooth.DeviceModelNames;

/**
 * One instance serves one dialog and one connection attempt, because the queue and accumulated
 * text are never reset.
 */
public final class DeviceInfoLoader {
    private final MainActivity activity;
    /**
     * Assigned only after connectGatt returns, so it stays null until then, and for good if no
     * connection is made. closeGatt reads it.
     */
    private BluetoothGatt gatt;
    private final BtProperty device;
    private final AlertDialog dialog;
    private final TextView titleView;
    private TextView bodyView;
    private ProgressBar progressBar;
    /**
     * All twelve UUIDs are built in the constructor from 16-bit ids on the Bluetooth base UUID.
     * They are compared with equals against discovered services and characteristics.
     */
    private final UUID batteryService;
    private final UUID batteryLevel;
    private final UUID deviceInfoService;
    private final UUID heartRateService;
    private final UUID genericAccessService;
    private final UUID deviceNameCharacteristic;
    private final UUID firmwareRevision;
    private final UUID hardwareRevision;
    private final UUID manufacturerName;
    private final UUID modelNumber;
    private final UUID serialNumber;
    private final UUID softwareRevision;
    /**
     * Filled in onServicesDiscovered and emptied from the end. Its size also decides whether a
     * dropped link is reported as lost (reads still pending) or as not available.
     */
    private ArrayList<BluetoothGattCharacteristic> characteristics;
    /**
     * Holds every body line added so far. Each update posts the whole string, so the body view is
     * replaced each time rather than added to.
     */
    private String text;

    public DeviceInfoLoader(MainActivity activity, BtProperty btDevice, AlertDialog alertDialog, TextView tvDialogDeviceMoreBleGattCharacteristicsTitle, TextView tvDialogDeviceMoreBleGattCharacteristicsBody, ProgressBar progressBarDeviceMoreLoadingBleCharacteristics) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(btDevice, "btDevice");
        Intrinsics.checkNotNullParameter(alertDialog, "alertDialog");
        Intrinsics.checkNotNullParameter(tvDialogDeviceMoreBleGattCharacteristicsTitle, "tvDialogDeviceMoreBleGattCharacteristicsTitle");
        Intrinsics.checkNotNullParameter(tvDialogDeviceMoreBleGattCharacteristicsBody, "tvDialogDeviceMoreBleGattCharacteristicsBody");
        Intrinsics.checkNotNullParameter(progressBarDeviceMoreLoadingBleCharacteristics, "progressBarDeviceMoreLoadingBleCharacteristics");
        this.activity = activity;
        this.device = btDevice;
        this.dialog = alertDialog;
        this.titleView = tvDialogDeviceMoreBleGattCharacteristicsTitle;
        this.bodyView = tvDialogDeviceMoreBleGattCharacteristicsBody;
        this.progressBar = progressBarDeviceMoreLoadingBleCharacteristics;
        // For example, 0x180F shifted left by 32 and ORed with 0x1000 gives the high word
        // 0x0000180F00001000, so the UUID is 0000180f-0000-1000-8000-00805f9b34fb.
        this.batteryService = BluetoothUuids.fromShortId(0x180F);
        this.batteryLevel = BluetoothUuids.fromShortId(0x2A19);
        this.genericAccessService = BluetoothUuids.fromShortId(0x1800);
        this.deviceNameCharacteristic = BluetoothUuids.fromShortId(0x2A00);
        this.deviceInfoService = BluetoothUuids.fromShortId(0x180A);
        this.modelNumber = BluetoothUuids.fromShortId(0x2A24);
        this.serialNumber = BluetoothUuids.fromShortId(0x2A25);
        this.firmwareRevision = BluetoothUuids.fromShortId(0x2A26);
        this.hardwareRevision = BluetoothUuids.fromShortId(0x2A27);
        this.softwareRevision = BluetoothUuids.fromShortId(0x2A28);
        this.manufacturerName = BluetoothUuids.fromShortId(0x2A29);
        this.heartRateService = BluetoothUuids.fromShortId(0x180D);
        // Empty until discovery succeeds. An empty queue makes readNextCharacteristic finish
        // straight away.
        this.characteristics = new ArrayList<>();
        this.text = "";
    }

    /**
     * The argument order differs from postToUi: hideProgress comes first here and last there, so
     * keep the two signatures matched when editing.
     */
    private final void postMessage(boolean hideProgress, String text, boolean title) {
        // Posted straight from the calling thread, so the texts reach the views in order.
        postToUi(this, text, title, hideProgress);
    }

    private static final void postToUi(final DeviceInfoLoader loader, final String text, final boolean title, final boolean hideProgress) {
        // View changes must run on the main thread. GATT callbacks arrive on a background thread,
        // so every update goes through runOnUiThread, which runs at once when already on the UI
        // thread and queues otherwise.
        loader.activity.runOnUiThread(() -> applyDialogText(loader, text, title, hideProgress));
    }

    private static final void applyDialogText(DeviceInfoLoader loader, String text, boolean title, boolean hideProgress) {
        // Late callbacks can arrive after the dialog is dismissed or the activity is closing.
        // Returning here keeps them from touching those views.
        if (loader.activity.isFinishing() || !loader.dialog.isShowing()) {
            return;
        }
        // An empty text leaves both views as they are, so only the hideProgress flag takes effect.
        if (text.length() > 0) {
            // The title flag picks the title view for status messages (loaded, lost, not
            // available, from history) and the body view for the accumulated text.
            if (title) {
                loader.titleView.setText(text);
            } else {
                loader.bodyView.setText(text);
            }
        }
        if (hideProgress) {
            // GONE also removes the bar from layout, so the dialog shrinks around the remaining
            // text.
            loader.progressBar.setVisibility(ProgressBar.GONE);
        }
    }

    private final void hideViewsAsync() {
        // The new thread does nothing but queue the hide on the UI thread. The views therefore
        // disappear after the current UI work, not during this call.
        new Thread(() -> hideViewsOnUi(this)).start();
    }

    private static final void hideViewsOnUi(final DeviceInfoLoader loader) {
        loader.activity.runOnUiThread(() -> hideViews(loader));
    }

    /**
     * Hides the title, body and progress bar together, so the dialog shows no GATT section at all.
     * Used when no connection can be made.
     */
    private static final void hideViews(DeviceInfoLoader loader) {
        if (loader.activity.isFinishing() || !loader.dialog.isShowing()) {
            return;
        }
        loader.bodyView.setVisibility(TextView.GONE);
        loader.titleView.setVisibility(TextView.GONE);
        loader.progressBar.setVisibility(ProgressBar.GONE);
    }

    /**
     * Synchronized because appends come from several GATT callbacks. It returns the full text
     * after the append: after appending "a\n" and then "b\n", the second call returns "a\nb\n".
     */
    public final synchronized String appendText(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        return this.text += text;
    }

    /**
     * Does nothing when no handle was stored. Any exception from close is printed and swallowed,
     * and the field is not cleared afterwards.
     */
    public final void closeGatt() {
        try {
            BluetoothGatt currentGatt = this.gatt;
            if (currentGatt != null) {
                currentGatt.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the field itself, so the callbacks add to and remove from this very list through
     * this getter.
     */
    public final ArrayList<BluetoothGattCharacteristic> getCharacteristics() {
        return this.characteristics;
    }

    public final UUID getBatteryService() {
        return this.batteryService;
    }

    public final UUID getBatteryLevel() {
        return this.batteryLevel;
    }

    public final UUID getDeviceInfoService() {
        return this.deviceInfoService;
    }

    public final UUID getFirmwareRevision() {
        return this.firmwareRevision;
    }

    public final UUID getHardwareRevision() {
        return this.hardwareRevision;
    }

    public final UUID getManufacturerName() {
        return this.manufacturerName;
    }

    public final UUID getModelNumber() {
        return this.modelNumber;
    }

    public final UUID getSerialNumber() {
        return this.serialNumber;
    }

    public final UUID getSoftwareRevision() {
        return this.softwareRevision;
    }

    public final UUID getGenericAccessService() {
        return this.genericAccessService;
    }

    /**
     * Returns the UUID of the device-name characteristic (0x2A00), not a name string.
     */
    public final UUID getDeviceName() {
        return this.deviceNameCharacteristic;
    }

    public final UUID getHeartRateService() {
        return this.heartRateService;
    }

    /**
     * Has three outcomes: a history message in the title, hidden views, or a GATT connection whose
     * callbacks fill the dialog.
     */
    public final void connectAndLoad() {
        // A device loaded from history is never connected, even when it still has an underlying
        // BluetoothDevice.
        if (this.device.getOrigDevice() == null || this.device.getDeviceLoadedFromHistory()) {
            if (this.device.getDeviceLoadedFromHistory()) {
                String historyText = this.activity.getString(R.string.device_info_dialog_ble_gatt_characteristics_loaded_from_history);
                // Sets the title to the history message and hides the progress bar. The body is
                // left unchanged.
                postMessage(true, historyText, true);
            } else {
                // Reached only when there is no underlying device and the entry is not from
                // history.
                hideViewsAsync();
            }
        } else {
            try {
                BluetoothDevice origDevice = this.device.getOrigDevice();
                BluetoothGatt connectedGatt;
                if (origDevice != null) {
                    // autoConnect is false, so this is a direct connection attempt.
                    connectedGatt = origDevice.connectGatt(this.activity, false, new BluetoothGattCallback() {
                        // Makes sure only the first successful RSSI reading adds a line, even if
                        // the link connects again and another read is issued.
                        private boolean rssiReported;

                        // Queues the characteristic only if the device exposes both the service
                        // and the characteristic. Missing ones are skipped silently, so the queue
                        // lists only what was found.
                        private final void addCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
                            BluetoothGattService gattService = null;
                            if (gatt != null) {
                                gattService = gatt.getService(service);
                            }

                            if (gattService != null) {
                                BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristic);
                                if (gattCharacteristic != null) {
                                    DeviceInfoLoader.this.getCharacteristics().add(gattCharacteristic);
                                }
                            }

                        }

                        // Characteristics are read one at a time, starting from the end of the queue.
                        private final void readNextCharacteristic(BluetoothGatt gatt) {
                            // This only issues the read. The entry stays queued until
                            // onCharacteristicRead removes it and starts the next read from there,
                            // so one read is outstanding at a time. Once the queue is empty, the
                            // connection is closed, the title switches to the loaded message and
                            // the progress bar is hidden.
                            if (gatt != null && DeviceInfoLoader.this.getCharacteristics().size() > 0) {
                                // Requests the tail entry. onCharacteristicRead later removes that
                                // same tail before calling back here.
                                gatt.readCharacteristic(DeviceInfoLoader.this.getCharacteristics().get(DeviceInfoLoader.this.getCharacteristics().size() - 1));
                            } else {
                                // Queue empty, or no handle: the work is complete, so the
                                // connection is closed before the loaded message replaces the
                                // title and the progress bar is hidden.
                                DeviceInfoLoader.this.closeGatt();
                                String text = activity.getString(R.string.device_info_dialog_ble_gatt_characteristics_loaded);
                                postMessage(true, text, true);
                            }
                        }

                        @Override
                        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                            String text;
                            // On any status other than GATT_SUCCESS the entry is dropped
                            // unformatted and reading goes on.
                            if (gatt != null) {
                                if (DeviceInfoLoader.this.getCharacteristics().size() > 0) {
                                    ArrayList<BluetoothGattCharacteristic> queue = DeviceInfoLoader.this.getCharacteristics();
                                    // Drops the tail, which is the entry readNextCharacteristic
                                    // requested. This runs before the status check, so a failed
                                    // read cannot block the queue.
                                    queue.remove(queue.get(queue.size() - 1));
                                }

                                if (status == BluetoothGatt.GATT_SUCCESS && characteristic != null && characteristic.getUuid() != null) {
                                    UUID uuid = characteristic.getUuid();
                                    UUID deviceNameUuid = DeviceInfoLoader.this.getDeviceName();
                                    // Stays empty for a UUID outside the list. appendText then
                                    // adds nothing, but the unchanged text is posted again.
                                    String line = "";
                                    if (uuid.equals(deviceNameUuid)) {
                                        line = activity.getString(R.string.connected_device_name);
                                        // The value is decoded from offset 0. If it is null,
                                        // String.format prints the word null in its place.
                                        line = String.format("%s %s\n", line, characteristic.getStringValue(0));
                                    } else if (uuid.equals(DeviceInfoLoader.this.getBatteryLevel())) {
                                        // One unsigned byte at offset 0; for example, 0x55
                                        // shows as 85.
                                        line = activity.getString(R.string.device_battery_level, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                                        line = String.format("%s\n", line);
                                    } else if (uuid.equals(DeviceInfoLoader.this.getSerialNumber())) {
                                        line = activity.getString(R.string.device_info_dialog_ble_gatt_characteristics_device_serial, characteristic.getStringValue(0));
                                        line = String.format("%s\n", line);
                                    } else if (uuid.equals(DeviceInfoLoader.this.getSoftwareRevision())) {
                                        line = activity.getString(R.string.device_info_dialog_ble_gatt_characteristics_device_software_revision, characteristic.getStringValue(0));
                                        line = String.format("%s\n", line);
                                    } else if (uuid.equals(DeviceInfoLoader.this.getHardwareRevision())) {
                                        line = activity.getString(R.string.device_info_dialog_ble_gatt_characteristics_device_hardware_revision, characteristic.getStringValue(0));
                                        line = String.format("%s\n", line);
                                    } else if (uuid.equals(DeviceInfoLoader.this.getManufacturerName())) {
                                        line = activity.getString(R.string.device_info_dialog_ble_gatt_characteristics_device_manufacturer_name, characteristic.getStringValue(0));
                                        line = String.format("%s\n", line);
                                    } else if (uuid.equals(DeviceInfoLoader.this.getModelNumber())) {
                                        // The raw identifier is kept apart from the formatted line
                                        // so it can be checked and looked up below.
                                        String modelIdentifier = characteristic.getStringValue(0);
                                        String modelText = activity.getString(R.string.device_info_dialog_ble_gatt_characteristics_device_model_number, modelIdentifier);
                                        // Only identifiers containing "iPhone" or "iPad"
                                        // (case-sensitive) get a lookup. An empty lookup
                                        // result adds nothing; otherwise " (name)" is appended
                                        // to the model line.
                                        if (modelIdentifier != null &&
                                                (modelIdentifier.contains("iPhone") ||
                                                        modelIdentifier.contains("iPad"))) {
                                            // Only a non-empty result changes the line. For
                                            // example, a lookup returning "X" turns the model line
                                            // into that line followed by " (X)".
                                            CharSequence humanReadable = DeviceModelNames.lookupModelName(modelIdentifier);
                                            if (humanReadable.length() > 0) {
                                                String suffixFormat = String.format(" (%s)", humanReadable);
                                                modelText = modelText + suffixFormat;
                                            }
                                        }

                                        // The newline is added only after the optional suffix, so
                                        // the name stays on the model line.
                                        line = String.format("%s\n", modelText);
                                    } else if (uuid.equals(DeviceInfoLoader.this.getFirmwareRevision())) {
                                        line = activity.getString(R.string.device_info_dialog_ble_gatt_characteristics_device_firmware_revision, characteristic.getStringValue(0));
                                        line = String.format("%s\n", line);
                                    }

                                    // Posts the full accumulated text to the body. The progress
                                    // bar stays visible because more reads may follow.
                                    text = DeviceInfoLoader.this.appendText(line);
                                    DeviceInfoLoader.this.postMessage(false, text, false);
                                }

                                // Continues the chain after every read, successful or not, so each
                                // queued entry is tried once.
                                this.readNextCharacteristic(gatt);
                            }
                        }

                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                            // Kotlin's null check throws if gatt is null, before any connection
                            // handling happens.
                            Intrinsics.checkNotNullParameter(gatt, "gatt");
                            super.onConnectionStateChange(gatt, status, newState);
                            // Any status other than GATT_SUCCESS, or a disconnect, is treated as
                            // a failed or lost link.
                            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                                // Uses the callback's own handle: the stored field is assigned
                                // only after connectGatt returns, which may be after this call.
                                gatt.discoverServices();
                                // Requested straight after discovery. The result arrives
                                // separately in onReadRemoteRssi.
                                gatt.readRemoteRssi();
                            } else {
                                // Closes the connection on failure or disconnect before reporting,
                                // then chooses the title message from the queue state.
                                DeviceInfoLoader.this.closeGatt();
                                String text;
                                // A non-empty queue means reads were still pending, so the link is
                                // reported as lost. An empty queue reports the characteristics as
                                // not available.
                                if (DeviceInfoLoader.this.getCharacteristics().size() > 0) {
                                    text = activity.getString(R.string.device_info_dialog_ble_gatt_characteristics_connection_lost);
                                    postMessage(true, text, true);
                                } else {
                                    text = activity.getString(R.string.device_info_dialog_ble_gatt_characteristics_not_available);
                                    postMessage(true, text, true);
                                }
                            }

                        }

                        @Override
                        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                            Intrinsics.checkNotNullParameter(gatt, "gatt");
                            if (status == BluetoothGatt.GATT_SUCCESS && !this.rssiReported) {
                                this.rssiReported = true;

                                // The cast keeps the printed number unchanged for normal RSSI
                                // values, so -60 prints as -60 dBm on its own line after the RSSI
                                // label.
                                String rssiText = String.format("%s %s dBm\n", activity.getString(R.string.connected_device_rssi), (short)rssi);
                                DeviceInfoLoader.this.postMessage(false, DeviceInfoLoader.this.appendText(rssiText), false);
                            }
                        }

                        @Override
                        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                            // On failed discovery nothing is queued and no heart-rate line is
                            // added.
                            if (status == BluetoothGatt.GATT_SUCCESS && gatt != null) {
                                // Reads run from the tail, so the order here is reversed on
                                // screen: firmware is read first and the device name last. A
                                // device with all eight would list firmware, model, manufacturer,
                                // software, hardware, serial, battery, then name.
                                this.addCharacteristic(gatt, DeviceInfoLoader.this.getGenericAccessService(), DeviceInfoLoader.this.getDeviceName());
                                this.addCharacteristic(gatt, DeviceInfoLoader.this.getBatteryService(), DeviceInfoLoader.this.getBatteryLevel());
                                this.addCharacteristic(gatt, DeviceInfoLoader.this.getDeviceInfoService(), DeviceInfoLoader.this.getSerialNumber());
                                this.addCharacteristic(gatt, DeviceInfoLoader.this.getDeviceInfoService(), DeviceInfoLoader.this.getHardwareRevision());
                                this.addCharacteristic(gatt, DeviceInfoLoader.this.getDeviceInfoService(), DeviceInfoLoader.this.getSoftwareRevision());
                                this.addCharacteristic(gatt, DeviceInfoLoader.this.getDeviceInfoService(), DeviceInfoLoader.this.getManufacturerName());
                                this.addCharacteristic(gatt, DeviceInfoLoader.this.getDeviceInfoService(), DeviceInfoLoader.this.getModelNumber());
                                this.addCharacteristic(gatt, DeviceInfoLoader.this.getDeviceInfoService(), DeviceInfoLoader.this.getFirmwareRevision());
                                // Every service is scanned, so each heart-rate service instance
                                // found adds its own line.
                                List<BluetoothGattService> services = gatt.getServices();
                                Iterator<BluetoothGattService> serviceIterator = services.iterator();

                                while(serviceIterator.hasNext()) {
                                    BluetoothGattService service = serviceIterator.next();
                                    // Heart rate is reported by service presence alone, and no
                                    // characteristic is read.
                                    if (DeviceInfoLoader.this.getHeartRateService().equals(service.getUuid())) {

                                        String heartRateText = String.format("%s\n", activity.getString(R.string.device_info_dialog_ble_gatt_characteristics_device_heart_rate_supported));
                                        DeviceInfoLoader.this.postMessage(false, DeviceInfoLoader.this.appendText(heartRateText), false);
                                    }
                                }
                            }

                            // Also runs after failed discovery; the queue is then empty and the
                            // loader finishes.
                            this.readNextCharacteristic(gatt);
                        }
                    }, BluetoothDevice.TRANSPORT_LE);
                } else {
                    connectedGatt = null;
                }

                // Stored only after connectGatt returns. Callbacks that fire earlier find it null,
                // and a closeGatt call at that point does nothing.
                this.gatt = connectedGatt;
                // The result is null only when there is no handle, and that is the only case this
                // method handles itself. Later outcomes arrive through the callbacks.
                Boolean connected = connectedGatt != null ? connectedGatt.connect() : null;
                if (connected == null) {
                    this.hideViewsAsync();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                this.hideViewsAsync();
            }
        }

    }
}
