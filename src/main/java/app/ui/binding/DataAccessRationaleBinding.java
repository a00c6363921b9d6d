/*
 * Creates or wraps a view tree with a LinearLayout root holding three TextViews. The inflate
 * overloads build the tree from a layout resource and hand it to bind. bind casts the root, then
 * finds each text view by id in order, and throws a NullPointerException naming the first missing
 * one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quasarel.bluetoothscanner.R;

import androidx.viewbinding.ViewBindings;

public final class DataAccessRationaleBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout containerDataAccessRationale;

  @NonNull
  public final TextView tvDataAccessRationaleDesc;

  @NonNull
  public final TextView tvDataAccessRationaleSum;

  @NonNull
  public final TextView tvDataAccessRationaleTitle;

  /**
   * Private, so only bind creates instances, after every lookup has passed.
   */
  private DataAccessRationaleBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout containerDataAccessRationale,
      @NonNull TextView tvDataAccessRationaleDesc, @NonNull TextView tvDataAccessRationaleSum,
      @NonNull TextView tvDataAccessRationaleTitle) {
    this.rootView = rootView;
    this.containerDataAccessRationale = containerDataAccessRationale;
    this.tvDataAccessRationaleDesc = tvDataAccessRationaleDesc;
    this.tvDataAccessRationaleSum = tvDataAccessRationaleSum;
    this.tvDataAccessRationaleTitle = tvDataAccessRationaleTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DataAccessRationaleBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DataAccessRationaleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false always returns the new root itself, so bind receives the
    // layout's root; passing parent still lets the inflater build layout params for it.
    View root = inflater.inflate(R.layout.data_access_rationale, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DataAccessRationaleBinding bind(@NonNull View rootView) {
    // Each lookup sets its id first, so a missing view breaks out with the id to report.
    int id;
    missingId: {
      // The root is also exposed as containerDataAccessRationale; casting it first means a root
      // that is not a LinearLayout fails with ClassCastException before any lookup.
      LinearLayout containerDataAccessRationale = (LinearLayout) rootView;

      id = R.id.tvDataAccessRationaleDesc;
      TextView tvDataAccessRationaleDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDataAccessRationaleDesc == null) {
        break missingId;
      }

      id = R.id.tvDataAccessRationaleSum;
      TextView tvDataAccessRationaleSum = ViewBindings.findChildViewById(rootView, id);
      if (tvDataAccessRationaleSum == null) {
        break missingId;
      }

      id = R.id.tvDataAccessRationaleTitle;
      TextView tvDataAccessRationaleTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDataAccessRationaleTitle == null) {
        break missingId;
      }

      return new DataAccessRationaleBinding((LinearLayout) rootView,
          containerDataAccessRationale, tvDataAccessRationaleDesc, tvDataAccessRationaleSum,
          tvDataAccessRationaleTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
