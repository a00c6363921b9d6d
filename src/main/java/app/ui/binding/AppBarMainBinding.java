/*
 * Binds an already inflated app bar layout: bind treats the root as a CoordinatorLayout, finds the
 * included content view and the toolbar below it, and wraps the content view in a
 * ContentMainBinding. The result holds typed references, so callers avoid repeated view lookups. A
 * missing view stops binding with a NullPointerException that names its resource id.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.quasarel.bluetoothscanner.R;

import androidx.viewbinding.ViewBindings;

public final class AppBarMainBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final ContentMainBinding includedContentMain;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, which has already checked every view for null.
   */
  private AppBarMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull ContentMainBinding includedContentMain, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.coordinatorLayout = coordinatorLayout;
    this.includedContentMain = includedContentMain;
    this.toolbar = toolbar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppBarMainBinding bind(@NonNull View rootView) {
    // Each lookup sets its id first, so a missing view breaks out with the id to report.
    int id;
    missingId: {
      // The root doubles as the coordinatorLayout field, so a root of any other type fails here
      // with ClassCastException before any lookup runs.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.included_content_main;
      View includedContentMain = ViewBindings.findChildViewById(rootView, id);
      if (includedContentMain == null) {
        break missingId;
      }
      // Binding the nested content right away means a required view missing inside it throws from
      // ContentMainBinding.bind, naming that inner id instead of one from this layout.
      ContentMainBinding binding_includedContentMain = ContentMainBinding.bind(includedContentMain);

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new AppBarMainBinding((CoordinatorLayout) rootView, coordinatorLayout,
          binding_includedContentMain, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
