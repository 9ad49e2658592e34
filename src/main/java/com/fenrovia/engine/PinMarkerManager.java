/*
 * Keeps the pins a user places by tapping the map. requestPinMarker arms an icon and a one-shot
 * callback. The next handleTap turns the tapped pixel into a geographic pin and adds it, with its
 * icon, to an overlay container registered on the view. It then fires the callback once and the
 * standing listener for every placed pin. findPinAt hit-tests a screen pixel against the stored
 * pins, newest first, and clear empties the lists and the overlay.
 */
package com.fenrovia.engine;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.DrawableUtils;
import com.fenrovia.engine.overlay.OverlayContainer;
import com.fenrovia.engine.overlay.ScreenScale;

import java.util.ArrayList;
import java.util.List;

/**
 * Pins placed by tapping the map: after requestPinMarker the next tap places one.
 */
public class PinMarkerManager {

    public interface PinMarkerCallback {
        void onPinMarkerGenerated(MarkerEvent.Pin point);
    }

    public interface PinMarkerListener {
        void onPinMarkerPlaced(MarkerEvent.Pin point);
    }

    public interface OnPinClickListener {
        void onPinClick(MarkerEvent.Pin pin);
    }

    public OnPinClickListener onPinClickListener;
    private final SailsMapView view;
    private final OverlayContainer pinLayers = new OverlayContainer();
    /**
     * Parallel to icons: index i in both lists is the same pin, and handleTap and clear change the
     * two lists together.
     */
    private final List<MarkerEvent.Pin> pins = new ArrayList<MarkerEvent.Pin>();
    private final List<Drawable> icons = new ArrayList<Drawable>();
    /**
     * Non-null only between requestPinMarker and the next tap; while it is null, taps place
     * nothing.
     */
    private Drawable requestedIcon;
    private PinMarkerCallback callback;
    private PinMarkerListener listener;

    public PinMarkerManager(SailsMapView view) {
        this.view = view;
        view.getOverlays().add(pinLayers);
    }

    public synchronized void clear() {
        pins.clear();
        icons.clear();
        pinLayers.getItems().clear();
        view.refreshOverlays();
    }

    public void requestPinMarker(Drawable icon, PinMarkerCallback cb) {
        requestedIcon = icon;
        callback = cb;
    }

    public void setPinMarkerListener(PinMarkerListener l) {
        listener = l;
    }

    /** Places the requested pin at the tapped point of the map frame. */
    public void handleTap(int mapX, int mapY, MapEngine engine) {
        if (requestedIcon == null)
            return;
        MarkerEvent.Pin pin = new MarkerEvent.Pin(view.getProjection().fromPixels(mapX, mapY));
        // Locked so the two lists and the overlay change together, as seen by findPinAt and clear,
        // which hold the same lock.
        synchronized (this) {
            pins.add(pin);
            icons.add(requestedIcon);
            pinLayers.getItems().add(new DrawableUtils(pin.position, requestedIcon));
        }
        // The callback is copied and cleared before it runs, so a request fires at most once, even
        // if the callback requests again.
        PinMarkerCallback once = callback;
        requestedIcon = null;
        callback = null;
        view.refreshOverlays();
        if (once != null)
            once.onPinMarkerGenerated(pin);
        if (listener != null)
            listener.onPinMarkerPlaced(pin);
    }

    /** The pin whose icon covers the screen pixel, or null. */
    public synchronized MarkerEvent.Pin findPinAt(int x, int y) {
        double a = Math.toRadians(view.getRotationAngle());
        int cx = view.getWidth() / 2, cy = view.getHeight() / 2;
        // Goes from the last pin added, so where icons overlap the one drawn on top wins.
        for (int i = pins.size() - 1; i >= 0; i--) {
            Point p = view.getProjection().toPixels(pins.get(i).position, null);
            // Scales the projected point's offset from the view centre by ScreenScale.scale, then
            // rotates it by the map angle, giving the on-screen anchor. The tap is then tested
            // relative to that anchor against the icon's bounds; for bounds (-16,-32,16,0), a tap
            // 10 px straight above the anchor gives (0,-10), a hit.
            double dx = (p.x - cx) * ScreenScale.scale, dy = (p.y - cy) * ScreenScale.scale;
            int sx = (int) (cx + dx * Math.cos(a) - dy * Math.sin(a));
            int sy = (int) (cy + dx * Math.sin(a) + dy * Math.cos(a));
            if (icons.get(i).getBounds().contains(x - sx, y - sy))
                return pins.get(i);
        }
        return null;
    }
}
