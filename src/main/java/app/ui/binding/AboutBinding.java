/*
 * Holds typed, non-null references to the views of a screen whose root is a ScrollView: a purchase
 * button, eleven promo images and three text views. The only entry point, bind, takes a view that
 * is already inflated, looks up each required child by resource ID and passes them all to the
 * private constructor. An instance therefore exists only when every lookup succeeded. There is no
 * inflate method here, so callers must inflate the layout themselves before binding.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.quasarel.bluetoothscanner.R;

public final class AboutBinding {
  /**
   * The root passed to bind, stored with the ScrollView type it was cast to; this class offers no
   * getter for it.
   */
  private final ScrollView rootView;

  /**
   * Each public field is final and set once from a lookup that bind has already checked for null,
   * so readers need no null checks.
   */
  public final @NonNull Button buttonAboutPurchase;

  public final @NonNull ImageView imagePromoBatteryAnalyzer;

  public final @NonNull ImageView imagePromoNetworkScanner;

  public final @NonNull ImageView imagePromoPingTestPro;

  public final @NonNull ImageView imagePromoPingTool;

  public final @NonNull ImageView imagePromoSdCardTest;

  public final @NonNull ImageView imagePromoSdCardTestPro;

  public final @NonNull ImageView imagePromoWifiHeatMap;

  public final @NonNull ImageView imagePromoWifiNetworkAnalyzer;

  public final @NonNull ImageView imagePromoWifiNetworkAnalyzerPro;

  public final @NonNull ImageView imagePromoWifiSpeedTest;

  public final @NonNull ImageView imagePromoWifiSpeedTestPro;

  public final @NonNull TextView textAbout;

  public final @NonNull TextView textThirdPartyComponents;

  public final @NonNull TextView textThirdPartyLicenses;

  /**
   * Private, so bind is the only way to build an instance; the arguments arrive in the same order
   * that bind looks them up.
   */
  private AboutBinding(@NonNull ScrollView rootView, @NonNull Button buttonAboutPurchase,
      @NonNull ImageView imagePromoBatteryAnalyzer, @NonNull ImageView imagePromoNetworkScanner,
      @NonNull ImageView imagePromoPingTestPro, @NonNull ImageView imagePromoPingTool,
      @NonNull ImageView imagePromoSdCardTest, @NonNull ImageView imagePromoSdCardTestPro,
      @NonNull ImageView imagePromoWifiHeatMap, @NonNull ImageView imagePromoWifiNetworkAnalyzer,
      @NonNull ImageView imagePromoWifiNetworkAnalyzerPro,
      @NonNull ImageView imagePromoWifiSpeedTest, @NonNull ImageView imagePromoWifiSpeedTestPro,
      @NonNull TextView textAbout, @NonNull TextView textThirdPartyComponents,
      @NonNull TextView textThirdPartyLicenses) {
    this.rootView = rootView;
    this.buttonAboutPurchase = buttonAboutPurchase;
    this.imagePromoBatteryAnalyzer = imagePromoBatteryAnalyzer;
    this.imagePromoNetworkScanner = imagePromoNetworkScanner;
    this.imagePromoPingTestPro = imagePromoPingTestPro;
    this.imagePromoPingTool = imagePromoPingTool;
    this.imagePromoSdCardTest = imagePromoSdCardTest;
    this.imagePromoSdCardTestPro = imagePromoSdCardTestPro;
    this.imagePromoWifiHeatMap = imagePromoWifiHeatMap;
    this.imagePromoWifiNetworkAnalyzer = imagePromoWifiNetworkAnalyzer;
    this.imagePromoWifiNetworkAnalyzerPro = imagePromoWifiNetworkAnalyzerPro;
    this.imagePromoWifiSpeedTest = imagePromoWifiSpeedTest;
    this.imagePromoWifiSpeedTestPro = imagePromoWifiSpeedTestPro;
    this.textAbout = textAbout;
    this.textThirdPartyComponents = textThirdPartyComponents;
    this.textThirdPartyLicenses = textThirdPartyLicenses;
  }

  public static @NonNull AboutBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress. When a lookup fails, the break leaves it holding
    // exactly the missing ID, which the code after the block turns into the error message.
    int id;
    // This labeled block is the single exit for every failed lookup. Each break jumps past the
    // return to the shared error path, so the first missing view stops the search and later IDs
    // are never checked.
    missingId: {
      id = R.id.btnAboutPurchase;
      // findChildViewById searches the views below rootView and yields null when none of them has
      // this ID.
      Button buttonAboutPurchase = ViewBindings.findChildViewById(rootView, id);
      if (buttonAboutPurchase == null) {
        break missingId;
      }

      id = R.id.imageViewPromoBtnGPlayBatteryAnalyzer;
      ImageView imagePromoBatteryAnalyzer = ViewBindings.findChildViewById(rootView, id);
      if (imagePromoBatteryAnalyzer == null) {
        break missingId;
      }

      id = R.id.imageViewPromoBtnGPlayNetworkScanner;
      ImageView imagePromoNetworkScanner = ViewBindings.findChildViewById(rootView, id);
      if (imagePromoNetworkScanner == null) {
        break missingId;
      }

      id = R.id.imageViewPromoBtnGPlayPingTestPro;
      ImageView imagePromoPingTestPro = ViewBindings.findChildViewById(rootView, id);
      if (imagePromoPingTestPro == null) {
        break missingId;
      }

      // Example: if the layout lacks this ID, the five lookups above succeed, the break fires
      // here, and the exception names this ID rather than any later one.
      id = R.id.imageViewPromoBtnGPlayPingTool;
      ImageView imagePromoPingTool = ViewBindings.findChildViewById(rootView, id);
      if (imagePromoPingTool == null) {
        break missingId;
      }

      id = R.id.imageViewPromoBtnGPlaySdCardTest;
      ImageView imagePromoSdCardTest = ViewBindings.findChildViewById(rootView, id);
      if (imagePromoSdCardTest == null) {
        break missingId;
      }

      id = R.id.imageViewPromoBtnGPlaySdCardTestPro;
      ImageView imagePromoSdCardTestPro = ViewBindings.findChildViewById(rootView, id);
      if (imagePromoSdCardTestPro == null) {
        break missingId;
      }

      id = R.id.imageViewPromoBtnGPlayWiFiHeatMap;
      ImageView imagePromoWifiHeatMap = ViewBindings.findChildViewById(rootView, id);
      if (imagePromoWifiHeatMap == null) {
        break missingId;
      }

      id = R.id.imageViewPromoBtnGPlayWiFiNetworkAnalyzer;
      ImageView imagePromoWifiNetworkAnalyzer = ViewBindings.findChildViewById(rootView, id);
      if (imagePromoWifiNetworkAnalyzer == null) {
        break missingId;
      }

      id = R.id.imageViewPromoBtnGPlayWiFiNetworkAnalyzerPro;
      ImageView imagePromoWifiNetworkAnalyzerPro = ViewBindings.findChildViewById(rootView, id);
      if (imagePromoWifiNetworkAnalyzerPro == null) {
        break missingId;
      }

      id = R.id.imageViewPromoBtnGPlayWifiSpeedTest;
      ImageView imagePromoWifiSpeedTest = ViewBindings.findChildViewById(rootView, id);
      if (imagePromoWifiSpeedTest == null) {
        break missingId;
      }

      id = R.id.imageViewPromoBtnGPlayWifiSpeedTestPro;
      ImageView imagePromoWifiSpeedTestPro = ViewBindings.findChildViewById(rootView, id);
      if (imagePromoWifiSpeedTestPro == null) {
        break missingId;
      }

      id = R.id.textViewAbout;
      TextView textAbout = ViewBindings.findChildViewById(rootView, id);
      if (textAbout == null) {
        break missingId;
      }

      id = R.id.textViewThirdPartyComponents;
      TextView textThirdPartyComponents = ViewBindings.findChildViewById(rootView, id);
      if (textThirdPartyComponents == null) {
        break missingId;
      }

      id = R.id.textViewThirdPartyLicenses;
      TextView textThirdPartyLicenses = ViewBindings.findChildViewById(rootView, id);
      if (textThirdPartyLicenses == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups succeed. The cast still throws ClassCastException
      // if the root is not a ScrollView, even though every child was found.
      return new AboutBinding((ScrollView) rootView, buttonAboutPurchase, imagePromoBatteryAnalyzer,
          imagePromoNetworkScanner, imagePromoPingTestPro, imagePromoPingTool,
          imagePromoSdCardTest, imagePromoSdCardTestPro, imagePromoWifiHeatMap,
          imagePromoWifiNetworkAnalyzer, imagePromoWifiNetworkAnalyzerPro, imagePromoWifiSpeedTest,
          imagePromoWifiSpeedTestPro, textAbout, textThirdPartyComponents, textThirdPartyLicenses);
    }
    // getResourceName gives the failing ID in package:type/entry form, for example ending in
    // id/btnAboutPurchase when the first lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers are not forced to catch it. Binding a layout that lacks
    // any required view fails at once here rather than later, at first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
