/*
 * Groups layers into one overlay. On each frame it converts the view's bounding box into a
 * top-left pixel offset and calls every layer with it in list order, so later layers paint over
 * earlier ones. Cluster layers also receive a shared list of the cluster layers already drawn
 * visible in this frame.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.PixelOffset;
import com.fenrovia.engine.core.util.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OverlayContainer implements Overlay {
    private final List<Layer> items = Collections.synchronizedList(new ArrayList<Layer>());
    /**
     * Cleared and refilled on each draw, and handed to each ClusterOverlay through its others
     * field before that overlay draws.
     */
    private List<ClusterOverlay> pendingItems = Collections.synchronizedList(new ArrayList<ClusterOverlay>());

    /**
     * Returns the live synchronized list; layers are added and removed through it.
     */
    public List<Layer> getItems() {
        synchronized (this.items) {
            return this.items;
        }
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, float density, int x, int y, float angle) {
        // Pixel position of the box's minimum longitude and maximum latitude at this zoom.
        double mapCenterX = Projection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel);
        double mapCenterY = Projection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel);
        // The canvas is density times the view size, so the origin moves left and up by half the
        // extra size. For example, a 1414 px wide canvas at density 1.414 shifts by 1414 × 0.5 ×
        // 0.414 / 1.414 = 207 px.
        double newX = mapCenterX - (double)canvas.getWidth() * 0.5 * (double)(density - 1.0f) / (double)density;
        double newY = mapCenterY - (double)canvas.getHeight() * 0.5 * (double)(density - 1.0f) / (double)density;
        PixelOffset pos = new PixelOffset(newX, newY);
        this.pendingItems.clear();
        List<Layer> list = this.items;
        synchronized (list) {
            int s = this.items.size();
            for (int i = 0; i < s; ++i) {
                Layer item = this.items.get(i);
                if (item instanceof ClusterOverlay) {
                    ClusterOverlay ci = (ClusterOverlay)item;
                    ci.others = this.pendingItems;
                    item.draw(boundingBox, zoomLevel, canvas, pos, x, y, angle);
                    // Only visible clusters are added, so later clusters see only visible ones in
                    // others.
                    if (!ci.getVisible()) continue;
                    this.pendingItems.add(ci);
                    continue;
                }
                item.draw(boundingBox, zoomLevel, canvas, pos, x, y, angle);
            }
        }
    }
}
