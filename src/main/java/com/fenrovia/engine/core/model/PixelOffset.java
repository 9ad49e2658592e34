package com.fenrovia.engine.core.model;

/**
 * A position in world pixels.
 */
public class PixelOffset {
	public final double x;
	public final double y;

	public PixelOffset(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
