package com.quasarel.bluetoothscanner

import app.connection.DeviceScanState
import com.quasarel.bluetoothscanner.databases.PieChartDistribution
import com.quasarel.bluetoothscanner.hosts.BtProperty

@Suppress("DEPRECATION")
internal class PieChartDataCoroutine(
    private val activity: MainActivity,
    private val text: String,
    private val list: ArrayList<BtProperty>,
    private val weight: Float
){
    fun runCoroutine(): MainActivity.ChartData2 {
        val chartData = MainActivity.ChartData2()
        // With an empty text only barData is set, and the pie fields keep their defaults.
        if (text.isEmpty()) {
            chartData.barData = activity.buildBarData(list, weight)
        } else {
            // While refreshing, one summary loaded for text feeds all three pies, in the order
            // device group, vendor, RSSI.
            if (activity.isRefreshing) {
                val sdb = activity.sdb
                val statistics: DeviceScanState = sdb.loadSummary(text)
                chartData.pieData = activity.createPieData(statistics, PieChartDistribution.PIE_CHART_DEVICE_GROUP, weight)
                chartData.pieDataSecond = activity.createPieData(statistics, PieChartDistribution.PIE_CHART_VENDOR, weight)
                chartData.pieDataThird = activity.createPieData(statistics, PieChartDistribution.PIE_CHART_RSSI, weight)
            } else {
                // Outside a refresh the pies come from the activity's own builders, with no
                // database query.
                chartData.pieData = activity.buildPieDataA(weight)
                chartData.pieDataSecond = activity.buildPieDataC(weight)
                chartData.pieDataThird = activity.buildPieDataB(weight)
            }
        }
        return chartData
    }
}
