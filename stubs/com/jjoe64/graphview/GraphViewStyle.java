// Stand-in for GraphView 3.x (com.jjoe64.graphview.GraphViewStyle), which no registry serves:
// keeps the colours it is given. Only the members the project calls.
package com.jjoe64.graphview;

public class GraphViewStyle {
    int verticalLabelsColor;
    int horizontalLabelsColor;
    int gridColor;

    public void setGridColor(int c) {
        gridColor = c;
    }

    public void setHorizontalLabelsColor(int c) {
        horizontalLabelsColor = c;
    }

    public void setVerticalLabelsColor(int c) {
        verticalLabelsColor = c;
    }
}
