// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError (the stand-in ads never
// fail to load, so none is ever made).
package com.google.android.gms.ads;

public final class LoadAdError {
    private LoadAdError() {
    }
}
