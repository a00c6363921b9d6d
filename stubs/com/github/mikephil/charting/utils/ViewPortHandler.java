// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves:
// same package, class and member names, only the members this project calls.
package com.github.mikephil.charting.utils;

/** Appears only in the IValueFormatter signature; the stand-in charts keep no view port. */
public class ViewPortHandler {
    public ViewPortHandler() {
    }
}
