/*
 * Clears the activity's stored interstitial once it shows, and triggers a refresh after it is
 * dismissed.
 */
package com.quasarel.bluetoothscanner

import com.google.android.gms.ads.FullScreenContentCallback

class FullScreenAdListener(private val activity: MainActivity): FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        activity.triggerRefresh()
    }

    override fun onAdShowedFullScreenContent() {
        activity.setInterstitialAd(null)
    }
}
