package com.jjoe64.graphview;

import android.content.Context;

/**
 * Stand-in for GraphView's bar graph: a graph view with a title.
 */
public class BarGraphView extends GraphView {
    final String title;

    public BarGraphView(Context context, String title) {
        super(context);
        this.title = title;
    }
}
