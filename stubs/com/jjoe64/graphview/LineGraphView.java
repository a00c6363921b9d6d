// Stand-in for GraphView 3.x (com.jjoe64.graphview.LineGraphView), which no registry serves: keeps
// its settings and draws nothing. Only the members the project calls.
package com.jjoe64.graphview;

import android.content.Context;

public class LineGraphView extends GraphView {
    boolean drawBackground;

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
    }
}
