/*
 * Draws a Drawable at a geographic point. It projects the point with Marker.project and translates
 * the canvas there, so the drawable's own bounds decide which part of the image sits on the point.
 * boundCenter and boundCenterBottom set those bounds. The canvas is never rotated, so the icon
 * stays upright. toBitmap renders any drawable into a bitmap.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.PixelOffset;

/**
 * A drawable at a point, drawn upright whatever the map's rotation; its bounds set the anchor.
 */
public class DrawableUtils implements Layer {
    private GeoPoint geoPoint;
    private final Drawable drawable;
    /**
     * Opacity from 0 to 255, set on the drawable before each draw.
     */
    private int alpha = 255;

    public DrawableUtils(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        this.drawable = drawable;
    }

    /** An icon centred on the point. */
    public DrawableUtils(GeoPoint geoPoint, Bitmap bitmap) {
        // boundCenter sets the bounds of the new drawable, so the bitmap's middle sits on the
        // point.
        this(geoPoint, boundCenter(new BitmapDrawable(bitmap)));
    }

    /** The drawable drawn into a bitmap of its own size. */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no intrinsic size,
        // and createBitmap rejects a size of zero or less, hence the minimum of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        // This replaces the drawable's bounds, so an anchor set earlier by boundCenter or
        // boundCenterBottom is lost.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Anchors the drawable at its bottom centre. */
    public static Drawable boundCenterBottom(Drawable drawable) {
        int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        // For w = 31 and h = 40 this gives bounds (-15,-40,16,0): the odd pixel goes right and the
        // bottom edge sits on the anchor.
        drawable.setBounds(-w / 2, -h, w - w / 2, 0);
        return drawable;
    }

    /** Anchors the drawable at its centre. */
    public static Drawable boundCenter(Drawable drawable) {
        int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        // For w = 31 and h = 21 this gives bounds (-15,-10,16,11).
        drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return drawable;
    }

    public synchronized void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public synchronized void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public synchronized GeoPoint getGeoPoint() {
        return geoPoint;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, PixelOffset topLeftPoint, int x0, int y0, float rot) {
        if (geoPoint == null || drawable == null)
            return false;
        PointF p = Marker.project(geoPoint, zoomLevel, topLeftPoint, x0, y0, rot);
        // save and restore undo the translation, so layers drawn after this one are not offset.
        canvas.save();
        canvas.translate(p.x, p.y);
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
        canvas.restore();
        return true;
    }
}
