package com.fenrovia.engine.core.util;

/**
 * Spherical Web-Mercator between coordinates and world pixels: the world is 256 * 2^zoom pixels
 * wide at a (fractional) zoom. Stored zoom-22 pixels depend on these constants.
 */
public final class Projection {
	private static final int TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.05112877980659;

	private Projection() {
	}

	private static double worldSize(float zoom) {
		return TILE_SIZE * Math.pow(2, zoom);
	}

	public static double longitudeToPixelX(double longitude, float zoom) {
		return (longitude + 180) / 360 * worldSize(zoom);
	}

	public static double latitudeToPixelY(double latitude, float zoom) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
	}

	/**
	 * @throws IllegalArgumentException for a pixel outside the world, or NaN
	 */
	public static double pixelXToLongitude(double pixelX, float zoom) {
		double size = worldSize(zoom);
		if (!(pixelX >= 0 && pixelX <= size))
			throw new IllegalArgumentException("invalid pixelX: " + pixelX);
		return 360 * (pixelX / size - 0.5);
	}

	/**
	 * @throws IllegalArgumentException for a pixel outside the world, or NaN
	 */
	public static double pixelYToLatitude(double pixelY, float zoom) {
		double size = worldSize(zoom);
		if (!(pixelY >= 0 && pixelY <= size))
			throw new IllegalArgumentException("invalid pixelY: " + pixelY);
		return 90 - 360 * Math.atan(Math.exp((pixelY / size - 0.5) * 2 * Math.PI)) / Math.PI;
	}
}
