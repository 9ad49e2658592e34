/*
 * Draws a route as a stroked line with open chevron arrows along it, each pointing in the
 * direction of travel. draw strokes the GeoPath's screen path with rounded corners. drawArrows
 * then reprojects the same points with the same rotation about (x0, y0), walks each segment, and
 * drops an arrow whenever the accumulated distance passes arrowSpacing. arrowSize, set through
 * configure, controls both the chevron size and the spacing, and ScreenScale.scale enlarges both.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.PixelOffset;
import com.fenrovia.engine.core.util.Projection;

import java.util.ArrayList;
import java.util.List;

public class ArrowLayer implements Layer {

    /**
     * Screen position of one arrow plus its heading in radians, taken from atan2 of the segment's
     * dy and dx.
     */
    static class ArrowPoint {
        double x;
        double y;
        double angle;
        ArrowPoint(double x, double y, double angle) {
            this.x = x;
            this.y = y;
            this.angle = angle;
        }
    }


    public static double sharedOffset = 0.0;
    private GeoPath polyline;
    private Paint paint;
    /**
     * Pixel distance that must accumulate along the route before the next arrow. configure
     * overwrites this default with arrowSize × 1.5 × ScreenScale.scale, e.g. 30 for arrowSize 20
     * at scale 1.
     */
    public double arrowSpacing = 5.0;  //minimum arrow spacing
    /**
     * Stroke colour of the chevrons only; the route line keeps the paint's own colour.
     */
    int color = Color.WHITE;
    private int arrowSize;

    public ArrowLayer(GeoPath geopath, Paint p, int arrowSize) {
        this.color = Color.WHITE;
        this.configure(geopath, p, arrowSize);
    }
    public ArrowLayer(GeoPath geopath, Paint p, int arrowSize, int color) {
        this.color = color;
        this.configure(geopath, p, arrowSize);
    }

    /**
     * Recomputes each point's screen position instead of reusing the Path from buildPath, because
     * it needs unrounded coordinates and a heading per segment. It does nothing with fewer than
     * two points.
     */
    private void drawArrows(float zoomLevel, Canvas canvas, PixelOffset topLeftPoint, int x0, int y0, float angle) {
        float px;
        float py;
        double xOld;

        int nLatLongs = this.polyline.getPoints().size();
        if (nLatLongs < 2) {
            return;
        }

        List<ArrowPoint> arrows = new ArrayList<ArrowPoint>();
        ArrowPoint prev = null;
        // Distance walked since the last arrow. It carries over between segments, so spacing is
        // measured along the whole route rather than restarting at each vertex.
        double prevPointDistance = 0.0;

        for (int i = 0; i < nLatLongs; ++i) {
            GeoPoint pt = this.polyline.getPoints().get(i);
            xOld = pt.latitude;
            double yOld = pt.longitude;
            px = (float)((double)Projection.longitudeToPixelX(yOld, zoomLevel) - topLeftPoint.x);
            py = (float)((double)Projection.latitudeToPixelY(xOld, zoomLevel) - topLeftPoint.y);
            // Same transform as GeoPath.buildPath: the offset from the pivot is scaled and rotated
            // by angle degrees, but here it is not truncated to int.
            double r0 = (px - x0) * ScreenScale.scale;
            double theta0 = (py - y0) * ScreenScale.scale;
            double x0new = r0 * Math.cos(-(double)angle / 180.0 * Math.PI) + theta0 * Math.sin(-(double)angle / 180.0 * Math.PI);
            double y0new = theta0 * Math.cos(-(double)angle / 180.0 * Math.PI) - r0 * Math.sin(-(double)angle / 180.0 * Math.PI);

            ArrowPoint pointNew = new ArrowPoint(x0 + x0new, y0 + y0new, 0);
            if (i != 0) {
                //find angles
                prev.angle = Math.atan2(pointNew.y - prev.y, pointNew.x - prev.x);
                // walk the segment in 500 steps and drop an arrow whenever the spacing is exceeded
                for (int step = 0; step < 500.0; step++ ) {
                    // Worked case: a 100 px segment gives 0.2 px steps. With spacing 30 and a
                    // fresh count, the test first passes at step 151 (30.2 px) and places an arrow
                    // 30.2 px along; it passes again at step 302.
                    if (prevPointDistance > this.arrowSpacing ){
                        arrows.add(new ArrowPoint(prev.x + (pointNew.x - prev.x) * step / 500.0,
                                prev.y + (pointNew.y - prev.y) * step / 500.0,
                                Math.atan2(pointNew.y - prev.y, pointNew.x - prev.x)));
                        prevPointDistance = 0;
                    }
                    prevPointDistance += Math.pow(Math.pow((pointNew.y - prev.y)/500.0, 2) + Math.pow((pointNew.x - prev.x)/500.0, 2), 0.5);
                }
            }
            prev = pointNew;
        }

        // Limb length grows linearly with arrowSize and with ScreenScale.scale.
        double arrowLimbLength = 0.23566666666666666 * this.arrowSize;
        arrowLimbLength *=  ScreenScale.scale;
        // A copy, so the colour, width and style changes do not leak into the paint used for the
        // route line.
        Paint paint2 = new Paint(this.paint);
        paint2.setColor(color);
        paint2.setStrokeWidth(3.0f);
        paint2.setStyle(Paint.Style.STROKE);

        if (arrows.size() > 0) {
            for (ArrowPoint arrow : arrows) {
                Path p = new Path();
                p.setFillType(Path.FillType.EVEN_ODD);
                // Each chevron has three points: a limb end 60° to one side of the heading, a tip
                // 1.5 limb lengths ahead, and a limb end 60° to the other side. It is stroked, not
                // filled.
                p.moveTo((float)(arrow.x + arrowLimbLength * Math.cos(arrow.angle + Math.PI / 3.0)), (float)(arrow.y + arrowLimbLength * Math.sin(arrow.angle + Math.PI / 3.0)));
                p.lineTo((float)(arrow.x + 1.5 * arrowLimbLength * Math.cos(arrow.angle)), (float)(arrow.y + 1.5 * arrowLimbLength * Math.sin(arrow.angle)));
                p.lineTo((float)(arrow.x + arrowLimbLength * Math.cos(arrow.angle - Math.PI/3.0)), (float)(arrow.y + arrowLimbLength * Math.sin(arrow.angle - Math.PI/3.0)));
                canvas.drawPath(p, paint2);

            }
        }
    }
    /**
     * Both constructors go through here, so arrowSpacing is always derived from the arrowSize just
     * stored.
     */
    private void configure(GeoPath polyline, Paint paint, int arrowSize) {
        this.polyline = polyline;
        this.paint = paint;
        this.arrowSize = arrowSize;
        arrowSpacing = this.arrowSize * 1.5 * ScreenScale.scale;
    }
    /**
     * Shares the object's lock with draw, so the route cannot be replaced in the middle of a
     * frame.
     */
    public synchronized void setPolyline(GeoPath polyline) {
        this.polyline = polyline;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, PixelOffset topLeftPoint, int x0, int y0, float angle) {
        boolean bl;
        if (this.polyline == null || this.paint == null) {
            bl = false;
        } else {
            Path path = this.polyline.buildPath(zoomLevel, topLeftPoint, false, x0, y0, angle);
            if (path == null) {
                bl = false;
            } else {
                Paint path_paint = new Paint(this.paint);
                path_paint.setPathEffect(new CornerPathEffect(15.0f));
                path_paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, path_paint);
                this.drawArrows(zoomLevel, canvas, topLeftPoint, x0, y0, angle);
                bl = true;
            }
        }
        return bl;
    }
}
