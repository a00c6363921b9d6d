/*
 * Builds a ChartTabData on the caller's thread: bar data from the given list when text is empty,
 * otherwise the group, vendor and RSSI pie data.
 */
package com.quasarel.bluetoothscanner

import app.connection.DeviceScanState
import com.quasarel.bluetoothscanner.databases.PieChartDistribution
import com.quasarel.bluetoothscanner.hosts.BtProperty

@Suppress("DEPRECATION")
internal class PieChartDataCoroutine(
    private val activity: MainActivity,
    private val text: String,
    private val list: ArrayList<BtProperty>,
    private val textSize: Float
){
    fun runCoroutine(): MainActivity.ChartTabData {
        val chartData = MainActivity.ChartTabData()
        if (text.isEmpty()) {
            chartData.barData = activity.buildBarData(list, textSize)
        } else {
            // While refreshing, the three pie charts come from the summary the scan database loads
            // for text; otherwise the activity builds them from textSize alone and text is not
            // used further.
            if (activity.isRefreshing) {
                val statistics: DeviceScanState = activity.scanDatabase.loadSummary(text)
                chartData.groupPieData = activity.createPieData(statistics, PieChartDistribution.PIE_CHART_DEVICE_GROUP, textSize)
                chartData.vendorPieData = activity.createPieData(statistics, PieChartDistribution.PIE_CHART_VENDOR, textSize)
                chartData.rssiPieData = activity.createPieData(statistics, PieChartDistribution.PIE_CHART_RSSI, textSize)
            } else {
                chartData.groupPieData = activity.buildGroupPieData(textSize)
                chartData.vendorPieData = activity.buildVendorPieData(textSize)
                chartData.rssiPieData = activity.buildRssiPieData(textSize)
            }
        }
        return chartData
    }
}
