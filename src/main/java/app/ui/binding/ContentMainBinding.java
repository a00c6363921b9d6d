/*
 * Binds the main content layout, gathering plain views and six nested tab and status layouts into
 * one object. bind walks eighteen ids in a fixed order; for each nested layout it finds the
 * container view and at once binds it with that layout's own binding class, so the whole tree is
 * checked in one pass. Two lookups use framework ids, which a TabHost expects for its tab strip
 * and its content frame. The first missing id ends binding with a NullPointerException, and the
 * root is cast to ConstraintLayout only after every lookup has passed.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.quasarel.bluetoothscanner.R;
import com.quasarel.bluetoothscanner.gui.TextProgressBar;

import androidx.viewbinding.ViewBindings;

public final class ContentMainBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnAdapterInfo;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final ToggleButton btnStart;

  @NonNull
  public final LinearLayout linearLayoutThatDoesNotScroll;

  @NonNull
  public final RecyclerView lvScannedDevices;

  @NonNull
  public final AdView myAdView;

  @NonNull
  public final RelativeLayout relativeLayoutActivityMain;

  /**
   * This and the other nested binding fields are built by bind from the included container views,
   * so their views are already resolved when this object exists.
   */
  @NonNull
  public final StatusBinding statusLayout;

  @NonNull
  public final AboutBinding tabAbout;

  @NonNull
  public final BondedDevicesTabBinding tabBondedDevices;

  @NonNull
  public final ChartsBinding tabCharts;

  /**
   * Unlike the other tab fields, tabDevices is a bare LinearLayout with no binding class of its
   * own.
   */
  @NonNull
  public final LinearLayout tabDevices;

  @NonNull
  public final FiltersTabBinding tabFilters;

  @NonNull
  public final HistoryTabBinding tabHistory;

  @NonNull
  public final TabHost tabHostMain;

  /**
   * tabcontent and tabs are found by framework ids rather than app ids, matching the children
   * TabHost looks for during its setup.
   */
  @NonNull
  public final FrameLayout tabcontent;

  @NonNull
  public final TabWidget tabs;

  @NonNull
  public final TextProgressBar textProgressBar;

  /**
   * Arguments are positional and several share a type, such as the two Buttons and the two
   * LinearLayouts, so swapping same-typed arguments still compiles but wires the wrong views into
   * the fields.
   */
  private ContentMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnAdapterInfo,
      @NonNull Button btnClear, @NonNull ToggleButton btnStart,
      @NonNull LinearLayout linearLayoutThatDoesNotScroll,
      @NonNull RecyclerView lvScannedDevices, @NonNull AdView myAdView,
      @NonNull RelativeLayout relativeLayoutActivityMain, @NonNull StatusBinding statusLayout,
      @NonNull AboutBinding tabAbout, @NonNull BondedDevicesTabBinding tabBondedDevices,
      @NonNull ChartsBinding tabCharts, @NonNull LinearLayout tabDevices,
      @NonNull FiltersTabBinding tabFilters, @NonNull HistoryTabBinding tabHistory,
      @NonNull TabHost tabHostMain, @NonNull FrameLayout tabcontent, @NonNull TabWidget tabs,
      @NonNull TextProgressBar textProgressBar) {
    this.rootView = rootView;
    this.btnAdapterInfo = btnAdapterInfo;
    this.btnClear = btnClear;
    this.btnStart = btnStart;
    this.linearLayoutThatDoesNotScroll = linearLayoutThatDoesNotScroll;
    this.lvScannedDevices = lvScannedDevices;
    this.myAdView = myAdView;
    this.relativeLayoutActivityMain = relativeLayoutActivityMain;
    this.statusLayout = statusLayout;
    this.tabAbout = tabAbout;
    this.tabBondedDevices = tabBondedDevices;
    this.tabCharts = tabCharts;
    this.tabDevices = tabDevices;
    this.tabFilters = tabFilters;
    this.tabHistory = tabHistory;
    this.tabHostMain = tabHostMain;
    this.tabcontent = tabcontent;
    this.tabs = tabs;
    this.textProgressBar = textProgressBar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentMainBinding bind(@NonNull View rootView) {
    // Each lookup sets its id first, so a missing view breaks out with the id to report.
    int id;
    missingId: {
      id = R.id.btnAdapterInfo;
      Button btnAdapterInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnAdapterInfo == null) {
        break missingId;
      }

      id = R.id.btnClear;
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnStart;
      ToggleButton btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.linearLayoutThatDoesNotScroll;
      LinearLayout linearLayoutThatDoesNotScroll = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutThatDoesNotScroll == null) {
        break missingId;
      }

      id = R.id.lvScannedDevices;
      RecyclerView lvScannedDevices = ViewBindings.findChildViewById(rootView, id);
      if (lvScannedDevices == null) {
        break missingId;
      }

      id = R.id.myAdView;
      AdView myAdView = ViewBindings.findChildViewById(rootView, id);
      if (myAdView == null) {
        break missingId;
      }

      id = R.id.relativeLayoutActivityMain;
      RelativeLayout relativeLayoutActivityMain = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayoutActivityMain == null) {
        break missingId;
      }

      id = R.id.status_layout;
      View statusLayout = ViewBindings.findChildViewById(rootView, id);
      if (statusLayout == null) {
        break missingId;
      }
      // The nested bind runs before the later lookups, so a view missing inside the status layout
      // is reported ahead of any missing id further down this list.
      StatusBinding binding_statusLayout = StatusBinding.bind(statusLayout);

      id = R.id.tab_about;
      View tabAbout = ViewBindings.findChildViewById(rootView, id);
      if (tabAbout == null) {
        break missingId;
      }
      AboutBinding binding_tabAbout = AboutBinding.bind(tabAbout);

      id = R.id.tab_bonded_devices;
      View tabBondedDevices = ViewBindings.findChildViewById(rootView, id);
      if (tabBondedDevices == null) {
        break missingId;
      }
      // BondedDevicesTabBinding.bind throws its own NullPointerException naming its missing child,
      // so the error can come from that inner layout rather than from this one.
      BondedDevicesTabBinding binding_tabBondedDevices = BondedDevicesTabBinding.bind(tabBondedDevices);

      id = R.id.tab_charts;
      View tabCharts = ViewBindings.findChildViewById(rootView, id);
      if (tabCharts == null) {
        break missingId;
      }
      ChartsBinding binding_tabCharts = ChartsBinding.bind(tabCharts);

      id = R.id.tab_devices;
      LinearLayout tabDevices = ViewBindings.findChildViewById(rootView, id);
      if (tabDevices == null) {
        break missingId;
      }

      id = R.id.tab_filters;
      View tabFilters = ViewBindings.findChildViewById(rootView, id);
      if (tabFilters == null) {
        break missingId;
      }
      FiltersTabBinding binding_tabFilters = FiltersTabBinding.bind(tabFilters);

      id = R.id.tab_history;
      View tabHistory = ViewBindings.findChildViewById(rootView, id);
      if (tabHistory == null) {
        break missingId;
      }
      HistoryTabBinding binding_tabHistory = HistoryTabBinding.bind(tabHistory);

      id = R.id.tab_host_main;
      TabHost tabHostMain = ViewBindings.findChildViewById(rootView, id);
      if (tabHostMain == null) {
        break missingId;
      }

      // android.R.id.tabcontent is a platform id; getResourceName still resolves it, giving an
      // android-prefixed name in the error message.
      id = android.R.id.tabcontent;
      FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, id);
      if (tabcontent == null) {
        break missingId;
      }

      id = android.R.id.tabs;
      TabWidget tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.textProgressBar;
      TextProgressBar textProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (textProgressBar == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs last, so a root of the wrong type fails only after all
      // eighteen lookups and six nested binds have succeeded.
      return new ContentMainBinding((ConstraintLayout) rootView, btnAdapterInfo, btnClear, btnStart,
          linearLayoutThatDoesNotScroll, lvScannedDevices, myAdView, relativeLayoutActivityMain,
          binding_statusLayout, binding_tabAbout, binding_tabBondedDevices, binding_tabCharts,
          tabDevices, binding_tabFilters, binding_tabHistory, tabHostMain, tabcontent, tabs,
          textProgressBar);
    }
    // id still holds the value set just before the failed lookup, which is what the labelled break
    // relies on.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
