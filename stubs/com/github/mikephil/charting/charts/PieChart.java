// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves:
// same package, class and member names, only the members this project calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {
    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
