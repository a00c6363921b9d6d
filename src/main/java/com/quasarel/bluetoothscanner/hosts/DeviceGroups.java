package com.quasarel.bluetoothscanner.hosts;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@Keep
public enum DeviceGroups {
    /**
     * Default group of a new BtProperty.
     */
    UNKNOWN,
    COMPUTER_GROUP,
    PHONE_GROUP,
    HEALTH_GROUP,
    WEARABLE_GROUP,
    AUDIO_VIDEO_GROUP,
    PERIPHERAL_GROUP,
    CUSTOM_VEHICLE_GROUP,
    CUSTOM_SMART_HOME_GROUP;

    private static final EnumEntries ENTRIES;

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    static {
        // Built once at class load from values(), in declaration order.
        ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
