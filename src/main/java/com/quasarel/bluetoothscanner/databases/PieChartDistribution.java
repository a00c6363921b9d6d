package com.quasarel.bluetoothscanner.databases;

import androidx.annotation.Keep;

import enums.EnumEntries;
import enums.EnumUtils;

@Keep

public enum  PieChartDistribution {
    PIE_CHART_DEVICE_GROUP, PIE_CHART_VENDOR, PIE_CHART_RSSI;
    public static EnumEntries getEntries() {return ENTRIES;}

    private static final EnumEntries ENTRIES = EnumUtils.enumEntries(values());
}
