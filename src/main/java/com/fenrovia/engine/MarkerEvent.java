package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.DrawableUtils;
import com.fenrovia.engine.overlay.Layer;
import com.fenrovia.engine.overlay.OverlayContainer;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Icon markers at stations on the browsed floor, one per station.
 */
public class MarkerEvent {
    private final SailsMapView view;
    private final OverlayContainer markers = new OverlayContainer();
    private final Map<Station, Layer> byStation = new IdentityHashMap<Station, Layer>();

    /** A point placed on the map. */
    public static class Pin {
        public final GeoPoint position;

        public Pin(GeoPoint position) {
            this.position = position;
        }
    }

    public MarkerEvent(SailsMapView view) {
        this.view = view;
        view.getOverlays().add(markers);
    }

    public synchronized void clear() {
        markers.getItems().clear();
        byStation.clear();
        view.refreshOverlays();
    }

    /**
     * Puts the icon at the station's centre, replacing the station's earlier marker, when the
     * station is on the browsed floor (a floor change clears the markers and the callers add them anew).
     */
    public synchronized void add(Station at, Drawable icon) {
        if (!at.getZoneName().equals(view.getCurrentBrowseFloorName()))
            return;
        Layer marker = new DrawableUtils(new GeoPoint(at.getLatitude(), at.getLongitude()), icon);
        Layer old = byStation.put(at, marker);
        if (old != null)
            markers.getItems().remove(old);
        markers.getItems().add(marker);
        view.refreshOverlays();
    }
}
