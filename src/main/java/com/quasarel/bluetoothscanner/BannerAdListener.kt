/*
 * Shows or hides the banner ad view from ad load callbacks: a loaded ad stays hidden for pro users
 * and is shown otherwise, and a failed load hides the view.
 */
package com.quasarel.bluetoothscanner

import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

internal class BannerAdListener (private val activity: MainActivity): AdListener(){
    override fun onAdLoaded() {
        if(activity.isProVersion) {
            activity.contentMainBinding.myAdView.visibility = View.GONE
        }else{
            activity.contentMainBinding.myAdView.visibility = View.VISIBLE
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        activity.contentMainBinding.myAdView.visibility = View.GONE
    }
}
