package com.a.a;

/**
 * Stand-in for the chart library's series: values drawn in one style.
 */
public class e {
    /** A series' colour and line thickness. */
    public static class a_2 {
        final int color, thickness;

        public a_2() {
            this(0xFF00AAFF, 3);
        }

        public a_2(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }
    }

    final String description;
    final a_2 style;
    final c.b_2[] values;

    public e(String description, a_2 style, c.b_2[] values) {
        this.description = description;
        this.style = style;
        this.values = values;
    }
}
