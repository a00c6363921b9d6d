/*
 * Binds six text views of a status table whose root is a TableLayout: adapter address and name,
 * current process mode, devices, filter state and timestamp. bind looks up each one by ID in order
 * and constructs the binding only when all six exist. The first missing view ends the search and
 * is reported by name in a NullPointerException.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.quasarel.bluetoothscanner.R;

public final class StatusBinding {
  /**
   * The root, stored with the TableLayout type from the cast in bind; no accessor exposes it here.
   */
  private final TableLayout rootView;

  /**
   * All six fields are final and non-null by construction, because bind returns only after every
   * lookup has succeeded.
   */
  public final @NonNull TextView textAdapterAddress;

  public final @NonNull TextView textAdapterName;

  public final @NonNull TextView textCurrentProcessMode;

  public final @NonNull TextView textDevices;

  public final @NonNull TextView textFiltersOnOffState;

  public final @NonNull TextView textTimestamp;

  private StatusBinding(@NonNull TableLayout rootView, @NonNull TextView textAdapterAddress,
      @NonNull TextView textAdapterName, @NonNull TextView textCurrentProcessMode,
      @NonNull TextView textDevices, @NonNull TextView textFiltersOnOffState,
      @NonNull TextView textTimestamp) {
    this.rootView = rootView;
    this.textAdapterAddress = textAdapterAddress;
    this.textAdapterName = textAdapterName;
    this.textCurrentProcessMode = textCurrentProcessMode;
    this.textDevices = textDevices;
    this.textFiltersOnOffState = textFiltersOnOffState;
    this.textTimestamp = textTimestamp;
  }

  public static @NonNull StatusBinding bind(@NonNull View rootView) {
    int id;
    // Every break jumps to the code after this block, where id still holds the lookup that failed.
    // For example, a missing textViewStatusDevices stops the search at the fourth check, and the
    // two later IDs are not examined.
    missingId: {
      id = R.id.textViewStatusAdapterAddress;
      TextView textAdapterAddress = ViewBindings.findChildViewById(rootView, id);
      if (textAdapterAddress == null) {
        break missingId;
      }

      id = R.id.textViewStatusAdapterName;
      TextView textAdapterName = ViewBindings.findChildViewById(rootView, id);
      if (textAdapterName == null) {
        break missingId;
      }

      id = R.id.textViewStatusCurrentProcessMode;
      TextView textCurrentProcessMode = ViewBindings.findChildViewById(rootView, id);
      if (textCurrentProcessMode == null) {
        break missingId;
      }

      id = R.id.textViewStatusDevices;
      TextView textDevices = ViewBindings.findChildViewById(rootView, id);
      if (textDevices == null) {
        break missingId;
      }

      id = R.id.textViewStatusFiltersOnOffState;
      TextView textFiltersOnOffState = ViewBindings.findChildViewById(rootView, id);
      if (textFiltersOnOffState == null) {
        break missingId;
      }

      id = R.id.textViewStatusTimestamp;
      TextView textTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (textTimestamp == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout root is not a TableLayout.
      return new StatusBinding((TableLayout) rootView, textAdapterAddress, textAdapterName,
          textCurrentProcessMode, textDevices, textFiltersOnOffState, textTimestamp);
    }
    // The resource name of the missing ID becomes part of the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
