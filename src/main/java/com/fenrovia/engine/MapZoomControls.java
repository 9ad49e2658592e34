package com.fenrovia.engine;

import android.content.Context;
import android.view.View;
import android.widget.ZoomControls;

/**
 * The built-in zoom buttons, a child of the map view laid out at its bottom right, and the zoom limits.
 */
public class MapZoomControls {
    private final ZoomControls zoomControls;
    private float zoomLevelMin = 0;
    private float zoomLevelMax = 22;

    public MapZoomControls(Context context, final MapView mapView) {
        zoomControls = new ZoomControls(context);
        // hidden until setBuiltInZoomControls(true): the map screens have their own zoom buttons
        zoomControls.setVisibility(View.GONE);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.zoomIn();
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.zoomOut();
            }
        });
        mapView.addView(zoomControls);
    }

    public float getZoomLevelMax() {
        return zoomLevelMax;
    }

    public float getZoomLevelMin() {
        return zoomLevelMin;
    }

    public void setZoomLevelMax(float zoomLevelMax) {
        this.zoomLevelMax = zoomLevelMax;
    }

    public void setZoomLevelMin(float zoomLevelMin) {
        this.zoomLevelMin = zoomLevelMin;
    }

    public void setShowZoomControls(boolean show) {
        zoomControls.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        zoomControls.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getMeasuredWidth() {
        return zoomControls.getMeasuredWidth();
    }

    public int getMeasuredHeight() {
        return zoomControls.getMeasuredHeight();
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = zoomControls.getMeasuredWidth(), h = zoomControls.getMeasuredHeight();
        int r = right - left, b = bottom - top;
        zoomControls.layout(r - w, b - h, r, b);
    }
}
