// Stand-in for GraphView 3.x (com.jjoe64.graphview.GraphViewSeries), which no registry serves:
// keeps its points; appendData keeps at most maxDataCount of them. Only the members the project
// calls.
package com.jjoe64.graphview;

public class GraphViewSeries {

    /** Line colour and thickness of a series. */
    public static class GraphViewSeriesStyle {
        public int color = 0xff0077cc;
        public int thickness = 3;

        public GraphViewSeriesStyle() {
            super();
        }
    }

    final String description;
    final GraphViewSeriesStyle style;
    GraphViewDataInterface[] values;

    public GraphViewSeries(GraphViewDataInterface[] values) {
        this(null, null, values);
    }

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewDataInterface[] values) {
        this.description = description;
        this.style = style == null ? new GraphViewSeriesStyle() : style;
        this.values = values;
    }

    /**
     * Appends a point; when the series already holds maxDataCount points, the oldest ones are
     * dropped so that maxDataCount remain.
     */
    public void appendData(GraphViewDataInterface value, boolean scrollToEnd, int maxDataCount) {
        synchronized (this) {
            int keep = Math.min(values.length, maxDataCount - 1);
            GraphViewDataInterface[] newValues = new GraphViewDataInterface[keep + 1];
            System.arraycopy(values, values.length - keep, newValues, 0, keep);
            newValues[keep] = value;
            values = newValues;
        }
    }
}
