/*
 * Wraps the platform CompanionDeviceManager to check, request, observe and remove companion
 * associations for Bluetooth addresses, and mirrors the associated addresses as a string set in
 * private SharedPreferences. The manager and the preferences are built lazily on first use by
 * createManager and createPrefs, both of which read the context given to the constructor.
 * associate either reports success at once or launches the system chooser through
 * startIntentSenderForResult. In the chooser case the host activity must pass its onActivityResult
 * data to onAssociationResult, which records the address. isAssociated also reconciles the stored
 * set with the system's answer, and calls into the manager are wrapped in try/catch blocks that
 * log failures instead of throwing.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.companion.AssociationInfo;
import android.companion.AssociationRequest;
import android.companion.BluetoothDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.MacAddress;
import android.os.Build;
import android.util.Log;

import app.finddevice.AppUtils;

import com.quasarel.bluetoothscanner.MainActivity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Helper for Android CompanionDeviceManager (CDM).
 * Keeps the associated device addresses in shared preferences.
 */
public final class CompanionDeviceHelper {
    private static final String TAG = "CompanionDeviceHelper";
    /**
     * Name of the private preferences file. KEY_DEVICES names the address set inside it, so
     * changing either value means earlier stored addresses are no longer read.
     */
    private static final String PREFS_NAME = "cdm_associations";
    private static final String KEY_DEVICES = "associated_devices";

    private final Context context;
    /**
     * The system service lookup is deferred until the first getManager call. The value can be null
     * below API 26 or when the service is not a CompanionDeviceManager, which is why every caller
     * checks it for null.
     */
    private final Lazy<CompanionDeviceManager> companionManager = LazyKt.lazy(() -> createManager(this));
    /**
     * The preferences file is opened on the first getPrefs call, not in the constructor.
     */
    private final Lazy<SharedPreferences> prefs = LazyKt.lazy(() -> createPrefs(this));

    public CompanionDeviceHelper(Context context) {
        this.context = context;
    }

    /**
     * associate calls onSuccess directly only when no chooser is needed or when the system creates
     * the association itself. When the chooser is launched, the outcome arrives through
     * onAssociationResult and not through this listener. onError receives either the platform's
     * failure text or an exception message.
     */
    public interface AssociationListener {
        void onSuccess(String address);

        void onError(String message);
    }

    /**
     * Check if a specific device is associated with CDM
     */
    public boolean isAssociated(String deviceAddress) {
        // Below API 26 there is no companion device service, so every address counts as associated
        // and the stored set is left untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }

        boolean associated = false;
        try {
            // API 33 and later compare the MAC address of each AssociationInfo. Older versions
            // compare the plain address strings from getAssociations. Both comparisons ignore
            // case, so the lower-case and upper-case forms of one address match.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                CompanionDeviceManager manager = this.getManager();
                if (manager != null) {
                    List<AssociationInfo> associations = manager.getMyAssociations();
                    if (associations != null) {
                        for (AssociationInfo info : associations) {
                            MacAddress macAddress = info.getDeviceMacAddress();
                            if (macAddress != null) {
                                String macString = macAddress.toString();
                                if (macString != null) {
                                    if (StringsKt.equals(macString, deviceAddress, true)) {
                                        associated = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                CompanionDeviceManager manager = this.getManager();
                if (manager != null) {
                    List<String> associations = manager.getAssociations();
                    if (associations != null) {
                        for (String associatedAddress : associations) {
                            if (StringsKt.equals(associatedAddress, deviceAddress, true)) {
                                associated = true;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On an exception, associated stays false, so the step below drops the address from
            // the stored set if it is there.
            Log.e(TAG, "Error checking CDM association", e);
        }

        // Keeps the stored set in step with the system answer. Adding normalizes the address to
        // upper case, and removal matches without regard to case, so repeated calls do not pile up
        // duplicates.
        if (associated) {
            this.addStoredAddress(deviceAddress);
        } else if (this.hasStoredAddress(deviceAddress)) {
            this.removeStoredAddress(deviceAddress);
        }

        return associated;
    }

    /**
     * Handle the result of companion device association request.
     */
    public String onAssociationResult(int resultCode, Intent data) {
        // A cancelled chooser or a missing intent returns null, and nothing is stored.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        try {
            String deviceAddress = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later the result carries an AssociationInfo. Its MAC address is
                // stored and presence observation is started. If observation fails, the error is
                // only logged and the address is still returned.
                AssociationInfo associationInfo = data.getParcelableExtra(CompanionDeviceManager.EXTRA_ASSOCIATION, AssociationInfo.class);
                if (associationInfo == null) {
                    return null;
                }
                MacAddress macAddress = associationInfo.getDeviceMacAddress();
                if (macAddress == null) {
                    return null;
                }
                deviceAddress = macAddress.toString();
                if (deviceAddress == null) {
                    return null;
                }
                this.addStoredAddress(deviceAddress);
                try {
                    CompanionDeviceManager manager = this.getManager();
                    if (manager != null) {
                        manager.startObservingDevicePresence(deviceAddress);
                    }
                } catch (Exception e) {
                    android.util.Log.e(TAG, "Error starting device presence observation", e);
                }
            } else {
                // Older versions return the chosen BluetoothDevice in EXTRA_DEVICE. The address is
                // stored, but no presence observation is started on this path.
                BluetoothDevice device = data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);
                if (device == null) {
                    return null;
                }
                deviceAddress = device.getAddress();
                if (deviceAddress == null) {
                    return null;
                }
                this.addStoredAddress(deviceAddress);
            }

            // Every path that reaches this point has already returned on a null address, so the
            // check always passes here.
            if (deviceAddress != null) {
                return deviceAddress;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error handling association result", e);
        }
        return null;
    }

    /**
     * Request CDM association with a device, showing the system UI when needed.
     */
    public void associate(Activity activity, String deviceAddress, String deviceName, AssociationListener listener) {
        // Without the service there is nothing to request, so the caller is told the device is
        // ready.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            listener.onSuccess(deviceAddress);
            return;
        }

        // An existing association skips the system UI entirely. The isAssociated call has also
        // just refreshed the stored set.
        if (this.isAssociated(deviceAddress)) {
            listener.onSuccess(deviceAddress);
            return;
        }

        try {
            // Build the device filter
            // The filter matches only the requested address, and setSingleDevice(true) asks for
            // that one device.
            BluetoothDeviceFilter deviceFilter = FilterBuilders.newFilterBuilder()
                    .setAddress(deviceAddress)
                    .build();
            AssociationRequest associationRequest = AssociationRequestFactory.newBuilder()
                    .addDeviceFilter(deviceFilter)
                    .setSingleDevice(true)
                    .build();
            // Handle differently based on Android version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ uses Executor pattern
                Executor executor = activity.getMainExecutor();
                // When getManager returns null, no request is made and the listener gets no
                // callback.
                CompanionDeviceManager manager = this.getManager();
                if (manager != null) {
                    // Callbacks are delivered on the activity's main executor, so the listener and
                    // startIntentSenderForResult run on the main thread.
                    manager.associate(associationRequest, executor, new CompanionDeviceManager.Callback() {
                        @Override
                        public void onAssociationCreated(AssociationInfo associationInfo) {
                            // The MAC address reported by the system is preferred, and the
                            // requested address is the fallback. That address is stored and
                            // observed, and then passed to onSuccess.
                            String validAddress = null;
                            MacAddress macAddress = associationInfo.getDeviceMacAddress();
                            if (macAddress != null) {
                                validAddress = macAddress.toString();
                            }
                            if (validAddress == null) {
                                validAddress = deviceAddress;
                            }

                            addStoredAddress(validAddress);
                            try {
                                CompanionDeviceManager manager = getManager();
                                if (manager != null) {
                                    manager.startObservingDevicePresence(validAddress);
                                }
                            } catch (Exception e) {
                                android.util.Log.e(TAG, "Error starting device presence observation", e);
                            }
                            listener.onSuccess(validAddress);
                        }

                        @Override
                        public void onAssociationPending(IntentSender intentSender) {
                            // The system UI runs through startIntentSenderForResult with request
                            // code REQUEST_COMPANION_ASSOCIATION. Its result comes back to the activity's onActivityResult,
                            // where onAssociationResult reads it.
                            try {
                                @SuppressWarnings("deprecation")
                                android.app.Activity act = activity;
                                act.startIntentSenderForResult(
                                        intentSender,
                                        MainActivity.REQUEST_COMPANION_ASSOCIATION,
                                        null, 0, 0, 0
                                );
                            } catch (Exception e) {
                                android.util.Log.e(TAG, "Error starting CDM intent", e);
                                // A failure to launch the chooser reaches the caller through
                                // onError. Nothing is stored in that case.
                                listener.onError("Failed to start association: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(CharSequence charSequence) {
                            // The platform may pass a null reason, which is reported as "Unknown
                            // error".
                            String error = charSequence != null ? charSequence.toString() : "Unknown error";
                            listener.onError(error);
                        }
                    });
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0 - 12 uses Callback pattern
                CompanionDeviceManager manager = this.getManager();
                if (manager != null) {
                    // The pre-33 overload takes a Handler. Passing null delivers these callbacks
                    // on the main thread. onDeviceFound hands over the chooser launcher, and the
                    // choice later returns through onAssociationResult.
                    manager.associate(associationRequest, new CompanionDeviceManager.Callback() {
                        @Override
                        public void onDeviceFound(IntentSender chooserLauncher) {
                            try {
                                @SuppressWarnings("deprecation")
                                android.app.Activity act = activity;
                                act.startIntentSenderForResult(
                                        chooserLauncher,
                                        MainActivity.REQUEST_COMPANION_ASSOCIATION,
                                        null, 0, 0, 0
                                );
                            } catch (Exception e) {
                                android.util.Log.e(TAG, "Error starting CDM intent", e);
                                listener.onError("Failed to start association: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(CharSequence charSequence) {
                            String error = charSequence != null ? charSequence.toString() : "Unknown error";
                            listener.onError(error);
                        }
                    }, null);
                }
            }
        } catch (Exception e) {
            // Exceptions from building the filter or request, or from the associate call itself,
            // are reported through onError with the exception message.
            android.util.Log.e(TAG, "Error requesting CDM association", e);
            listener.onError("Error: " + e.getMessage());
        }
    }

    public void disassociate(String deviceAddress) {
        // Below API 33 neither the system association nor the stored set is changed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        // Order of steps: stop presence observation, find the association whose MAC matches
        // without regard to case, disassociate it by id, then drop the stored address. The address
        // is dropped even when no system association matched. An exception in an earlier step
        // skips that removal and leaves the address stored.
        try {
            CompanionDeviceManager manager = this.getManager();
            if (manager != null) {
                manager.stopObservingDevicePresence(deviceAddress);
            }
            CompanionDeviceManager manager2 = this.getManager();
            AssociationInfo targetAssociation = null;
            if (manager2 != null) {
                List<AssociationInfo> associations = manager2.getMyAssociations();
                if (associations != null) {
                    for (AssociationInfo info : associations) {
                        MacAddress macAddress = info.getDeviceMacAddress();
                        if (macAddress != null) {
                            String macString = macAddress.toString();
                            if (macString != null) {
                                if (StringsKt.equals(macString, deviceAddress, true)) {
                                    targetAssociation = info;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (targetAssociation != null) {
                CompanionDeviceManager manager0 = this.getManager();
                if (manager0 != null) {
                    manager0.disassociate(targetAssociation.getId());
                }
            }
            this.removeStoredAddress(deviceAddress);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error disassociating device: " + deviceAddress, e);
        }
    }

    /**
     * Start observing all currently associated devices.
     */
    public void observeAllDevices() {
        // The loop uses getMyAssociations and startObservingDevicePresence, so it runs only when
        // this version check passes.
        if (!AppUtils.isAndroid13OrLater()) {
            return;
        }
        try {
            CompanionDeviceManager manager = this.getManager();
            if (manager != null) {
                List<AssociationInfo> associations = manager.getMyAssociations();
                if (associations != null) {
                    for (AssociationInfo info : associations) {
                        String address = null;
                        MacAddress macAddress = info.getDeviceMacAddress();
                        if (macAddress != null) {
                            address = macAddress.toString();
                        }
                        if (address != null) {
                            // Each address has its own try/catch, so one failing device does not
                            // stop observation of the rest.
                            try {
                                CompanionDeviceManager manager0 = this.getManager();
                                if (manager0 != null) {
                                    manager0.startObservingDevicePresence(address);
                                }
                            } catch (Exception e) {
                                android.util.Log.e(TAG, "Error starting observation for " + address, e);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error starting device presence observation for all devices", e);
        }
    }

    /**
     * May return null, as described on companionManager.
     */
    private CompanionDeviceManager getManager() {
        return companionManager.getValue();
    }

    private SharedPreferences getPrefs() {
        return prefs.getValue();
    }

    private boolean hasStoredAddress(String deviceAddress) {
        boolean matches = false;
        // An empty default covers a missing key, and the match ignores case, just as the system
        // checks above do.
        Set<String> existing = this.getPrefs().getStringSet(KEY_DEVICES, SetsKt.emptySet());
        Iterable<String> entries = (existing != null ? existing : SetsKt.emptySet());
        for (String entry : entries) {
            if (StringsKt.equals(entry, deviceAddress, true)) {
                matches = true;
                break;
            }
        }
        return matches;
    }

    private void removeStoredAddress(String deviceAddress) {
        // The returned set is copied before editing because the SharedPreferences contract forbids
        // modifying the instance it returns. apply writes the new set to disk asynchronously.
        Set<String> existing = this.getPrefs().getStringSet(KEY_DEVICES, new LinkedHashSet<>());
        Set<String> addresses = existing != null ? CollectionsKt.toMutableSet(existing) : new LinkedHashSet<>();
        // Removes every entry equal to the address regardless of case, so both a normalized entry
        // and any differently cased entry are dropped.
        Function1<String, Boolean> remove = each -> StringsKt.equals(each, deviceAddress, true);
        addresses.removeIf(remove::invoke);
        this.getPrefs().edit().putStringSet(KEY_DEVICES, addresses).apply();
    }

    private void addStoredAddress(String deviceAddress) {
        Set<String> existing = this.getPrefs().getStringSet(KEY_DEVICES, new LinkedHashSet<>());
        Set<String> addresses = existing != null ? CollectionsKt.toMutableSet(existing) : new LinkedHashSet<>();
        // Locale.ROOT keeps the upper-casing independent of the device language. As a result, the
        // lower-case and upper-case forms of one address end up as a single entry.
        String normalized = deviceAddress.toUpperCase(Locale.ROOT);
        addresses.add(normalized);
        this.getPrefs().edit().putStringSet(KEY_DEVICES, addresses).apply();
    }

    public boolean isApi36OrNewer() {
        // API level 36 is compared as a literal number.
        return Build.VERSION.SDK_INT >= 36;
    }

    /**
     * Remove bond for a companion device on Android 16+ (API 36).
     * Uses the CompanionDeviceManager.removeBond API.
     *
     * @param deviceAddress MAC address of the device
     * @return true if bond removal was initiated, false otherwise
     */
    public boolean removeBond(String deviceAddress) {
        // Returns true only on API 36 or later when a matching association exists and removeBond
        // was called. It returns false below 36, when no association matches, or when an exception
        // is caught. The stored address set is not touched.
        if (Build.VERSION.SDK_INT < 36) {
            return false;
        }

        try {
            CompanionDeviceManager manager = this.getManager();
            AssociationInfo targetAssociation = null;
            if (manager != null) {
                List<AssociationInfo> associations = manager.getMyAssociations();
                if (associations != null) {
                    for (AssociationInfo info : associations) {
                        MacAddress macAddress = info.getDeviceMacAddress();
                        if (macAddress != null) {
                            String macString = macAddress.toString();
                            if (macString != null) {
                                if (StringsKt.equals(macString, deviceAddress, true)) {
                                    targetAssociation = info;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (targetAssociation != null) {
                CompanionDeviceManager mgr2 = this.getManager();
                if (mgr2 != null) {
                    mgr2.removeBond(targetAssociation.getId());
                }
                return true;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error removing bond via CDM for " + deviceAddress, e);
        }
        return false;
    }

    private static final CompanionDeviceManager createManager(CompanionDeviceHelper helper) {
        // Returns null below API 26 or when the system service is not a CompanionDeviceManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Object manager = helper.context.getSystemService(Context.COMPANION_DEVICE_SERVICE);
            return (manager instanceof CompanionDeviceManager) ? (CompanionDeviceManager) manager : null;
        }
        return null;
    }

    private static final SharedPreferences createPrefs(CompanionDeviceHelper helper) {
        // MODE_PRIVATE keeps the address set readable only by this app.
        return helper.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
