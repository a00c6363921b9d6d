/*
 * Holds typed references to a layout_user_defined_device_type view tree rooted at a LinearLayout:
 * two buttons, a name field, an image, a list container, a progress bar and a switch. Both inflate
 * overloads inflate that layout and pass the result to bind. bind can also be called on a view
 * inflated elsewhere. It looks up seven children by ID and also exposes the root itself as
 * containerLayout. A missing child ends binding with a NullPointerException that names its ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.quasarel.bluetoothscanner.R;

/**
 * Typed references for the user-defined device type layout. Like the main, settings and rationale
 * bindings, it can inflate its own layout.
 */
public final class UserDefinedDeviceTypeBinding {
  private final LinearLayout rootView;

  public final @NonNull Button buttonUserDefinedTypeAdd;

  public final @NonNull Button buttonUserDefinedTypeBack;

  public final @NonNull EditText editTextUserDefinedTypeName;

  public final @NonNull ImageView imageUserDefined;

  /**
   * Filled from a child lookup, unlike containerLayout, which is the root itself.
   */
  public final @NonNull LinearLayout layoutLoadedDeviceTypeList;

  /**
   * The same object as rootView and getRoot(), assigned without a lookup, so it can never be the
   * missing view.
   */
  @NonNull
  public final LinearLayout containerLayout;

  public final @NonNull ProgressBar progressImageLoading;

  public final @NonNull Switch switchUseAsUnknown;

  private UserDefinedDeviceTypeBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonUserDefinedTypeAdd, @NonNull Button buttonUserDefinedTypeBack,
      @NonNull EditText editTextUserDefinedTypeName, @NonNull ImageView imageUserDefined,
      @NonNull LinearLayout layoutLoadedDeviceTypeList, @NonNull LinearLayout containerLayout,
      @NonNull ProgressBar progressImageLoading, @NonNull Switch switchUseAsUnknown) {
    this.rootView = rootView;
    this.buttonUserDefinedTypeAdd = buttonUserDefinedTypeAdd;
    this.buttonUserDefinedTypeBack = buttonUserDefinedTypeBack;
    this.editTextUserDefinedTypeName = editTextUserDefinedTypeName;
    this.imageUserDefined = imageUserDefined;
    this.layoutLoadedDeviceTypeList = layoutLoadedDeviceTypeList;
    this.containerLayout = containerLayout;
    this.progressImageLoading = progressImageLoading;
    this.switchUseAsUnknown = switchUseAsUnknown;
  }

  /**
   * Returns the root that bind cast to LinearLayout; it is the same object as containerLayout.
   */
  public @NonNull LinearLayout getRoot() {
    return rootView;
  }

  public static @NonNull UserDefinedDeviceTypeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without layout params generated from a parent and is
    // not attached anywhere.
    return inflate(inflater, null, false);
  }

  public static @NonNull UserDefinedDeviceTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so root is always the layout's own
    // LinearLayout rather than the parent. The parent serves only to generate layout params.
    View root = inflater.inflate(R.layout.layout_user_defined_device_type, parent, false);
    if (attachToParent) {
      // Precondition: when attachToParent is true, parent must be non-null, otherwise this call
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  public static @NonNull UserDefinedDeviceTypeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in a fixed order. The first null breaks to the error path with id holding that
      // lookup's ID.
      id = R.id.btnUserDefinedDeviceTypeAdd;
      Button buttonUserDefinedTypeAdd = ViewBindings.findChildViewById(rootView, id);
      if (buttonUserDefinedTypeAdd == null) {
        break missingId;
      }

      id = R.id.btnUserDefinedDeviceTypeBack;
      Button buttonUserDefinedTypeBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonUserDefinedTypeBack == null) {
        break missingId;
      }

      id = R.id.etUserDefinedTypeName;
      EditText editTextUserDefinedTypeName = ViewBindings.findChildViewById(rootView, id);
      if (editTextUserDefinedTypeName == null) {
        break missingId;
      }

      id = R.id.iwUserDefinedImage;
      ImageView imageUserDefined = ViewBindings.findChildViewById(rootView, id);
      if (imageUserDefined == null) {
        break missingId;
      }

      id = R.id.layoutRunTimeLoadedUserDefinedDeviceTypeList;
      LinearLayout layoutLoadedDeviceTypeList = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoadedDeviceTypeList == null) {
        break missingId;
      }

      // The root is reused as containerLayout without a lookup. The cast throws ClassCastException
      // if the root is not a LinearLayout, before the last two IDs are checked.
      LinearLayout containerLayout = (LinearLayout) rootView;

      id = R.id.progressImageLoading;
      ProgressBar progressImageLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressImageLoading == null) {
        break missingId;
      }

      // The lookup goes by this layout ID, not by the field name switchUseAsUnknown, so the field
      // can be renamed freely but the ID must match the layout.
      id = R.id.switchUserDefinedImageUseAsUknown;
      Switch switchUseAsUnknown = ViewBindings.findChildViewById(rootView, id);
      if (switchUseAsUnknown == null) {
        break missingId;
      }

      // This is the second cast of the same root; it cannot fail here because the cast for
      // containerLayout has already succeeded.
      return new UserDefinedDeviceTypeBinding((LinearLayout) rootView, buttonUserDefinedTypeAdd,
          buttonUserDefinedTypeBack, editTextUserDefinedTypeName, imageUserDefined,
          layoutLoadedDeviceTypeList, containerLayout, progressImageLoading, switchUseAsUnknown);
    }
    // Example: a layout without progressImageLoading finds the first five views, then reports the
    // progressImageLoading ID in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
