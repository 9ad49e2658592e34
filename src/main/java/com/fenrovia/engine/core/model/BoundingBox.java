/*
 * An immutable box given by its latitude and longitude limits.
 */
package com.fenrovia.engine.core.model;

public class BoundingBox {
	public final double minLatitude;
	public final double minLongitude;
	public final double maxLatitude;
	public final double maxLongitude;

	public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		this.minLatitude = minLatitude;
		this.minLongitude = minLongitude;
		this.maxLatitude = maxLatitude;
		this.maxLongitude = maxLongitude;
	}

	/**
	 * Mean of each pair of limits, in degrees; latitudes 10 and 20 give 15.
	 */
	public GeoPoint getCenterPoint() {
		return new GeoPoint((minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2);
	}
}
