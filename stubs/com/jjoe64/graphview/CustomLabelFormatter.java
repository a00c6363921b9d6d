// Stand-in for GraphView 3.x (com.jjoe64.graphview.CustomLabelFormatter), which no registry
// serves: the axis label callback.
package com.jjoe64.graphview;

public interface CustomLabelFormatter {
    String formatLabel(double value, boolean isValueX);
}
