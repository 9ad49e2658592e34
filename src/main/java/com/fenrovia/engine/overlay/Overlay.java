package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;

/**
 * Something the map draws: boundingBox is the view's area at zoomLevel, (x0, y0) the centre the
 * drawing is rotated about, by rotationDegrees.
 */
public interface Overlay {
    void draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, float density, int x0, int y0, float rotationDegrees);
}
