/*
 * Turns the filter dialog's controls into a FilterCriteria and then keeps or hides scanned devices
 * by it. Each apply method reads one widget and stores its value on the criteria. When that widget
 * is set, the method also marks the criteria active and adds one to activeCount. None of them
 * resets an unset value, so earlier values stay unless the criteria starts out clean.
 * filterDevices then runs every match check on each device, writes the combined result to the
 * device's visible flag, and returns a new list of the visible ones.
 */
package app.bluetooth;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.quasarel.bluetoothscanner.hosts.BtProperty;
import com.quasarel.bluetoothscanner.hosts.DeviceGroups;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public abstract class DeviceListFilter {

    /**
     * Spinner position 0 means all time and is not counted as an active filter. Positions beyond 3
     * leave the previous period unchanged.
     */
    public static final void applyTimePeriodSpinner(@NotNull FilterCriteria filters, @NotNull Spinner spinnerFilter) {
        // checkNotNullParameter throws at once when a null is passed, naming the parameter.
        Intrinsics.checkNotNullParameter(filters, "filters");
        Intrinsics.checkNotNullParameter(spinnerFilter, "spinnerFilter");
        int selectedPos = spinnerFilter.getSelectedItemPosition();
        // The count happens before the switch, so a position above 3 still marks the filter active
        // and adds one, even though it leaves the period as it was. For example, position 2 adds
        // one and sets SEVEN_DAYS.
        if (selectedPos > 0) {
            filters.setActive(true);
            // activeCount grows by one for each set control. Starting from 0, a chosen period plus
            // a name text gives 2.
            int count = filters.getActiveCount();
            filters.setActiveCount(count + 1);
        }

        switch(selectedPos) {
            case 0:
                filters.setTimePeriod(TimeFilter.ALL);
                break;
            case 1:
                filters.setTimePeriod(TimeFilter.TODAY);
                break;
            case 2:
                filters.setTimePeriod(TimeFilter.SEVEN_DAYS);
                break;
            case 3:
                filters.setTimePeriod(TimeFilter.THIRTY_DAYS);
        }

    }

    /**
     * An unchecked switch leaves the earlier flag value as it was rather than clearing it.
     */
    public static final void applyExcludeUnknownNameSwitch(@NotNull FilterCriteria filters, @NotNull Switch switchFilterExcludeUnknownName) {
        Intrinsics.checkNotNullParameter(filters, "filters");
        Intrinsics.checkNotNullParameter(switchFilterExcludeUnknownName, "switchFilterExcludeUnknownName");
        // Only the checked state is acted on, so this flag is set here but never cleared here.
        if (switchFilterExcludeUnknownName.isChecked()) {
            filters.setExcludeUnknownName(true);
            filters.setActive(true);
            int count = filters.getActiveCount();
            filters.setActiveCount(count + 1);
        }

    }

    public static final void applyExcludeUnknownVendorSwitch(@NotNull FilterCriteria filters, @NotNull Switch switchFilterExcludeUnknownVendor) {
        Intrinsics.checkNotNullParameter(filters, "filters");
        Intrinsics.checkNotNullParameter(switchFilterExcludeUnknownVendor, "switchFilterExcludeUnknownVendor");
        // Same pattern as the unknown-name switch: checked sets the flag and counts it, unchecked
        // leaves it as it was.
        if (switchFilterExcludeUnknownVendor.isChecked()) {
            filters.setExcludeUnknownVendor(true);
            filters.setActive(true);
            int count = filters.getActiveCount();
            filters.setActiveCount(count + 1);
        }

    }

    public static final void applyHostNewSwitch(@NotNull FilterCriteria filters, @NotNull Switch switchFilterIsHostNew) {
        Intrinsics.checkNotNullParameter(filters, "filters");
        Intrinsics.checkNotNullParameter(switchFilterIsHostNew, "switchFilterIsHostNew");
        // Checked sets the new-host flag and counts it; unchecked leaves any earlier true in
        // place.
        if (switchFilterIsHostNew.isChecked()) {
            filters.setHostNew(true);
            filters.setActive(true);
            int count = filters.getActiveCount();
            filters.setActiveCount(count + 1);
        }

    }

    public static final void applyMacText(@NotNull FilterCriteria filters, @NotNull EditText etMacTextFilter) {
        Intrinsics.checkNotNullParameter(filters, "filters");
        Intrinsics.checkNotNullParameter(etMacTextFilter, "etMacTextFilter");
        // An empty field keeps whatever MAC text was set before and does not count as active.
        if (etMacTextFilter.getText().length() > 0) {
            filters.setMacText(etMacTextFilter.getText().toString());
            filters.setActive(true);
            int count = filters.getActiveCount();
            filters.setActiveCount(count + 1);
        }

    }

    public static final void applyNameText(@NotNull FilterCriteria filters, @NotNull EditText etNameTextFilter) {
        Intrinsics.checkNotNullParameter(filters, "filters");
        Intrinsics.checkNotNullParameter(etNameTextFilter, "etNameTextFilter");
        // As with the MAC field, an empty name field leaves the earlier name text in place and is
        // not counted.
        if (etNameTextFilter.getText().length() > 0) {
            filters.setNameText(etNameTextFilter.getText().toString());
            filters.setActive(true);
            int count = filters.getActiveCount();
            filters.setActiveCount(count + 1);
        }

    }

    /**
     * Unchecking removes the group but does not lower activeCount. An empty group set means no
     * group restriction.
     */
    public static final void applyDeviceGroupSwitch(@NotNull FilterCriteria filters, @NotNull Switch switchFilter, @NotNull DeviceGroups deviceGroup) {
        Intrinsics.checkNotNullParameter(filters, "filters");
        Intrinsics.checkNotNullParameter(switchFilter, "switchFilter");
        Intrinsics.checkNotNullParameter(deviceGroup, "deviceGroup");
        // Each checked group switch counts separately, so three checked group switches add 3 to
        // activeCount.
        if (switchFilter.isChecked()) {
            filters.getDeviceGroups().add(deviceGroup);
            filters.setActive(true);
            int count = filters.getActiveCount();
            filters.setActiveCount(count + 1);
        } else {
            // Removing a group that is not in the collection changes nothing.
            filters.getDeviceGroups().remove(deviceGroup);
        }
    }

    /**
     * Each step lowers the threshold by 10: position 3 gives -30. Position 0 gives 0, which
     * matchesRssiThreshold treats as off.
     */
    public static final void applyRssiSpinner(@NotNull FilterCriteria filters, @NotNull Spinner spinnerFilter) {
        Intrinsics.checkNotNullParameter(filters, "filters");
        Intrinsics.checkNotNullParameter(spinnerFilter, "spinnerFilter");
        int selectedPos = spinnerFilter.getSelectedItemPosition();
        // Any position above 0 is counted, including positions above 8 that the switch below does
        // not handle.
        if (selectedPos > 0) {
            filters.setActive(true);
            int count = filters.getActiveCount();
            filters.setActiveCount(count + 1);
        }

        // Positions 1 to 8 map to -10 through -80. Positions above 8 leave the earlier threshold
        // as it was.
        switch(selectedPos) {
            case 0:
                filters.setRssiThreshold(0);
                break;
            case 1:
                filters.setRssiThreshold(-10);
                break;
            case 2:
                filters.setRssiThreshold(-20);
                break;
            case 3:
                filters.setRssiThreshold(-30);
                break;
            case 4:
                filters.setRssiThreshold(-40);
                break;
            case 5:
                filters.setRssiThreshold(-50);
                break;
            case 6:
                filters.setRssiThreshold(-60);
                break;
            case 7:
                filters.setRssiThreshold(-70);
                break;
            case 8:
                filters.setRssiThreshold(-80);
        }

    }

    public static final void applyVendorText(@NotNull FilterCriteria filters, @NotNull EditText etVendorTextFilter) {
        Intrinsics.checkNotNullParameter(filters, "filters");
        Intrinsics.checkNotNullParameter(etVendorTextFilter, "etVendorTextFilter");
        // The text is stored as typed. The "***" case is only told apart later, in
        // matchesVendorText.
        if (etVendorTextFilter.getText().length() > 0) {
            filters.setVendorText(etVendorTextFilter.getText().toString());
            filters.setActive(true);
            int count = filters.getActiveCount();
            filters.setActiveCount(count + 1);
        }

    }

    @NotNull
    public static final List filterDevices(@NotNull List devices, @NotNull FilterCriteria filters) {
        Intrinsics.checkNotNullParameter(devices, "devices");
        Intrinsics.checkNotNullParameter(filters, "filters");
        // The result is a new list. The input list itself is not changed; only each device's
        // visible flag is.
        List filteredDevices = Collections.synchronizedList(new ArrayList<BtProperty>());
        // Iterating a synchronized list has to hold its lock, otherwise concurrent additions could
        // break the iterator.
        synchronized (devices) {
            ListIterator iterator = devices.listIterator();

            while(iterator.hasNext()) {
                BtProperty passiveDevice = (BtProperty)iterator.next();
                // All nine checks run for every device, even after one has failed. Apart from
                // logging a parse error, each one only reads its inputs.
                boolean visibleTime = matchesTimePeriod(filters, passiveDevice);
                boolean visibleGroup = matchesDeviceGroup(filters, passiveDevice);
                boolean visibleHostNew = matchesHostNew(filters, passiveDevice);
                boolean visibleExcludeUnknownName = matchesExcludeUnknownName(filters, passiveDevice);
                boolean visibleExcludeUnknownVendor = matchesExcludeUnknownVendor(filters, passiveDevice);
                boolean visibleMac = matchesMacText(filters, passiveDevice);
                boolean visibleName = matchesNameText(filters, passiveDevice);
                boolean visibleRssi = matchesRssiThreshold(filters, passiveDevice);
                boolean visibleVendor = matchesVendorText(filters, passiveDevice);
                // A device is kept only if every individual filter passes. Inactive filters always
                // return true.
                passiveDevice.setVisible(visibleTime && visibleGroup &&
                        visibleHostNew && visibleExcludeUnknownName &&
                        visibleExcludeUnknownVendor && visibleMac &&
                        visibleName && visibleRssi &&
                        visibleVendor);
                // The flag is written first and then read back, so the returned list matches each
                // device's stored visibility.
                if (passiveDevice.getVisible())
                    filteredDevices.add(passiveDevice);
            }
        }

        return filteredDevices;
    }

    /**
     * TODAY means the last 24 hours rather than since midnight. SEVEN_DAYS subtracts 604,800,000
     * ms from now. Any other value gives 0, so every timestamp passes.
     */
    private static long getCutoffMillis(TimeFilter timeFilter) {
        // The clock is read on every call, and matchesTimePeriod calls this once per device, so
        // devices in one pass can get cutoffs a few milliseconds apart.
        long cutoff = Calendar.getInstance().getTimeInMillis();

        switch (timeFilter) {
            // 86,400,000 still fits in an int. The longer spans use a long literal so they cannot
            // overflow.
            case TODAY: cutoff = cutoff - 1000 * 60 * 60 * 24; break;
            case SEVEN_DAYS: cutoff = cutoff - 1000L * 60 * 60 * 24 * 7; break;
            // 30 days is 2,592,000,000 ms, which is larger than the int range; the 1000L literal
            // makes the product a long.
            case THIRTY_DAYS: cutoff = cutoff - 1000L * 60 * 60 * 24 * 30; break;
            // matchesTimePeriod never passes ALL here, because it handles ALL before this call.
            default: cutoff = 0;
        }

        return cutoff;
    }

    private static boolean matchesTimePeriod(FilterCriteria filters, BtProperty passiveDevice) {
        long cutoff = 0;
        // Example: with TODAY and a current time of 100,000,000 ms, the cutoff is 13,600,000. A
        // device first seen at exactly 13,600,000 passes, because the comparison uses >=.
        if (filters.getTimePeriod() != TimeFilter.ALL) {
            try {
                cutoff = getCutoffMillis(filters.getTimePeriod());
                // The first-seen timestamp is parsed as epoch milliseconds. A value that cannot be
                // parsed keeps the device visible.
                long firstSeenMillis = Long.parseLong(passiveDevice.getFirstSeenTimeStamp());
                return firstSeenMillis >= cutoff;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return true;
            }
        } else {
            return true;
        }
    }

    private static boolean matchesDeviceGroup(FilterCriteria filters, BtProperty passiveDevice) {
        boolean visible = true;

        // An empty group set lets every device through. Otherwise the device's group must be in
        // the set, so a set holding only group A hides a device in group B.
        if (!filters.getDeviceGroups().isEmpty()) {
            DeviceGroups deviceGroupInProperties = passiveDevice.getDeviceGroup();
            visible = filters.getDeviceGroups().contains(deviceGroupInProperties);
        }

        return visible;
    }

    private static boolean matchesExcludeUnknownName(FilterCriteria filters, BtProperty passiveDevice) {
        boolean visible = true;

        if (filters.isExcludeUnknownName()) {
            // Only a name of length zero counts as unknown; a name made only of spaces still
            // passes.
            visible = passiveDevice.getName().length() > 0;
        }

        return visible;
    }

    private static boolean matchesExcludeUnknownVendor(FilterCriteria filters, BtProperty passiveDevice) {
        boolean visible = true;

        if (filters.isExcludeUnknownVendor()) {
            // Same rule for the manufacturer: only an empty string is treated as unknown.
            visible = passiveDevice.getManufacturer().length() > 0;
        }

        return visible;
    }

    private static boolean matchesHostNew(FilterCriteria filters, BtProperty passiveDevice) {
        boolean visible = true;

        if (filters.isHostNew()) {
            // With the flag on, only devices that report themselves as new stay visible.
            visible = passiveDevice.isDeviceNew();
        }

        return visible;
    }

    private static boolean matchesMacText(FilterCriteria filters, BtProperty passiveDevice) {
        boolean visible = true;

        // Both sides are upper-cased with Locale.US and then matched case-sensitively, which
        // amounts to a case-insensitive substring match. For example, "ab:c" finds "AB:CD:...".
        if (filters.getMacText().length() > 0) {
            // Locale.US keeps upper-casing the same on every device language, so letters such as
            // "i" always map to "I".
            String macAddr = passiveDevice.getMac().toUpperCase(Locale.US);
            String filterMacAddr = filters.getMacText().toUpperCase(Locale.US);
            visible = StringsKt.contains(macAddr, filterMacAddr, false);
        }

        return visible;
    }

    private static boolean matchesNameText(FilterCriteria filters, BtProperty passiveDevice) {
        boolean visible = true;

        if (filters.getNameText().length() > 0) {
            // Matches any part of the name regardless of case, so the filter "buds" keeps a device
            // named "Galaxy Buds".
            String deviceName = passiveDevice.getName().toUpperCase(Locale.US);
            String filterDeviceName = filters.getNameText().toUpperCase(Locale.US);
            visible = StringsKt.contains(deviceName, filterDeviceName, false);
        }

        return visible;
    }

    private static boolean matchesRssiThreshold(FilterCriteria filters, BtProperty passiveDevice) {
        boolean visible = true;

        // Only negative thresholds filter. A device passes only if its RSSI is strictly above the
        // threshold, so with -30 a reading of -30 is hidden and -29 is shown.
        if (filters.getRssiThreshold() < 0) {
            try {
                int rssiInProperties = passiveDevice.getRssi();
                int thresholdInFilters = filters.getRssiThreshold();
                // Example: with a threshold of -50, a reading of -49 is shown and -50 is hidden.
                visible = rssiInProperties > thresholdInFilters;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                visible = true;
            }
        }

        return visible;
    }

    private static boolean matchesVendorText(FilterCriteria filters, BtProperty passiveDevice) {
        boolean visible = true;
        String vendorName = "";
        String filterVendorName = "";

        if (filters.getVendorText().length() > 0) {
            String searchWord = filters.getVendorText();

            // The literal "***" is a special search that keeps only devices whose manufacturer is
            // empty.
            if (searchWord.equals("***")) {
                visible = (passiveDevice.getManufacturer().toUpperCase(Locale.US).length() == 0);
            } else {
                vendorName = passiveDevice.getManufacturer().toUpperCase(Locale.US);
                filterVendorName = filters.getVendorText().toUpperCase(Locale.US);
                // A case-insensitive substring match, like the MAC and name checks; the filter
                // "sam" keeps a manufacturer "Samsung".
                visible = StringsKt.contains(vendorName, filterVendorName, false);
            }
        }

        return visible;
    }

}
