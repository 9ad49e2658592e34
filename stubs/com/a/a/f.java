package com.a.a;

/**
 * Stand-in for the chart library's style (the library is not served): grid colour and style,
 * label size and colours.
 */
public class f {
    public enum a_2 { HORIZONTAL, VERTICAL, BOTH }

    int gridColor = 0xFF808080;
    a_2 gridStyle = a_2.BOTH;
    float textSize = 20f;
    int horizontalLabelColor = 0xFFFFFFFF, verticalLabelColor = 0xFFFFFFFF;

    /** Grid colour. */
    public void a(int color) {
        gridColor = color;
    }

    public void a(a_2 style) {
        gridStyle = style;
    }

    /** Label text size. */
    public void a(float size) {
        textSize = size;
    }

    /** Colour of the labels under the bars. */
    public void b(int color) {
        horizontalLabelColor = color;
    }

    /** Colour of the value labels at the side. */
    public void d(int color) {
        verticalLabelColor = color;
    }
}
