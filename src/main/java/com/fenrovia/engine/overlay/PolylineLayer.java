/*
 * Strokes one open GeoPath with a single paint. setPolyline and draw share the object's lock, so a
 * route swap waits for the current draw to finish.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.PixelOffset;

public class PolylineLayer
implements Layer {
    private GeoPath polyline;
    private Paint paint;

    public PolylineLayer(GeoPath polyline, Paint paint) {
        this.polyline = polyline;
        this.paint = paint;
    }

    public synchronized void setPolyline(GeoPath polyline) {
        this.polyline = polyline;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, PixelOffset topLeftPoint, int x0, int y0, float rot) {
        boolean bl;
        if (this.polyline == null || this.paint == null) {
            bl = false;
        } else {
            Path path = this.polyline.buildPath(zoomLevel, topLeftPoint, false, x0, y0, rot);
            if (path == null) {
                bl = false;
            } else {
                canvas.drawPath(path, this.paint);
                bl = true;
            }
        }
        return bl;
    }
}
