/*
 * Draws a bitmap centred on a geographic point and turned by its own rotation plus the map's.
 * project is the screen mapping shared by the layers. It takes the point's world pixel at the zoom
 * and its offset from (x0, y0) in the view. It scales that offset by ScreenScale.scale and rotates
 * it about (x0, y0). The setters share the object lock with draw.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.PixelOffset;
import com.fenrovia.engine.core.util.Projection;

/**
 * A bitmap centred on a point and turned clockwise by its rotation plus the map's.
 */
public class Marker implements Layer {
    private GeoPoint geoPoint;
    private Bitmap bitmap;
    private float rotation;

    public Marker(GeoPoint geoPoint, Bitmap bitmap) {
        this.geoPoint = geoPoint;
        this.bitmap = bitmap;
    }

    public synchronized void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public synchronized void setRotation(float degrees) {
        this.rotation = degrees;
    }

    public synchronized void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public synchronized GeoPoint getPosition() {
        return geoPoint;
    }

    /**
     * Where a point lands on the canvas: projected at the zoom, scaled by ScreenScale and rotated
     * about (x0, y0), as GeoPath.buildPath does.
     */
    static PointF project(GeoPoint point, float zoomLevel, PixelOffset topLeftPoint, int x0, int y0, float rot) {
        double dx = (Projection.longitudeToPixelX(point.longitude, zoomLevel) - topLeftPoint.x - x0) * ScreenScale.scale;
        double dy = (Projection.latitudeToPixelY(point.latitude, zoomLevel) - topLeftPoint.y - y0) * ScreenScale.scale;
        // For rot 90 and an offset of (10, 0), x = x0 and y = y0 + 10. A point right of the pivot
        // moves below it: a clockwise turn on screen, the same sense as Matrix.postRotate.
        double a = -rot / 180.0 * Math.PI;
        return new PointF((float) (x0 + dx * Math.cos(a) + dy * Math.sin(a)), (float) (y0 + dy * Math.cos(a) - dx * Math.sin(a)));
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, PixelOffset topLeftPoint, int x0, int y0, float rot) {
        // With no bitmap or no position, nothing is drawn and false is returned.
        if (bitmap == null || geoPoint == null)
            return false;
        PointF p = project(geoPoint, zoomLevel, topLeftPoint, x0, y0, rot);
        Matrix matrix = new Matrix();
        // Shifting by half the size first makes the rotation turn about the bitmap's middle. Only
        // then is the bitmap moved to the projected point.
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postRotate(rotation + rot);
        matrix.postTranslate(p.x, p.y);
        canvas.drawBitmap(bitmap, matrix, null);
        return true;
    }
}
