package com.quasarel.bluetoothscanner

import android.view.View
import h3.d_2
import h3.l_2

internal class BannerAdListener (private val activity: MainActivity): d_2(){
    /**
     * The view is shown only for non-pro users.
     */
    override fun g() {
        if(activity.isProVersion) {
            activity.contentMainBinding.myAdView.visibility = View.GONE
        }else{
            activity.contentMainBinding.myAdView.visibility = View.VISIBLE
        }
    }

    /**
     * On this override the view is always hidden, whatever the version.
     */
    override fun e(adError: l_2) {
        activity.contentMainBinding.myAdView.visibility = View.GONE
    }
}
