/*
 * Renders all map overlays on a background worker into an offscreen bitmap larger than the view,
 * then shows the finished bitmap from the UI side. A request sets needsResize or redrawPending and
 * wakes the worker. runStep first resizes the buffers under the write lock, then draws a frame
 * under the read lock into backBitmap, swaps it to the front and posts an invalidate. Between
 * frames, draw(Canvas) applies a matrix built from offset, rotation and scale, so pans, zooms and
 * turns move the old bitmap until the next frame arrives.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import com.fenrovia.engine.BackgroundWorker;
import com.fenrovia.engine.MapProjection;
import com.fenrovia.engine.MapView;
import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.MapPosition;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class OverlayRenderer
extends BackgroundWorker {
    private static final String TAG = OverlayRenderer.class.getSimpleName();
    private final MapView mapView;
    /**
     * Held for writing while bitmaps are replaced and for reading while a frame renders into them,
     * so a resize cannot free a bitmap in the middle of drawing.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * The bitmap shown by draw(Canvas); backBitmap is the one being rendered. The two are
     * exchanged only under this object's monitor.
     */
    private Bitmap frontBitmap;
    private Bitmap backBitmap;
    private Canvas canvas;
    private boolean needsResize;
    private int viewWidth;
    private int viewHeight;
    private boolean redrawPending = false;
    private float drawnRotation = 0.0f;
    /**
     * Pending pixel shift, rotation in degrees and zoom factor between the state the front bitmap
     * was drawn for and the current view. updateTransform resets them after each frame, and
     * translate, setAngle and scaleBy adjust them in between.
     */
    double offsetX = 0.0;
    double offsetY = 0.0;
    double rotation = 0.0;
    double scale = 1.0;
    private float angle = 0.0f;
    private long lastRenderTime = 0;
    private boolean useMapOverlays = false;
    private long pendingTime = 0;
    /**
     * The bitmaps and the drawing canvas are this many times the view size in each direction,
     * leaving a margin around the visible area.
     */
    float density = 1.414f;
    private int pivotX = 0;
    private int pivotY = 0;

    public OverlayRenderer(MapView mapView) {
        this.mapView = mapView;
        this.needsResize = true;
    }

    /**
     * Projects both the frame's starting position and the current position at the starting zoom,
     * so offset is the pixel move at the scale the bitmap was drawn. scale is 2 raised to the zoom
     * change, e.g. 2 from zoom 14 to 15 and 0.5 from 15 to 14. The pivot is the bitmap's centre.
     */
    private void updateTransform(MapPosition from, MapPosition to, int x0, int y0, float rotationOld, float rotationNew) {
        MapProjection projection = this.mapView.getProjection();
        // both positions are projected at the zoom level of the drawn frame
        Point o1 = projection.toPixels(from.geoPoint, null, from.zoomLevel);
        Point o2 = projection.toPixels(to.geoPoint, null, from.zoomLevel);
        float scaleNew = (float)Math.pow(2.0, to.zoomLevel - from.zoomLevel);
        this.pivotX = this.canvas.getWidth() / 2;
        this.pivotY = this.canvas.getHeight() / 2;
        double r = Math.sqrt((o1.x - o2.x) * (o1.x - o2.x) + (o1.y - o2.y) * (o1.y - o2.y)) * (double)ScreenScale.scale;
        double theta = Math.atan2((double)o1.y - (double)o2.y, (double)o1.x - (double)o2.x) + this.angle / 180.0 * Math.PI;
        this.rotation = rotationNew - rotationOld;
        this.offsetX = (double)o1.x - (double)o2.x;
        this.offsetY = (double)o1.y - (double)o2.y;
        this.scale = scaleNew;
    }

    /**
     * Reallocates both bitmaps only when the view's size has changed and is non-zero, then
     * requests a redraw. It returns false when the view has no size yet, leaving needsResize set,
     * or when the size is unchanged, clearing both flags so no frame is drawn. A 1000 × 600 view
     * at density 1.414 gives 1414 × 848 bitmaps.
     */
    private boolean resizeBuffers() {
        boolean changedSize = false;
        int width = this.mapView.getWidth();
        int height = this.mapView.getHeight();
        if (width > 0 && height > 0) {
            if (this.viewWidth != width || this.viewHeight != height) {
                this.recycleBuffers();
                this.viewWidth = width;
                this.viewHeight = height;
                this.frontBitmap = Bitmap.createBitmap((int)((float)width * this.density), (int)((float)height * this.density), Bitmap.Config.ARGB_8888);
                this.backBitmap = Bitmap.createBitmap((int)((float)width * this.density), (int)((float)height * this.density), Bitmap.Config.ARGB_8888);
                this.needsResize = false;
                this.redrawPending = true;
                changedSize = true;
            } else {
                this.needsResize = false;
                this.redrawPending = false;
            }
        }
        return changedSize;
    }

    /**
     * Draws at most one frame per call and clears redrawPending first, so a request that arrives
     * during rendering sets it again and causes another frame. If the previous frame started under
     * 50 ms ago, it first sleeps 50 ms to limit the frame rate.
     */
    private void drawFrame() {
        this.lock.readLock().lock();
        try {
            if (this.redrawPending) {
                this.redrawPending = false;
                if (System.currentTimeMillis() - this.lastRenderTime < 50) {
                    OverlayRenderer.super.sleep(50);
                }
                this.lastRenderTime = System.currentTimeMillis();
                // With useMapOverlays false, the fuller path runs, which also draws the JPG
                // overlay and the map overlays.
                if (!this.useMapOverlays) {
                    this.drawAllOverlays();
                } else {
                    this.drawOverlays();
                }
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Returns true when no resize was needed, letting runStep draw; after a resize it returns the
     * result of resizeBuffers.
     */
    private boolean checkBuffers() {
        this.lock.writeLock().lock();
        try {
            if (this.needsResize) {
                boolean bl = this.resizeBuffers();
                return bl;
            }
            boolean bl = true;
            return bl;
        }
        finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Shares the monitor with draw(Canvas) and swapBuffers so the UI never draws a recycled
     * bitmap. Clearing canvas makes the next frame create a new one.
     */
    private synchronized void recycleBuffers() {
        if (this.frontBitmap != null) {
            this.frontBitmap.recycle();
            this.frontBitmap = null;
        }
        if (this.backBitmap != null) {
            this.backBitmap.recycle();
            this.backBitmap = null;
        }
        this.canvas = null;
    }

    /**
     * Draws only the overlays from mapView.getOverlays().
     */
    private void drawOverlays() {
        int y0;
        int x0;
        if (this.canvas == null) {
            this.canvas = new Canvas();
        }
        this.backBitmap.eraseColor(0);

        this.canvas.setBitmap(this.backBitmap);
        MapPosition curPos = this.mapView.getMapViewPosition().getMapPosition();
        BoundingBox curBB = this.mapView.getMapViewPosition().getBoundingBox();
        List<Overlay> overlays = this.mapView.getOverlays();
        // The pivot is the centre of the oversized bitmap, e.g. (707, 424) for a 1000 × 600 view
        // at density 1.414.
        x0 = (int)((float)this.viewWidth * this.density / 2.0f);
        y0 = (int)((float)this.viewHeight * this.density/ 2.0f);
        float rotation = this.mapView.getRotationAngle();

        List<Overlay> list = overlays;
        synchronized (list) {
            for (Overlay overlay : overlays) {
                overlay.draw(curBB, curPos.zoomLevel, this.canvas, this.density, x0, y0, rotation);
            }
        }

        // Reading the position again after drawing captures any movement that happened during
        // rendering, which updateTransform turns into the matrix for the new front bitmap.
        MapPosition newPos = this.mapView.getMapViewPosition().getMapPosition();
        float newRotation = this.mapView.getRotationAngle();
        this.updateTransform(curPos, newPos, x0, y0, rotation, newRotation);
        this.swapBuffers();
        this.drawnRotation = newRotation;
        this.mapView.postInvalidate();
    }

    private void drawAllOverlays() {
        if (this.canvas == null) {
            this.canvas = new Canvas();
        }
        // Returns early when the bitmaps have been recycled or not yet created.
        if (this.backBitmap == null) return;
        this.backBitmap.eraseColor(0);
        this.canvas.setBitmap(this.backBitmap);
        MapPosition curPos = this.mapView.getMapViewPosition().getMapPosition();
        BoundingBox curBB = this.mapView.getMapViewPosition().getBoundingBox();
        List<Overlay> overlays = this.mapView.getOverlays();
        List<Overlay> mapOverlays = this.mapView.getMapOverlays();
        int x0 =  (int) ((float)this.viewWidth  * this.density / 2);
        int y0 =  (int) ((float)this.viewHeight * this.density / 2);
        float rotation = this.mapView.getRotationAngle();
        // Draw order sets the stacking: the JPG overlay first, then the map overlays, then the
        // other overlays on top.
        if (this.mapView.getJPGOverlay() != null) this.mapView.getJPGOverlay().draw(curBB, curPos.zoomLevel, this.canvas, this.density, x0, y0, rotation);
        synchronized (mapOverlays) {
            for (Overlay overlay: mapOverlays) {
                overlay.draw(curBB, curPos.zoomLevel, this.canvas, this.density, x0, y0, rotation);
            }
        }

        synchronized (overlays) {
            for (Overlay overlay : overlays) {
                overlay.draw(curBB, curPos.zoomLevel, this.canvas, this.density, x0, y0, rotation);
            }
        }

        MapPosition newPos = this.mapView.getMapViewPosition().getMapPosition();
        float newRotation = this.mapView.getRotationAngle();
        this.updateTransform(curPos, newPos, x0, y0, rotation, newRotation);
        this.swapBuffers();
        this.drawnRotation = newRotation;
        this.mapView.postInvalidate();
        // A detached view has its bitmaps freed right after the frame.
        if (this.mapView.isDetached()){
            this.recycleBuffers();
        }
    }

    /**
     * Shares the monitor with draw(Canvas) so the UI always reads one consistent front bitmap.
     */
    private synchronized void swapBuffers() {
        Bitmap b = this.frontBitmap;
        this.frontBitmap = this.backBitmap;
        this.backBitmap = b;
    }


    /**
     * Wakes a thread waiting on this object's monitor; notify must be called while holding that
     * monitor.
     */
    private void wakeWorker() {
        OverlayRenderer overlayRenderer = this;
        synchronized (overlayRenderer) {
            this.notify();
            return;
        }
    }

    @Override
    protected void release() {
        this.recycleBuffers();
    }

    /**
     * Adds the change since the last call to rotation, so the shown bitmap turns with the view;
     * e.g. an angle of 10 followed by 25 adds 15 degrees.
     */
    public void setAngle(float angle) {
        this.rotation += angle - this.angle;
        this.angle = angle;
    }

    /**
     * Divides by scale so a screen drag maps to bitmap pixels before scaling; at scale 2, a 10 px
     * move adds 5.
     */
    public void translate(float x, float y) {
        this.offsetX += (double)x / this.scale;
        this.offsetY += (double)y / this.scale;
    }

    public void scaleBy(float s, float x, float y, float rotation) {
        this.scale *= s;
    }

    /**
     * Builds the matrix in order: the offset shift (turned by the angle difference and scaled by
     * ScreenScale.scale), rotation and zoom about the pivot, then a shift of half the extra bitmap
     * size so the oversized bitmap is centred on the view. A 1000 px wide view at density 1.414
     * shifts by −207 px.
     */
    public synchronized void draw(Canvas canvas) { // synchronized with the swap and the recycle
        if (this.frontBitmap != null) {
            Matrix matrix = new Matrix();
            double r0 = Math.sqrt(this.offsetX * this.offsetX + this.offsetY * this.offsetY) * (double)ScreenScale.scale;
            double theta0 = Math.atan2(this.offsetY, this.offsetX) + (this.angle - this.rotation) / 180.0 * Math.PI;
            matrix.postTranslate((float)(r0 * Math.cos(theta0)), (float)(r0 * Math.sin(theta0)));
            matrix.postRotate((float)this.rotation, (float)this.pivotX, (float)this.pivotY);
            matrix.postScale((float)this.scale, (float)this.scale, (float)this.pivotX, (float)this.pivotY);
            matrix.postTranslate((float)(-this.viewWidth * (this.density * 1000.0f - 1000.0f) / 2000.0f), (float)(-this.viewHeight * (this.density * 1000.0f - 1000.0f) / 2000.0f));
            canvas.drawBitmap(this.frontBitmap, matrix, null);
        }
    }

    @Override
    protected void runStep() {
        if (this.checkBuffers()) {
            this.drawFrame();
        }
    }

    @Override
    protected String getThreadName() {
        return TAG;
    }

    @Override
    protected BackgroundWorker.ThreadPriority getThreadPriority() {
        return BackgroundWorker.ThreadPriority.BELOW_NORMAL;
    }

    @Override
    protected boolean hasPendingWork() {
        return this.needsResize || this.redrawPending;
    }

    /**
     * The flag is set before waking, so the woken worker sees the request.
     */
    public void requestRebuild() {
        this.needsResize = true;
        this.wakeWorker();
    }

    public void requestRedraw() {
        this.redrawPending = true;
        this.wakeWorker();
    }

}
