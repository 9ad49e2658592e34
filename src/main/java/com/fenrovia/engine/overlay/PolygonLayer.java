/*
 * Draws one or more closed outlines as a single shape with an outline and a fill. Every GeoPath is
 * closed and merged into one path with even-odd filling, so a ring inside another ring leaves a
 * hole, and both paints draw that combined path.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.PixelOffset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PolygonLayer
implements Layer {
    /**
     * Copied from the constructor's collection; a null collection gives an empty list.
     */
    private final List<GeoPath> paths;
    private Paint fillPaint;
    private Paint outlinePaint;

    public PolygonLayer(Collection<GeoPath> paths, Paint paint, Paint paint2) {
        this.paths = paths == null ? Collections.synchronizedList(new ArrayList()) : Collections.synchronizedList(new ArrayList<GeoPath>(paths));
        this.fillPaint = paint;
        this.outlinePaint = paint2;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, PixelOffset topLeftPoint, int x0, int y0, float rot) {
        boolean bl;
        List<GeoPath> list = this.paths;
        synchronized (list) {
            if (this.paths.isEmpty() || this.outlinePaint == null && this.fillPaint == null) {
                bl = false;
            } else {
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                for (int i = 0; i < this.paths.size(); ++i) {
                    Path p = this.paths.get(i).buildPath(zoomLevel, topLeftPoint, true, x0, y0, rot);
                    if (p == null) continue;
                    path.addPath(p);
                }
                if (path.isEmpty()) {
                    bl = false;
                } else {
                    if (this.outlinePaint != null) {
                        canvas.drawPath(path, this.outlinePaint);
                    }
                    if (this.fillPaint != null) {
                        canvas.drawPath(path, this.fillPaint);
                    }
                    bl = true;
                }
            }
            return bl;
        }
    }
}
