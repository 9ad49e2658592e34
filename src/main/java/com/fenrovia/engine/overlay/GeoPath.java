/*
 * Holds a list of geographic points and turns it into an Android Path in screen pixels for a given
 * zoom, view offset and map rotation. The list is a synchronized list, and buildPath and isClosed
 * hold its lock while reading it, so edits made under the same lock do not interleave with
 * building a path.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Path;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.PixelOffset;
import com.fenrovia.engine.core.util.Projection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class GeoPath {
    private final List<GeoPoint> points;

    /**
     * A null collection gives an empty list. Otherwise the points are copied into a new list, so
     * later changes to the caller's collection are not seen.
     */
    public GeoPath(Collection<GeoPoint> points) {
        this.points = points == null ? Collections.synchronizedList(new ArrayList()) : Collections.synchronizedList(new ArrayList<GeoPoint>(points));
    }

    /**
     * Returns null for fewer than two points. Each point is projected, shifted by topLeftPoint,
     * scaled by ScreenScale.scale about (x0, y0) and rotated rot degrees about it. For example,
     * rot 90 maps an offset of (10, 0) to (0, 10), a clockwise turn on a y-down screen.
     * Coordinates are truncated to whole pixels. With addCapacity true, the path is closed unless
     * its first and last points are already equal.
     */
    protected Path buildPath(float zoomLevel, PixelOffset topLeftPoint, boolean addCapacity, int x0, int y0, float rot) {
        List<GeoPoint> list = this.points;
        synchronized (list) {
            int pointCount = this.points.size();
            if (pointCount < 2) {
                return null;
            }
            Path path = new Path();
            for (int i = 0; i < pointCount; ++i) {
                GeoPoint pt = this.points.get(i);
                double x1 = pt.latitude;
                double y1 = pt.longitude;
                float px = (float)(Projection.longitudeToPixelX(y1, zoomLevel) - topLeftPoint.x);
                float py = (float)(Projection.latitudeToPixelY(x1, zoomLevel) - topLeftPoint.y);
                // rotate the point around (x0, y0)
                double r0 = (px - x0) * ScreenScale.scale;
                double theta0 = (py - y0) * ScreenScale.scale;
                double x0new = r0 * Math.cos(-(double)rot / 180.0 * Math.PI) + theta0 * Math.sin(-(double)rot / 180.0 * Math.PI);
                double y0new = theta0 * Math.cos(-(double)rot / 180.0 * Math.PI) - r0 * Math.sin(-(double)rot / 180.0 * Math.PI);
                px = (int)((double)((float)x0) + x0new);
                py = (int)((double)((float)y0) + y0new);
                if (i == 0) {
                    path.moveTo(px, py);
                    continue;
                }
                path.lineTo(px, py);
            }
            if (addCapacity && !this.isClosed()) {
                path.close();
            }
            return path;
        }
    }

    /**
     * Returns the live list itself, not a copy. Iterating it needs a synchronized block on the
     * list, as with any Collections.synchronizedList.
     */
    public List<GeoPoint> getPoints() {
        synchronized (this.points) {
            return this.points;
        }
    }


    /**
     * True only when there are at least two points and the first equals the last by
     * GeoPoint.equals.
     */
    public boolean isClosed() {
        boolean result = false;
        List<GeoPoint> list = this.points;
        synchronized (list) {
            int pointCount = this.points.size();
            if (pointCount >= 2) {
                result = this.points.get(0).equals(this.points.get(pointCount - 1));
            }
            return result;
        }
    }
}
