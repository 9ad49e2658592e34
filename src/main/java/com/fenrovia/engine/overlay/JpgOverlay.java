/*
 * Holds a floor bitmap and draws it with its top-left corner at geographic (0, 0). It is scaled so
 * one image pixel covers one world pixel at zoom 15, and rotated with the map. getCenter maps the
 * middle of the image back to a coordinate by the same placement. Every use of the bitmap goes
 * through the object lock that draw also holds.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.fenrovia.engine.MapView;
import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.PixelOffset;
import com.fenrovia.engine.core.util.Projection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A floor image laid on the map: its top-left corner at (0, 0), one image pixel per world pixel
 * at zoom 15. Positions recorded on image floors depend on this placement.
 */
public class JpgOverlay implements Layer {
    /**
     * The zoom at which the image is drawn 1:1 against world pixels.
     */
    private static final float IMAGE_ZOOM = 15;
    private static final GeoPoint ORIGIN = new GeoPoint(0, 0);
    public MapView mapView;
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public JpgOverlay(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public synchronized boolean hasBitmap() {
        return bitmap != null;
    }

    public synchronized void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public synchronized void clear() {
        bitmap = null;
    }

    /** Writes the image as a JPG. */
    public synchronized void save(File file) throws IOException {
        // Needs a bitmap and writes JPEG at quality 90. try-with-resources closes the stream even
        // when compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    public synchronized void recycle() {
        // recycle frees the pixels; nulling the field then makes hasBitmap false and makes draw
        // skip the layer.
        if (bitmap != null)
            bitmap.recycle();
        bitmap = null;
    }

    public synchronized GeoPoint getCenter() {
        // The origin's world pixel at zoom 15 is 4194304 on both axes, half the world. A 1000 by
        // 800 image adds 500 and 400.
        double x = Projection.longitudeToPixelX(0, IMAGE_ZOOM) + (bitmap == null ? 0 : bitmap.getWidth() / 2.0);
        double y = Projection.latitudeToPixelY(0, IMAGE_ZOOM) + (bitmap == null ? 0 : bitmap.getHeight() / 2.0);
        return new GeoPoint(Projection.pixelYToLatitude(y, IMAGE_ZOOM), Projection.pixelXToLongitude(x, IMAGE_ZOOM));
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, PixelOffset topLeftPoint, int x0, int y0, float rot) {
        if (bitmap == null)
            return false;
        PointF corner = Marker.project(ORIGIN, zoomLevel, topLeftPoint, x0, y0, rot);
        // Zoom 17 gives 2^(17-15) = 4 screen pixels per image pixel, before ScreenScale.scale.
        float scale = (float) Math.pow(2, zoomLevel - IMAGE_ZOOM) * ScreenScale.scale;
        Matrix matrix = new Matrix();
        // Scale first, then rotate about the image's top-left corner, then move it to the
        // projected corner. The image thus turns by the same angle that project applied to that
        // corner.
        matrix.postScale(scale, scale);
        matrix.postRotate(rot);
        matrix.postTranslate(corner.x, corner.y);
        canvas.drawBitmap(bitmap, matrix, paint);
        return true;
    }
}
