/*
 * Wraps a tab layout whose root is a LinearLayout holding two buttons and a RecyclerView. bind
 * looks the three children up by id in a fixed order and builds the binding only if all of them
 * exist. The first missing id in that order is the one named in the thrown NullPointerException.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quasarel.bluetoothscanner.R;

import androidx.viewbinding.ViewBindings;

public final class BondedDevicesTabBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnOpenBtSettings;

  @NonNull
  public final Button btnUpdateBonded;

  @NonNull
  public final RecyclerView listViewBondedDevices;

  /**
   * Only bind calls this, so each stored view has already passed its null check.
   */
  private BondedDevicesTabBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnOpenBtSettings, @NonNull Button btnUpdateBonded,
      @NonNull RecyclerView listViewBondedDevices) {
    this.rootView = rootView;
    this.btnOpenBtSettings = btnOpenBtSettings;
    this.btnUpdateBonded = btnUpdateBonded;
    this.listViewBondedDevices = listViewBondedDevices;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BondedDevicesTabBinding bind(@NonNull View rootView) {
    // Each lookup sets its id first, so a missing view breaks out with the id to report.
    int id;
    missingId: {
      id = R.id.btnOpenBtSettings;
      Button btnOpenBtSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenBtSettings == null) {
        break missingId;
      }

      id = R.id.btnUpdateBonded;
      Button btnUpdateBonded = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateBonded == null) {
        break missingId;
      }

      id = R.id.listViewBondedDevices;
      RecyclerView listViewBondedDevices = ViewBindings.findChildViewById(rootView, id);
      if (listViewBondedDevices == null) {
        break missingId;
      }

      // The LinearLayout cast happens only after all three lookups succeed, so a root of another
      // type shows up as ClassCastException rather than as a missing-view error.
      return new BondedDevicesTabBinding((LinearLayout) rootView, btnOpenBtSettings,
          btnUpdateBonded, listViewBondedDevices);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message, and
    // throws Resources.NotFoundException if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
