package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.core.model.GeoPoint;

/**
 * Between view pixels (unrotated, the view centre at the map centre) and points.
 */
public interface MapProjection {
    GeoPoint fromPixels(int x, int y);

    /** Fills reuse when it is not null, and returns it or a new Point. */
    Point toPixels(GeoPoint in, Point reuse);

    Point toPixels(GeoPoint in, Point reuse, float zoomLevel);
}
