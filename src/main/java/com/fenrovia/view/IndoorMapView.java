package com.fenrovia.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import com.fenrovia.buildngo.BaseActivity;
import com.fenrovia.buildngo.R;
import com.fenrovia.engine.SailsMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.JpgOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.OverlayContainer;

/**
 * The map editor's map: the floor image and map, the start and end markers of a recorded path, and
 * taps and long presses handed to the host activity.
 */
public class IndoorMapView extends SailsMapView {
    public interface OnMarkerVisibleChangedListener {
        void onMarkerVisibleChanged();
    }

    /** "Not placed" position of the start and end markers. */
    static final GeoPoint UNPLACED = new GeoPoint(1, 1);

    public final JpgOverlay imageLayer = jpgOverlay;
    public final Marker startMarker, endMarker;
    private final OverlayContainer markerOverlay = new OverlayContainer();
    private boolean markerOverlayEnabled = true;
    private OnMarkerVisibleChangedListener markerVisibleChangedListener;

    public IndoorMapView(Context context) {
        super(context);
        startMarker = new Marker(UNPLACED, BitmapFactory.decodeResource(getResources(), R.drawable.start_point));
        endMarker = new Marker(UNPLACED, BitmapFactory.decodeResource(getResources(), R.drawable.destination));
    }

    public void setMarkerVisibleChangedListener(OnMarkerVisibleChangedListener listener) {
        markerVisibleChangedListener = listener;
    }

    /** The image and map layers, which the renderer draws under getOverlays(). */
    public void addBaseOverlays() {
        initOverlays();
    }

    public void addMarkerOverlays() {
        getOverlays().add(markerOverlay);
    }

    /** Whether the start and end markers are placed, shown on the map (Build mode) or not (Go mode). */
    public boolean isMarkerVisible() {
        return !startMarker.getPosition().equals(UNPLACED);
    }

    public void setMarkerOverlayEnabled(boolean enabled) {
        markerOverlayEnabled = enabled;
        showMarkers(enabled && isMarkerVisible());
    }

    /** Places both markers around the map centre, about 80 px apart. */
    public void placeStartMarkers() {
        GeoPoint center = getMapViewPosition().getCenter();
        double step = 40 * 360 / (256 * Math.pow(2, getMapViewPosition().getZoomLevel()));
        startMarker.setGeoPoint(new GeoPoint(center.latitude, center.longitude - step));
        endMarker.setGeoPoint(new GeoPoint(center.latitude, center.longitude + step));
        showMarkers(markerOverlayEnabled);
    }

    /** After a stored path, the start marker moves to the end, ready for the next leg. */
    public void advanceMarkers() {
        GeoPoint start = startMarker.getPosition(), end = endMarker.getPosition();
        startMarker.setGeoPoint(end);
        endMarker.setGeoPoint(new GeoPoint(2 * end.latitude - start.latitude, 2 * end.longitude - start.longitude));
        refreshOverlays();
    }

    private void showMarkers(boolean visible) {
        boolean was = !markerOverlay.getItems().isEmpty();
        markerOverlay.getItems().clear();
        if (visible) {
            markerOverlay.getItems().add(startMarker);
            markerOverlay.getItems().add(endMarker);
        }
        if (was != visible && markerVisibleChangedListener != null)
            markerVisibleChangedListener.onMarkerVisibleChanged();
        refreshOverlays();
    }

    /** The editor changes its overlays and then asks for a redraw, so the overlay frame is drawn anew. */
    @Override
    public void redraw() {
        if (getWidth() > 0 && getHeight() > 0)
            getOverlayController().requestRedraw();
        super.redraw();
    }

    public boolean isTracking() {
        return getMode() == modeFollowHeading;
    }

    public void loadRawMap(int mapRawId, int themeRawId) {
        loadFromRawResources(mapRawId, themeRawId);
    }

    public void loadFloorMap(String floorDirName) {
        selectFloor(floorDirName);
    }

    public void refreshFloor() {
        refreshOverlays();
    }

    public void resetImageView() {
        imageLayer.clear();
    }

    public void setLocatorMarker(int iconRes, int arrowRes, Paint paint, int baseDp) {
        setLocatorIcons(iconRes, arrowRes, paint, baseDp);
    }

    @Override
    protected void onSingleTap(int mapX, int mapY) {
        super.onSingleTap(mapX, mapY);
        ((BaseActivity) getContext()).onMapTap(mapX, mapY);
    }

    @Override
    protected void onLongPress(int mapX, int mapY) {
        super.onLongPress(mapX, mapY);
        ((BaseActivity) getContext()).onMapLongPress(mapX, mapY);
    }
}
