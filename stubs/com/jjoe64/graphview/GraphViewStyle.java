package com.jjoe64.graphview;

/**
 * Stand-in for GraphView's style (the library's 3.x line is not served): grid colour and style,
 * label size and colours.
 */
public class GraphViewStyle {
    public enum GridStyle { HORIZONTAL, VERTICAL, BOTH }

    int gridColor = 0xFF808080;
    GridStyle gridStyle = GridStyle.BOTH;
    float textSize = 20f;
    int horizontalLabelColor = 0xFFFFFFFF, verticalLabelColor = 0xFFFFFFFF;

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setGridStyle(GridStyle style) {
        gridStyle = style;
    }

    /** Label text size. */
    public void setTextSize(float size) {
        textSize = size;
    }

    /** Colour of the labels under the bars. */
    public void setHorizontalLabelsColor(int color) {
        horizontalLabelColor = color;
    }

    /** Colour of the value labels at the side. */
    public void setVerticalLabelsColor(int color) {
        verticalLabelColor = color;
    }
}
