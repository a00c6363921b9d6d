/*
 * Wraps a form laid out in a ScrollView: three text fields, two images, three spinners and eleven
 * switches. bind looks each one up by id in a fixed order, stops at the first null and reports
 * that id through a NullPointerException; only when all nineteen are present does it build the
 * binding. The root is stored twice, as the private root and as the public scrollView field.
 * Nothing here listens to the widgets or holds any state beyond the references, so callers read
 * and wire them directly.
 */
package app.ui.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;

import com.quasarel.bluetoothscanner.R;

import androidx.viewbinding.ViewBindings;

public final class FiltersTabBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * The three EditText fields share a type, so their order in the constructor call decides which
   * view lands in which field.
   */
  @NonNull
  public final EditText etMacTextFilter;

  @NonNull
  public final EditText etNameTextFilter;

  @NonNull
  public final EditText etVendorTextFilter;

  /**
   * Both ImageView fields are required like the rest, so the layout must contain them;
   * findViewById-style lookups find views whatever their visibility.
   */
  @NonNull
  public final ImageView ivProIconInlineFilters;

  @NonNull
  public final ImageView ivProIconSignalStrength;

  /**
   * Same object as rootView; exposing it here gives callers the root as a public field as well as
   * through getRoot.
   */
  @NonNull
  public final ScrollView scrollView;

  /**
   * No adapter, selection or listener is attached to the three Spinners here; the binding only
   * holds the references.
   */
  @NonNull
  public final Spinner spinnerDateRangeFilter;

  @NonNull
  public final Spinner spinnerOrdering;

  @NonNull
  public final Spinner spinnerSignalStrength;

  /**
   * Eleven Switch fields run from switchExcludeUnknownName to switchReverseOrder; adding a switch
   * means adding a field, a constructor parameter, an assignment and a lookup, all kept in
   * matching order.
   */
  @NonNull
  public final Switch switchExcludeUnknownName;

  @NonNull
  public final Switch switchExcludeUnknownVendor;

  @NonNull
  public final Switch switchFilterAudioVideoGroup;

  @NonNull
  public final Switch switchFilterComputerGroup;

  @NonNull
  public final Switch switchFilterHealthGroup;

  @NonNull
  public final Switch switchFilterIsHostNew;

  @NonNull
  public final Switch switchFilterPeripheral;

  @NonNull
  public final Switch switchFilterPhoneGroup;

  @NonNull
  public final Switch switchFilterUnknown;

  @NonNull
  public final Switch switchFilterWearableGroup;

  @NonNull
  public final Switch switchReverseOrder;

  /**
   * Parameters are positional, and eleven of them are Switches, so swapping two of those compiles
   * and silently binds each field to the other's view.
   */
  private FiltersTabBinding(@NonNull ScrollView rootView, @NonNull EditText etMacTextFilter,
      @NonNull EditText etNameTextFilter, @NonNull EditText etVendorTextFilter,
      @NonNull ImageView ivProIconInlineFilters, @NonNull ImageView ivProIconSignalStrength,
      @NonNull ScrollView scrollView, @NonNull Spinner spinnerDateRangeFilter,
      @NonNull Spinner spinnerOrdering, @NonNull Spinner spinnerSignalStrength,
      @NonNull Switch switchExcludeUnknownName, @NonNull Switch switchExcludeUnknownVendor,
      @NonNull Switch switchFilterAudioVideoGroup, @NonNull Switch switchFilterComputerGroup,
      @NonNull Switch switchFilterHealthGroup, @NonNull Switch switchFilterIsHostNew,
      @NonNull Switch switchFilterPeripheral, @NonNull Switch switchFilterPhoneGroup,
      @NonNull Switch switchFilterUnknown, @NonNull Switch switchFilterWearableGroup,
      @NonNull Switch switchReverseOrder) {
    this.rootView = rootView;
    this.etMacTextFilter = etMacTextFilter;
    this.etNameTextFilter = etNameTextFilter;
    this.etVendorTextFilter = etVendorTextFilter;
    this.ivProIconInlineFilters = ivProIconInlineFilters;
    this.ivProIconSignalStrength = ivProIconSignalStrength;
    this.scrollView = scrollView;
    this.spinnerDateRangeFilter = spinnerDateRangeFilter;
    this.spinnerOrdering = spinnerOrdering;
    this.spinnerSignalStrength = spinnerSignalStrength;
    this.switchExcludeUnknownName = switchExcludeUnknownName;
    this.switchExcludeUnknownVendor = switchExcludeUnknownVendor;
    this.switchFilterAudioVideoGroup = switchFilterAudioVideoGroup;
    this.switchFilterComputerGroup = switchFilterComputerGroup;
    this.switchFilterHealthGroup = switchFilterHealthGroup;
    this.switchFilterIsHostNew = switchFilterIsHostNew;
    this.switchFilterPeripheral = switchFilterPeripheral;
    this.switchFilterPhoneGroup = switchFilterPhoneGroup;
    this.switchFilterUnknown = switchFilterUnknown;
    this.switchFilterWearableGroup = switchFilterWearableGroup;
    this.switchReverseOrder = switchReverseOrder;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FiltersTabBinding bind(@NonNull View rootView) {
    // Each lookup sets its id first, so a missing view breaks out with the id to report.
    int id;
    missingId: {
      // Lookups run in field order, so when several views are missing, the earliest one listed
      // here is the one reported.
      id = R.id.etMacTextFilter;
      EditText etMacTextFilter = ViewBindings.findChildViewById(rootView, id);
      if (etMacTextFilter == null) {
        break missingId;
      }

      id = R.id.etNameTextFilter;
      EditText etNameTextFilter = ViewBindings.findChildViewById(rootView, id);
      if (etNameTextFilter == null) {
        break missingId;
      }

      id = R.id.etVendorTextFilter;
      EditText etVendorTextFilter = ViewBindings.findChildViewById(rootView, id);
      if (etVendorTextFilter == null) {
        break missingId;
      }

      id = R.id.ivProIconInlineFilters;
      ImageView ivProIconInlineFilters = ViewBindings.findChildViewById(rootView, id);
      if (ivProIconInlineFilters == null) {
        break missingId;
      }

      id = R.id.ivProIconSignalStrength;
      ImageView ivProIconSignalStrength = ViewBindings.findChildViewById(rootView, id);
      if (ivProIconSignalStrength == null) {
        break missingId;
      }

      // The root cast sits between the lookups, so a root that is not a ScrollView throws
      // ClassCastException only after the five lookups above succeed and before the spinner
      // lookups run.
      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.spinnerDateRangeFilter;
      Spinner spinnerDateRangeFilter = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDateRangeFilter == null) {
        break missingId;
      }

      id = R.id.spinnerOrdering;
      Spinner spinnerOrdering = ViewBindings.findChildViewById(rootView, id);
      if (spinnerOrdering == null) {
        break missingId;
      }

      id = R.id.spinnerSignalStrength;
      Spinner spinnerSignalStrength = ViewBindings.findChildViewById(rootView, id);
      if (spinnerSignalStrength == null) {
        break missingId;
      }

      id = R.id.switchExcludeUnknownName;
      Switch switchExcludeUnknownName = ViewBindings.findChildViewById(rootView, id);
      if (switchExcludeUnknownName == null) {
        break missingId;
      }

      id = R.id.switchExcludeUnknownVendor;
      Switch switchExcludeUnknownVendor = ViewBindings.findChildViewById(rootView, id);
      if (switchExcludeUnknownVendor == null) {
        break missingId;
      }

      id = R.id.switchFilterAudioVideoGroup;
      Switch switchFilterAudioVideoGroup = ViewBindings.findChildViewById(rootView, id);
      if (switchFilterAudioVideoGroup == null) {
        break missingId;
      }

      id = R.id.switchFilterComputerGroup;
      Switch switchFilterComputerGroup = ViewBindings.findChildViewById(rootView, id);
      if (switchFilterComputerGroup == null) {
        break missingId;
      }

      id = R.id.switchFilterHealthGroup;
      Switch switchFilterHealthGroup = ViewBindings.findChildViewById(rootView, id);
      if (switchFilterHealthGroup == null) {
        break missingId;
      }

      id = R.id.switchFilterIsHostNew;
      Switch switchFilterIsHostNew = ViewBindings.findChildViewById(rootView, id);
      if (switchFilterIsHostNew == null) {
        break missingId;
      }

      id = R.id.switchFilterPeripheral;
      Switch switchFilterPeripheral = ViewBindings.findChildViewById(rootView, id);
      if (switchFilterPeripheral == null) {
        break missingId;
      }

      id = R.id.switchFilterPhoneGroup;
      Switch switchFilterPhoneGroup = ViewBindings.findChildViewById(rootView, id);
      if (switchFilterPhoneGroup == null) {
        break missingId;
      }

      id = R.id.switchFilterUnknown;
      Switch switchFilterUnknown = ViewBindings.findChildViewById(rootView, id);
      if (switchFilterUnknown == null) {
        break missingId;
      }

      id = R.id.switchFilterWearableGroup;
      Switch switchFilterWearableGroup = ViewBindings.findChildViewById(rootView, id);
      if (switchFilterWearableGroup == null) {
        break missingId;
      }

      id = R.id.switchReverseOrder;
      Switch switchReverseOrder = ViewBindings.findChildViewById(rootView, id);
      if (switchReverseOrder == null) {
        break missingId;
      }

      // The root is cast again here for the private field, and it is the same object as
      // scrollView.
      return new FiltersTabBinding((ScrollView) rootView, etMacTextFilter, etNameTextFilter,
          etVendorTextFilter, ivProIconInlineFilters, ivProIconSignalStrength, scrollView,
          spinnerDateRangeFilter, spinnerOrdering, spinnerSignalStrength, switchExcludeUnknownName,
          switchExcludeUnknownVendor, switchFilterAudioVideoGroup, switchFilterComputerGroup,
          switchFilterHealthGroup, switchFilterIsHostNew, switchFilterPeripheral,
          switchFilterPhoneGroup, switchFilterUnknown, switchFilterWearableGroup,
          switchReverseOrder);
    }
    // getResourceName throws Resources.NotFoundException if id is not a known resource, which
    // would replace the missing-view message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
