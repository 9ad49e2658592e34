/*
 * Converts between pixels of the map view and geographic points, using the view's current centre
 * and zoom. A point's world pixel equals the centre's world pixel plus its offset from the view's
 * middle. fromPixels and toPixels are inverses up to rounding, and neither applies map rotation or
 * ScreenScale.
 */
package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.Projection;

class ProjectionImpl implements MapProjection {
    private final MapView mapView;

    ProjectionImpl(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public GeoPoint fromPixels(int x, int y) {
        GeoPoint center = mapView.getMapViewPosition().getCenter();
        float zoom = mapView.getMapViewPosition().getZoomLevel();
        // Pixel 0 maps to the centre's world x minus half the width. A result beyond the world
        // makes Projection throw IllegalArgumentException.
        double px = Projection.longitudeToPixelX(center.longitude, zoom) + x - mapView.getWidth() / 2;
        double py = Projection.latitudeToPixelY(center.latitude, zoom) + y - mapView.getHeight() / 2;
        return new GeoPoint(Projection.pixelYToLatitude(py, zoom), Projection.pixelXToLongitude(px, zoom));
    }

    @Override
    public Point toPixels(GeoPoint in, Point reuse) {
        return toPixels(in, reuse, mapView.getMapViewPosition().getZoomLevel());
    }

    @Override
    public Point toPixels(GeoPoint in, Point reuse, float zoomLevel) {
        GeoPoint center = mapView.getMapViewPosition().getCenter();
        // When reuse is given, its fields are overwritten and it is returned, which saves an
        // allocation.
        Point out = reuse != null ? reuse : new Point();
        // A point equal to the centre in a 400 px wide view gives x = 200.
        out.x = (int) Math.round(Projection.longitudeToPixelX(in.longitude, zoomLevel)
                - Projection.longitudeToPixelX(center.longitude, zoomLevel) + mapView.getWidth() / 2);
        out.y = (int) Math.round(Projection.latitudeToPixelY(in.latitude, zoomLevel)
                - Projection.latitudeToPixelY(center.latitude, zoomLevel) + mapView.getHeight() / 2);
        return out;
    }
}
