package com.jjoe64.graphview;

/**
 * Stand-in for GraphView's series: values drawn in one style.
 */
public class GraphViewSeries {
    /** A series' colour and line thickness. */
    public static class GraphViewSeriesStyle {
        final int color, thickness;

        public GraphViewSeriesStyle() {
            this(0xFF00AAFF, 3);
        }

        public GraphViewSeriesStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }
    }

    final String description;
    final GraphViewSeriesStyle style;
    final GraphView.GraphViewData[] values;

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
        this.description = description;
        this.style = style;
        this.values = values;
    }
}
