/*
 * Draws every series as bars clamped between the manual y bounds, over one base line with labels
 * beneath. Unlike GraphView, which draws a grid and y-axis labels, this stub draws neither.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GraphView's graph view (the library's 3.x line is not served): draws each series'
 * values as bars between the manual y bounds, with a label under each bar.
 */
public abstract class GraphView extends View {
    /** One value of a series. */
    public static class GraphViewData {
        final double x, y;

        public GraphViewData(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    private final GraphViewStyle style = new GraphViewStyle();
    private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
    private String[] horizontalLabels = new String[0];
    private double maxY = 1, minY = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected GraphView(Context context) {
        super(context);
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    /** The manual bounds of the y axis. */
    public void setManualYAxisBounds(double maxY, double minY) {
        this.maxY = maxY;
        this.minY = minY;
    }

    public void addSeries(GraphViewSeries values) {
        series.add(values);
        invalidate();
    }

    /** Removes every series. */
    public void removeAllSeries() {
        series.clear();
        invalidate();
    }

    public void setHorizontalLabels(String[] labels) {
        horizontalLabels = labels;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float labelHeight = style.textSize * 1.5f, height = getHeight() - labelHeight;
        paint.setTextSize(style.textSize);
        paint.setColor(style.gridColor);
        canvas.drawLine(0, height, getWidth(), height, paint);
        for (GraphViewSeries s : series) {
            int n = s.values.length;
            if (n == 0)
                continue;
            float width = getWidth() / (float) n;
            paint.setColor(s.style.color);
            for (GraphViewData v : s.values) {
                double share = Math.max(0, Math.min(1, (v.y - minY) / (maxY - minY)));
                canvas.drawRect((float) (v.x * width + 2), (float) (height * (1 - share)), (float) ((v.x + 1) * width - 2), height, paint);
            }
            paint.setColor(style.horizontalLabelColor);
            for (int i = 0; i < horizontalLabels.length && i < n; i++)
                canvas.drawText(horizontalLabels[i], i * width + 2, getHeight() - style.textSize * 0.3f, paint);
        }
    }
}
