/*
 * Draws a filled and stroked circle; its radius in metres becomes screen pixels for the centre's
 * latitude and the current zoom. The centre and radius setters share the object lock with draw.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.PixelOffset;
import com.fenrovia.engine.core.util.Projection;

/**
 * A circle around a point; the radius is in metres. Fill, then stroke; either may be null.
 */
public class CircleOverlay implements Layer {
    /**
     * The Earth's equatorial circumference in metres, which spans the Mercator world's width at
     * the equator.
     */
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;
    private GeoPoint center;
    private float radius;
    private final Paint fill;
    private final Paint stroke;

    public CircleOverlay(GeoPoint center, float radius, Paint fill, Paint stroke) {
        this.center = center;
        this.radius = radius;
        this.fill = fill;
        this.stroke = stroke;
    }

    public synchronized void setRadius(float radius) {
        this.radius = radius;
    }

    public synchronized void setGeoPoint(GeoPoint center) {
        this.center = center;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, PixelOffset topLeftPoint, int x0, int y0, float rot) {
        // Draws nothing and returns false when there is no centre, the radius is zero or less, or
        // both paints are null.
        if (center == null || radius <= 0 || (fill == null && stroke == null))
            return false;
        PointF p = Marker.project(center, zoomLevel, topLeftPoint, x0, y0, rot);
        // longitudeToPixelX(180, zoom) is the whole world width, so at zoom 0 a pixel spans about
        // 156,543 m at the equator and half that at latitude 60.
        double metresPerPixel = EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(center.latitude))
                / Projection.longitudeToPixelX(180, zoomLevel);
        // Scaled by ScreenScale.scale like the positions from Marker.project, so the radius
        // matches the scaled map.
        float r = (float) (radius / metresPerPixel * ScreenScale.scale);
        if (fill != null)
            canvas.drawCircle(p.x, p.y, r, fill);
        if (stroke != null)
            canvas.drawCircle(p.x, p.y, r, stroke);
        return true;
    }
}
