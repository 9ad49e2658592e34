/*
 * An immutable latitude and longitude pair with value equality and a value-based hash.
 */
package com.fenrovia.engine.core.model;

/**
 * An immutable geographic point, latitude first.
 */
public class GeoPoint {
	public final double latitude;
	public final double longitude;

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Orders by latitude, then longitude; 0 when both coordinates are equal.
	 */
	public int compareCoordinates(GeoPoint other) {
		// Double.compare counts NaN equal to itself and -0.0 below 0.0, so equals follows these
		// rules rather than ==.
		int c = Double.compare(latitude, other.latitude);
		return c != 0 ? c : Double.compare(longitude, other.longitude);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GeoPoint && compareCoordinates((GeoPoint) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Agrees with equals, because Double.compare equality matches the equality Double.hashCode
		// is built on.
		return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
