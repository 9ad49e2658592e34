/*
 * Global multiplier that layers and the renderer apply to pixel offsets from the pivot.
 */
package com.fenrovia.engine.overlay;

public class ScreenScale {

    public static float scale = 1.0f;

}
