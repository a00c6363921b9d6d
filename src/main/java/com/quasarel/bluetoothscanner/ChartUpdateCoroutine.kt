/*
 * Builds chart data off the main thread, applies it to the activity's charts and then closes a
 * progress dialog. runCoroutine computes a ChartTabData on Dispatchers.Default through
 * PieChartDataCoroutine. The view updates after withContext run back in the caller's context, so
 * the caller must be in a context that may touch views.
 */
package com.quasarel.bluetoothscanner

import androidx.appcompat.app.AlertDialog
import com.quasarel.bluetoothscanner.databases.PieChartDistribution
import com.quasarel.bluetoothscanner.hosts.BtProperty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChartUpdateCoroutine (
    private val text: String,
    private val activity: MainActivity,
    private val textSize: Float,
    private val dialog: AlertDialog
){
    suspend fun runCoroutine(){
        // Starts empty and goes to PieChartDataCoroutine as the list for the bar data path, then
        // on to onChartDataUpdated.
        val updatedDeviceList = ArrayList<BtProperty>()

        val chartData = withContext(Dispatchers.Default){
            PieChartDataCoroutine(activity, text, updatedDeviceList, textSize).runCoroutine()
        }

        // An empty text leads to the bar data path. Any other text updates the three pie charts
        // from the same ChartTabData.
        if (text.isEmpty()) {
            activity.onChartDataUpdated(chartData, updatedDeviceList, textSize)
        }
        else {
            activity.updatePieChart(activity.contentMainBinding.tabCharts.pieChartDeviceGroupDistribution, chartData, PieChartDistribution.PIE_CHART_DEVICE_GROUP, textSize)
            activity.updatePieChart(activity.contentMainBinding.tabCharts.pieChartVendorDistribution, chartData, PieChartDistribution.PIE_CHART_VENDOR, textSize)
            activity.updatePieChart(activity.contentMainBinding.tabCharts.pieChartRssiDistribution, chartData, PieChartDistribution.PIE_CHART_RSSI, textSize)
        }
        // Skipped when the activity is finishing, so a late result does not touch the dialog of a
        // closing activity.
        if (dialog.isShowing && !activity.isFinishing) {
            dialog.dismiss()
        }
    }
}
