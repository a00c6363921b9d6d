package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.DeviceGroups;

import java.util.EnumSet;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the filter settings that DeviceListFilter fills in and applies. The defaults (no groups,
 * TimeFilter.ALL, empty texts, RSSI 0, all flags false) make every filter a pass-through, so a
 * fresh instance hides nothing.
 */
public final class FilterCriteria {
    private EnumSet deviceGroups;
    private TimeFilter timePeriod;
    /**
     * Only ever raised by the DeviceListFilter apply methods, one per enabled control. Nothing there
     * lowers it or clears active, so reusing one instance across passes keeps adding up.
     */
    private int activeCount;
    private boolean active;

    private boolean excludeUnknownName;
    private boolean excludeUnknownVendor;
    private boolean hostNew;
    private int rssiThreshold;
    private String macText;
    private String nameText;
    private String vendorText;

    public FilterCriteria() {
        deviceGroups = EnumSet.noneOf(DeviceGroups.class);
        timePeriod = TimeFilter.ALL;
        nameText = "";
        macText = "";
        vendorText = "";
    }

    /**
     * Returns the live set, not a copy. DeviceListFilter adds and removes groups through it directly.
     */
    public final EnumSet getDeviceGroups() {
        return this.deviceGroups;
    }

    public final TimeFilter getTimePeriod() {
        return this.timePeriod;
    }

    public final boolean isExcludeUnknownName() {
        return this.excludeUnknownName;
    }

    public final boolean isExcludeUnknownVendor() {
        return this.excludeUnknownVendor;
    }

    public final int getActiveCount() {
        return this.activeCount;
    }

    public final String getMacText() {
        return this.macText;
    }

    public final String getNameText() {
        return this.nameText;
    }

    public final boolean isHostNew() {
        return this.hostNew;
    }

    public final int getRssiThreshold() {
        return this.rssiThreshold;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final String getVendorText() {
        return this.vendorText;
    }

    public final void setTimePeriod(@NotNull TimeFilter timePeriod) {
        Intrinsics.checkNotNullParameter(timePeriod, "<set-?>");
        this.timePeriod = timePeriod;
    }

    public final void setExcludeUnknownName(boolean excludeUnknownName) {
        this.excludeUnknownName = excludeUnknownName;
    }

    public final void setExcludeUnknownVendor(boolean excludeUnknownVendor) {
        this.excludeUnknownVendor = excludeUnknownVendor;
    }

    public final void setActiveCount(int activeCount) {
        this.activeCount = activeCount;
    }

    /**
     * Null is rejected by the check below. An empty string is what turns the MAC filter off.
     */
    public final void setMacText(@NotNull String macText) {
        Intrinsics.checkNotNullParameter(macText, "<set-?>");
        this.macText = macText;
    }

    public final void setNameText(@NotNull String nameText) {
        Intrinsics.checkNotNullParameter(nameText, "<set-?>");
        this.nameText = nameText;
    }

    public final void setHostNew(boolean hostNew) {
        this.hostNew = hostNew;
    }

    public final void setRssiThreshold(int rssiThreshold) {
        this.rssiThreshold = rssiThreshold;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setVendorText(@NotNull String vendorText) {
        Intrinsics.checkNotNullParameter(vendorText, "<set-?>");
        this.vendorText = vendorText;
    }
}
