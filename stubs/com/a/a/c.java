package com.a.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library's graph view (the library is not served): draws each series'
 * values as bars between the manual y bounds, with a label under each bar.
 */
public abstract class c extends View {
    /** One value of a series. */
    public static class b_2 {
        final double x, y;

        public b_2(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    private final f style = new f();
    private final List<e> series = new ArrayList<e>();
    private String[] horizontalLabels = new String[0];
    private double maxY = 1, minY = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected c(Context context) {
        super(context);
    }

    public f getGraphViewStyle() {
        return style;
    }

    /** The manual bounds of the y axis. */
    public void a(double maxY, double minY) {
        this.maxY = maxY;
        this.minY = minY;
    }

    public void a(e values) {
        series.add(values);
        invalidate();
    }

    /** Removes every series. */
    public void d() {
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
        for (e s : series) {
            int n = s.values.length;
            if (n == 0)
                continue;
            float width = getWidth() / (float) n;
            paint.setColor(s.style.color);
            for (b_2 v : s.values) {
                double share = Math.max(0, Math.min(1, (v.y - minY) / (maxY - minY)));
                canvas.drawRect((float) (v.x * width + 2), (float) (height * (1 - share)), (float) ((v.x + 1) * width - 2), height, paint);
            }
            paint.setColor(style.horizontalLabelColor);
            for (int i = 0; i < horizontalLabels.length && i < n; i++)
                canvas.drawText(horizontalLabels[i], i * width + 2, getHeight() - style.textSize * 0.3f, paint);
        }
    }
}
