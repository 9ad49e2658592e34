/*
 * Draws one straight segment between two geographic points with a given paint, using the same
 * projection, view offset and pivot scaling as the other layers. setEndpoints and draw share the
 * object's lock, so a draw sees both endpoints from the same update.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.PixelOffset;
import com.fenrovia.engine.core.util.Projection;

public class LineLayer
implements Layer {
    private GeoPoint start;
    private GeoPoint end;
    private Paint paint;

    public LineLayer(GeoPoint to, GeoPoint from, Paint paint) {
        this.start = to;
        this.end = from;
        this.paint = paint;
    }

    public synchronized void setEndpoints(GeoPoint to, GeoPoint from) {
        this.start = to;
        this.end = from;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, PixelOffset topLeftPoint, int x0, int y0, float rot) {

        boolean bl;
        if (this.start == null || this.end == null || this.paint == null) {
            bl = false;
        } else {
            double y1 = this.start.latitude;
            double x1 = this.start.longitude;
            double y2 = this.end.latitude;
            double x2 = this.end.longitude;

            float px1 = (float)((double)Projection.longitudeToPixelX(x1, zoomLevel) - topLeftPoint.x);
            float py1 = (float)((double)Projection.latitudeToPixelY(y1, zoomLevel) - topLeftPoint.y);
            float px2 = (float)((double)Projection.longitudeToPixelX(x2, zoomLevel) - topLeftPoint.x);
            float py2 = (float)((double)Projection.latitudeToPixelY(y2, zoomLevel) - topLeftPoint.y);
            int[] pos1 = project(px1, py1, x0, y0, rot);
            int[] pos2 = project(px2, py2, x0, y0, rot);
            canvas.drawLine(pos1[0], pos1[1], pos2[0], pos2[1], this.paint);
            bl = true;

        }
        return bl;
    }
    /**
     * Scales the offset from (x0, y0) by ScreenScale.scale, applies the rotation terms, adds the
     * pivot back and truncates to int. With rot 0, scale 2 and pivot x 100, an input x of 110
     * gives 120.
     */
    protected int[] project(float px1, float py1, int x0, int y0, float rot) {
        int[] result = new int[2];
        double r0 = (px1 - x0) * ScreenScale.scale;
        double theta0 = (py1 - y0) * ScreenScale.scale;
        double x0new = r0 * Math.cos((double)rot / 180.0 * Math.PI) + theta0 * Math.sin(-(double)rot / 180.0 * Math.PI);
        double y0new = theta0 * Math.cos((double)rot / 180.0 * Math.PI) - r0 * Math.sin(-(double)rot / 180.0 * Math.PI);
        result[0] = (int)((double)((float)x0) + x0new);
        result[1] = (int)((double)((float)y0) + y0new);

        return result;
    }
}
