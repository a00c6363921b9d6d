// Stand-in for GraphView 3.x (com.jjoe64.graphview.GraphView), which no registry serves: a plain
// view that keeps its series, title, bounds and style; it draws nothing. Only the members the
// project calls.
package com.jjoe64.graphview;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends a plain View, whereas the library's GraphView 3.x extends LinearLayout and holds label
 * and graph child views.
 */
public abstract class GraphView extends View {

    /** One point of a series. */
    public static class GraphViewData implements GraphViewDataInterface {
        public final double valueX;
        public final double valueY;

        public GraphViewData(double valueX, double valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }
    }

    final List<GraphViewSeries> graphSeries = new ArrayList<GraphViewSeries>();
    private final GraphViewStyle graphViewStyle = new GraphViewStyle();
    String title;
    double manualMaxYValue;
    double manualMinYValue;
    boolean manualMaxY;
    boolean manualMinY;
    float maxYOverFlowPerCent;
    CustomLabelFormatter customLabelFormatter;

    public GraphView(Context context, String title) {
        super(context);
        this.title = title == null ? "" : title;
    }

    public void addSeries(GraphViewSeries series) {
        graphSeries.add(series);
        redrawAll();
    }

    public GraphViewStyle getGraphViewStyle() {
        return graphViewStyle;
    }

    /**
     * Invalidates only this view; the library's redrawAll also invalidates its label and graph
     * child views.
     */
    public void redrawAll() {
        invalidate();
    }

    public void removeAllSeries() {
        graphSeries.clear();
        redrawAll();
    }

    public void setCustomLabelFormatter(CustomLabelFormatter customLabelFormatter) {
        this.customLabelFormatter = customLabelFormatter;
    }

    public void setManualYMaxBound(double max) {
        manualMaxYValue = max;
        manualMaxY = true;
    }

    public void setManualYMinBound(double min) {
        manualMinYValue = min;
        manualMinY = true;
    }

    public void setMaxYOverFlowPerCent(float maxYOverFlowPerCent) {
        this.maxYOverFlowPerCent = maxYOverFlowPerCent;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
