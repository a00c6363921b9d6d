package com.quasarel.bluetoothscanner.databases;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@Keep

public enum  PieChartDistribution {
    PIE_CHART_DEVICE_GROUP, PIE_CHART_VENDOR, PIE_CHART_RSSI;
    public static EnumEntries getEntries() {return ENTRIES;}

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
