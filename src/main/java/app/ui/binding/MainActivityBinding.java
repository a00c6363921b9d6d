/*
 * Builds the top-level binding for the main activity layout: inflate creates the DrawerLayout
 * tree, and bind resolves it into the drawer, a navigation view and the nested app bar binding.
 * Binding the app bar chains down through AppBarMainBinding and ContentMainBinding, so one call
 * checks the whole main screen. The first missing id at any level ends binding with a
 * NullPointerException.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.quasarel.bluetoothscanner.R;

import androidx.viewbinding.ViewBindings;

public final class MainActivityBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final AppBarMainBinding includedAppBarMain;

  @NonNull
  public final NavigationView navView;

  private MainActivityBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout,
      @NonNull AppBarMainBinding includedAppBarMain, @NonNull NavigationView navView) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.includedAppBarMain = includedAppBarMain;
    this.navView = navView;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the new root itself, which bind needs;
    // attaching is done separately just below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainActivityBinding bind(@NonNull View rootView) {
    // Each lookup sets its id first, so a missing view breaks out with the id to report.
    int id;
    missingId: {
      // The root is the drawerLayout field and is cast before any lookup, so a root of another
      // type fails here with ClassCastException.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.included_app_bar_main;
      View includedAppBarMain = ViewBindings.findChildViewById(rootView, id);
      if (includedAppBarMain == null) {
        break missingId;
      }
      // A failure inside the nested app bar or its content layout throws from that nested bind and
      // names the inner missing id.
      AppBarMainBinding binding_includedAppBarMain = AppBarMainBinding.bind(includedAppBarMain);

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      return new MainActivityBinding((DrawerLayout) rootView, drawerLayout,
          binding_includedAppBarMain, navView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
