/*
 * An immutable pair of a map centre and a fractional zoom level.
 */
package com.fenrovia.engine.core.model;

/**
 * The map's centre and zoom.
 */
public class MapPosition {
	public final GeoPoint geoPoint;
	public final float zoomLevel;

	public MapPosition(GeoPoint geoPoint, float zoomLevel) {
		this.geoPoint = geoPoint;
		this.zoomLevel = zoomLevel;
	}
}
