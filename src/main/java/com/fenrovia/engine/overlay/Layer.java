/*
 * Contract for one drawable overlay element; draw reports whether anything was painted.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.PixelOffset;

public abstract interface Layer {
    public abstract boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, PixelOffset topLeftPoint, int x0, int y0, float rot);
}
