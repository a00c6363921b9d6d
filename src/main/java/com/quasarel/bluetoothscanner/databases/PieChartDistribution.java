/*
 * Lists three ways to group pie chart data. @Keep stops shrinking from renaming or removing them.
 */
package com.quasarel.bluetoothscanner.databases;

import androidx.annotation.Keep;

@Keep
public enum PieChartDistribution {
    PIE_CHART_DEVICE_GROUP, PIE_CHART_VENDOR, PIE_CHART_RSSI;
}
