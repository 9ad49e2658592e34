package com.a.a;

import android.content.Context;

/**
 * Stand-in for the chart library's bar graph: a graph view with a title.
 */
public class a_2 extends c {
    final String title;

    public a_2(Context context, String title) {
        super(context);
        this.title = title;
    }
}
