// Stand-in for GraphView 3.x (com.jjoe64.graphview.GraphViewDataInterface), which no registry
// serves: the point type that series hold.
package com.jjoe64.graphview;

public interface GraphViewDataInterface {
}
