/*
 * Holds typed references to a LinearLayout with three buttons and a ListView, resolved by bind in
 * a fixed order. A missing view ends binding with a NullPointerException naming the first absent
 * id. Otherwise the root is cast and all four views are stored.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.quasarel.bluetoothscanner.R;

import androidx.viewbinding.ViewBindings;

public final class HistoryTabBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonClearResults;

  @NonNull
  public final Button buttonExportResults;

  @NonNull
  public final Button buttonHistoryLoadAll;

  @NonNull
  public final ListView listViewHistoryResults;

  /**
   * Only bind calls this, so each field is known to be non-null.
   */
  private HistoryTabBinding(@NonNull LinearLayout rootView, @NonNull Button buttonClearResults,
      @NonNull Button buttonExportResults, @NonNull Button buttonHistoryLoadAll,
      @NonNull ListView listViewHistoryResults) {
    this.rootView = rootView;
    this.buttonClearResults = buttonClearResults;
    this.buttonExportResults = buttonExportResults;
    this.buttonHistoryLoadAll = buttonHistoryLoadAll;
    this.listViewHistoryResults = listViewHistoryResults;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryTabBinding bind(@NonNull View rootView) {
    // Each lookup sets its id first, so a missing view breaks out with the id to report.
    int id;
    missingId: {
      id = R.id.buttonClearResults;
      Button buttonClearResults = ViewBindings.findChildViewById(rootView, id);
      if (buttonClearResults == null) {
        break missingId;
      }

      id = R.id.buttonExportResults;
      Button buttonExportResults = ViewBindings.findChildViewById(rootView, id);
      if (buttonExportResults == null) {
        break missingId;
      }

      id = R.id.buttonHistoryLoadAll;
      Button buttonHistoryLoadAll = ViewBindings.findChildViewById(rootView, id);
      if (buttonHistoryLoadAll == null) {
        break missingId;
      }

      // This list is an android.widget.ListView, unlike the RecyclerView lists in the other tab
      // bindings, so it takes a ListAdapter rather than a RecyclerView adapter.
      id = R.id.listViewHistoryResults;
      ListView listViewHistoryResults = ViewBindings.findChildViewById(rootView, id);
      if (listViewHistoryResults == null) {
        break missingId;
      }

      // Three of the arguments are Buttons, so their order must match the constructor's parameter
      // order or the fields point at the wrong buttons.
      return new HistoryTabBinding((LinearLayout) rootView, buttonClearResults, buttonExportResults,
          buttonHistoryLoadAll, listViewHistoryResults);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
