/*
 * Binds the views of a charts screen rooted at a ScrollView: an update button, one bar chart,
 * three pie charts and a warning text view. bind checks six IDs in a fixed order and builds the
 * instance only if all six are found. Otherwise it throws a NullPointerException that names the
 * first missing ID.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.quasarel.bluetoothscanner.R;

public final class ChartsBinding {
  private final ScrollView rootView;

  public final @NonNull Button buttonUpdateCharts;

  /**
   * BarChart and PieChart come from the MPAndroidChart library, so the layout must declare views
   * of those classes under these IDs.
   */
  public final @NonNull BarChart chartBarAllDevices;

  public final @NonNull PieChart pieChartDeviceGroupDistribution;

  public final @NonNull PieChart pieChartRssiDistribution;

  public final @NonNull PieChart pieChartVendorDistribution;

  public final @NonNull TextView textPieChartPaidWarning;

  private ChartsBinding(@NonNull ScrollView rootView, @NonNull Button buttonUpdateCharts,
      @NonNull BarChart chartBarAllDevices, @NonNull PieChart pieChartDeviceGroupDistribution,
      @NonNull PieChart pieChartRssiDistribution, @NonNull PieChart pieChartVendorDistribution,
      @NonNull TextView textPieChartPaidWarning) {
    this.rootView = rootView;
    this.buttonUpdateCharts = buttonUpdateCharts;
    this.chartBarAllDevices = chartBarAllDevices;
    this.pieChartDeviceGroupDistribution = pieChartDeviceGroupDistribution;
    this.pieChartRssiDistribution = pieChartRssiDistribution;
    this.pieChartVendorDistribution = pieChartVendorDistribution;
    this.textPieChartPaidWarning = textPieChartPaidWarning;
  }

  public static @NonNull ChartsBinding bind(@NonNull View rootView) {
    int id;
    // The first failed lookup breaks to the error path with id still set to that lookup's ID. For
    // example, a layout without pieChartRSSIDistribution fails on the fourth check, after the
    // button, the bar chart and the device group chart were found.
    missingId: {
      id = R.id.btnUpdateCharts;
      Button buttonUpdateCharts = ViewBindings.findChildViewById(rootView, id);
      if (buttonUpdateCharts == null) {
        break missingId;
      }

      id = R.id.chartBarAllDevices;
      BarChart chartBarAllDevices = ViewBindings.findChildViewById(rootView, id);
      if (chartBarAllDevices == null) {
        break missingId;
      }

      id = R.id.pieChartDeviceGroupDistribution;
      PieChart pieChartDeviceGroupDistribution = ViewBindings.findChildViewById(rootView, id);
      if (pieChartDeviceGroupDistribution == null) {
        break missingId;
      }

      // The layout ID is pieChartRSSIDistribution while the field is pieChartRssiDistribution;
      // lookup goes by the ID, so renaming the ID means changing the layout as well.
      id = R.id.pieChartRSSIDistribution;
      PieChart pieChartRssiDistribution = ViewBindings.findChildViewById(rootView, id);
      if (pieChartRssiDistribution == null) {
        break missingId;
      }

      id = R.id.pieChartVendorDistribution;
      PieChart pieChartVendorDistribution = ViewBindings.findChildViewById(rootView, id);
      if (pieChartVendorDistribution == null) {
        break missingId;
      }

      id = R.id.textViewPieChartPaidWarning;
      TextView textPieChartPaidWarning = ViewBindings.findChildViewById(rootView, id);
      if (textPieChartPaidWarning == null) {
        break missingId;
      }

      // The cast assumes the root is a ScrollView; any other root type throws ClassCastException
      // here, after all children were found.
      return new ChartsBinding((ScrollView) rootView, buttonUpdateCharts, chartBarAllDevices,
          pieChartDeviceGroupDistribution, pieChartRssiDistribution, pieChartVendorDistribution,
          textPieChartPaidWarning);
    }
    // Converts the failing numeric ID into its package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
