package com.fenrovia.engine;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.core.util.Projection;
import com.fenrovia.engine.overlay.ScreenScale;

/**
 * The map's centre and zoom, read by the renderer thread too. Each change repaints the map; a
 * zoom change also lets the view rebuild its layers.
 */
public class MapViewPosition {
    private final MapView mapView;
    private GeoPoint center = new GeoPoint(0, 0);
    private float zoomLevel = 19;

    public MapViewPosition(MapView mapView) {
        this.mapView = mapView;
    }

    public synchronized GeoPoint getCenter() {
        return center;
    }

    public void setCenter(GeoPoint center) {
        synchronized (this) {
            this.center = center;
        }
        mapView.refreshOverlays();
    }

    public synchronized float getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(float zoomLevel) {
        synchronized (this) {
            this.zoomLevel = zoomLevel;
        }
        mapView.onZoomChanged(zoomLevel);
        mapView.refreshOverlays();
    }

    public synchronized MapPosition getMapPosition() {
        return new MapPosition(center, zoomLevel);
    }

    public void setMapPosition(MapPosition position) {
        synchronized (this) {
            center = position.geoPoint;
            zoomLevel = position.zoomLevel;
        }
        mapView.onZoomChanged(position.zoomLevel);
        mapView.refreshOverlays();
    }

    /** The view's area: half its width and height in world pixels around the centre. */
    public BoundingBox getBoundingBox() {
        MapPosition position = getMapPosition();
        return around(position.geoPoint.latitude, position.geoPoint.longitude, position.zoomLevel, 1);
    }

    /** The area the screen shows around the centre at that zoom. */
    public BoundingBox getBoundingBoxAtZoom(float zoom) {
        GeoPoint c = getCenter();
        return around(c.latitude, c.longitude, zoom, ScreenScale.scale);
    }

    public BoundingBox getBoundingBoxAround(double latitude, double longitude, float zoom) {
        return around(latitude, longitude, zoom, ScreenScale.scale);
    }

    private BoundingBox around(double latitude, double longitude, float zoom, float density) {
        double world = Projection.longitudeToPixelX(180, zoom);
        double x = Projection.longitudeToPixelX(longitude, zoom);
        double y = Projection.latitudeToPixelY(latitude, zoom);
        double halfW = mapView.getWidth() / 2.0 / density, halfH = mapView.getHeight() / 2.0 / density;
        return new BoundingBox(
                Projection.pixelYToLatitude(Math.min(world, y + halfH), zoom),
                Projection.pixelXToLongitude(Math.max(0, x - halfW), zoom),
                Projection.pixelYToLatitude(Math.max(0, y - halfH), zoom),
                Projection.pixelXToLongitude(Math.min(world, x + halfW), zoom));
    }
}
