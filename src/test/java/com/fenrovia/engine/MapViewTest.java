/*
 * Draws the sample building on the fixture's view, which is laid out at a phone's size, and checks
 * pixels at geographic points against theme colours within a small tolerance. The tests cover
 * switching floors, the bundled draft map, panning, zooming, rotation and animated moves, the
 * drawing of the overlay kinds, the locator dot, tap and long-tap region listeners, pin placement,
 * and turning zone ways into stations. view, engine, activity and events, as well as draw, pixel,
 * screen and idle, come from SampleMapFixture.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fenrovia.buildngo.R;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.overlay.CircleOverlay;
import com.fenrovia.engine.overlay.GeoPath;
import com.fenrovia.engine.overlay.JpgOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.OverlayContainer;
import com.fenrovia.engine.overlay.PolygonLayer;
import com.fenrovia.engine.overlay.PolylineLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The map jobs, on a SailsMapView laid out at a phone's size and drawn to a bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MapViewTest extends SampleMapFixture {
    static final GeoPoint CENTRE = new GeoPoint(25.0402, 121.5003);

    /**
     * Compares red, green and blue separately and accepts a difference below 8 on each to allow
     * for rounding and edge blending; alpha is ignored.
     */
    static void assertColour(int expected, int actual) {
        String both = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        assertTrue(both, Math.abs(Color.red(expected) - Color.red(actual)) < 8);
        assertTrue(both, Math.abs(Color.green(expected) - Color.green(actual)) < 8);
        assertTrue(both, Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    /** Theme colour c at alpha a over the floor's boundary fill, #FAFAFA. */
    static int over(int c, double a) {
        // For example, over(0xFFF59D, 0.8) gives red 255 x 0.8 + 250 x 0.2 = 254, green 245 x 0.8
        // + 50 = 246 and blue 157 x 0.8 + 50 = 175 after truncation.
        return Color.rgb((int) (Color.red(c) * a + 250 * (1 - a)), (int) (Color.green(c) * a + 250 * (1 - a)),
                (int) (Color.blue(c) * a + 250 * (1 - a)));
    }

    /**
     * Labels of the ways loaded for the floor that is currently selected.
     */
    List<String> labels() {
        List<String> labels = new ArrayList<String>();
        for (PathOverlay way : view.ways)
            labels.add(way.label);
        return labels;
    }

    @Test
    public void showsAFloorInItsThemeColoursAndReplacesItWithTheNext() throws Exception {
        assertTrue(view.selectFloor("1F"));
        view.getMapViewPosition().setMapPosition(new MapPosition(CENTRE, 19.5f));
        Bitmap floor = draw();
        // Creates target first so the PNG can be written on a fresh checkout.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/map-floor-1F.png")) {
            floor.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertColour(over(0xFFF59D, 0.8), pixel(floor, 25.04002, 121.50025)); // Cafe, a store, off its label
        assertColour(over(0xC8E6C9, 0.8), pixel(floor, 25.04002, 121.50002)); // Stairs 1F
        assertColour(0xFAFAFA, pixel(floor, 25.04015, 121.50015)); // floor, between the rooms
        assertTrue(labels().contains("Shop A"));

        // Selecting another floor replaces the loaded ways instead of adding to them.
        assertTrue(view.selectFloor("2F"));
        assertEquals("2F", view.getCurrentBrowseFloorName());
        assertTrue(labels().contains("Shop C"));
        assertFalse(labels().contains("Shop A"));
        // the site (the "-20" floor, #43A047) shows around the building, dimmed to a third
        Bitmap upper = draw();
        // Green, for example: 0xA0 is 160, and 160 x 0.8 / 3 + 255 x 2 / 3 = 42.7 + 170, truncated
        // to 212; the site colour at alpha 0.8 is cut to a third over white.
        assertColour(Color.rgb((int) (0x43 * .8 / 3 + 255 * 2 / 3.0), (int) (0xA0 * .8 / 3 + 255 * 2 / 3.0),
                (int) (0x47 * .8 / 3 + 255 * 2 / 3.0)), pixel(upper, 25.03995, 121.5003));
    }

    @Test
    public void drawsTheBundledDraftMap() throws Exception {
        view.loadFromRawResources(R.raw.map_draft, R.raw.render_draft);
        view.getMapViewPosition().setMapPosition(new MapPosition(new GeoPoint(0, 0), 19.5f));
        Bitmap draft = draw();
        // Room A is a room (#BBDEFB at 0.8 over the white screen); the office below it
        assertColour(Color.rgb(200, 229, 252), pixel(draft, 0.00015, -0.0002));
        assertColour(Color.rgb(255, 230, 193), pixel(draft, -0.00015, 0.0));
    }

    @Test
    public void pansZoomsRotatesAndCentres() throws Exception {
        view.selectFloor("1F");
        view.getMapViewPosition().setMapPosition(new MapPosition(CENTRE, 20f));
        view.setOnZoomChangedListener(new SailsMapView.OnZoomChangedListener() {
            public void onZoomChanged(float zoom) {
                events.add("zoom " + zoom);
            }
        });
        // The test expects a zoom step of 0.7, from 20 to 20.7. idle(10000) gives the zoom
        // animation time to finish.
        view.zoomIn();
        idle(10000);
        assertEquals(20.7f, view.getMapViewPosition().getZoomLevel(), 0.001f);
        // Only the last event is checked, so whatever the listener reported before it does not
        // matter.
        assertEquals("zoom 20.7", events.get(events.size() - 1));
        view.zoomOut();
        idle(10000);
        assertEquals(20f, view.getMapViewPosition().getZoomLevel(), 0.001f);

        // a finger moving 300 px to the left moves the map's centre to the east
        long t = SystemClock.uptimeMillis();
        // The drag starts at the view's centre and moves only sideways, which is why the latitude
        // must stay within 1e-7.
        int cx = view.getWidth() / 2, cy = view.getHeight() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, cx - 300, cy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, cx - 300, cy, 0));
        GeoPoint moved = view.getMapViewPosition().getCenter();
        assertEquals(CENTRE.latitude, moved.latitude, 1e-7);
        assertTrue(moved.longitude > CENTRE.longitude);

        view.setRotationAngle(90);
        assertEquals(90f, view.getRotationAngle(), 0);

        // The move is animated, so the centre is checked only after idle(3000).
        view.setAnimationMoveMapTo(new GeoPoint(25.0403, 121.5005));
        idle(3000);
        assertEquals(25.0403, view.getMapViewPosition().getCenter().latitude, 1e-6);
        assertEquals(121.5005, view.getMapViewPosition().getCenter().longitude, 1e-6);
    }

    static Paint paint(int colour, Paint.Style style) {
        Paint p = new Paint();
        p.setColor(colour);
        p.setStyle(style);
        // A width of 12 px makes the polyline wide enough that the pixel sampled on it falls
        // inside the stroke.
        p.setStrokeWidth(12);
        return p;
    }

    @Test
    public void overlaysDrawWhereTheirCoordinatesAre() throws Exception {
        view.selectFloor("1F");
        view.getMapViewPosition().setMapPosition(new MapPosition(CENTRE, 19.5f));
        OverlayContainer layers = new OverlayContainer();
        // The line runs along latitude 25.0402 from longitude 121.5001 to 121.5005, and it is
        // sampled at 121.5002.
        layers.getItems().add(new PolylineLayer(new GeoPath(Arrays.asList(new GeoPoint(25.0402, 121.5001),
                new GeoPoint(25.0402, 121.5005))), paint(Color.RED, Paint.Style.STROKE)));
        // A triangle whose first point is repeated to close it. The sampled point (25.0403,
        // 121.50005) lies inside it, below the slanted edge, which is at latitude 25.04031 at that
        // longitude.
        layers.getItems().add(new PolygonLayer(Arrays.asList(new GeoPath(Arrays.asList(new GeoPoint(25.04028, 121.50002),
                new GeoPoint(25.04028, 121.50008), new GeoPoint(25.04034, 121.50008), new GeoPoint(25.04028, 121.50002)))),
                paint(Color.MAGENTA, Paint.Style.FILL), null));
        layers.getItems().add(new CircleOverlay(new GeoPoint(25.04006, 121.5003), 2, paint(Color.BLUE, Paint.Style.FILL), null));
        Bitmap square = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.GREEN);
        // Turned by 90 degrees, the 30 x 10 bitmap stands 30 px tall and 10 px wide. A point 12 px
        // below its centre is inside it, since half the height is 15; a point 12 px to the right
        // is outside, since half the width is 5.
        Marker marker = new Marker(new GeoPoint(25.04034, 121.5005), square);
        marker.setRotation(90);
        layers.getItems().add(marker);
        view.getOverlays().add(layers);
        Bitmap image = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.CYAN);
        JpgOverlay jpg = new JpgOverlay(image);
        view.setJPGOverlay(jpg);
        // The overlays are refreshed after the container and the image are set, so the next draw
        // includes them.
        view.refreshOverlays();
        Bitmap shown = draw();

        assertColour(Color.RED, pixel(shown, 25.0402, 121.5002));
        assertColour(Color.MAGENTA, pixel(shown, 25.0403, 121.50005));
        assertColour(Color.BLUE, pixel(shown, 25.04006, 121.5003));
        // turned upright, the 30 x 10 marker is taller than wide
        Point m = screen(25.04034, 121.5005);
        assertColour(Color.GREEN, shown.getPixel(m.x, m.y + 12));
        assertFalse(shown.getPixel(m.x + 12, m.y) == Color.GREEN);

        // the floor image alone, centred on its middle
        view.selectFloor("1F");
        view.setJPGOverlay(jpg);
        // The map is centred on the image's own centre at zoom 15, so the middle pixel of the
        // screen must fall on the cyan image.
        view.getMapViewPosition().setMapPosition(new MapPosition(jpg.getCenter(), 15f));
        shown = draw();
        assertColour(Color.CYAN, shown.getPixel(view.getWidth() / 2, view.getHeight() / 2));
    }

    @Test
    public void theLocatorShowsWhereTheEngineLocates() throws Exception {
        engine.setMode(2);
        view.setLocatorIcons(R.drawable.circle2, R.drawable.arrow2, null, 24);
        view.selectFloor("2F");
        view.getMapViewPosition().setMapPosition(new MapPosition(CENTRE, 19.5f));
        engine.startSensing();
        PositioningTest.scan(activity, PositioningTest.UPPER_CORRIDOR);
        // the scanner asks for the next scan at once, which here never ends: stop it
        engine.engineState.stopWifiScan();
        // circle2 is a blue (#2979FF) dot, over the located point
        assertColour(0x2979FF, pixel(draw(), engine.getLatitude(), engine.getLongitude()));
    }

    /**
     * Sends a down and an up event at the same point, hold milliseconds apart. Here 50 ms counts
     * as a tap and 700 ms as a long press.
     */
    void tap(int x, int y, long hold) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapsReportRegionsAndPlacePins() throws Exception {
        view.selectFloor("1F");
        view.getMapViewPosition().setMapPosition(new MapPosition(CENTRE, 19.5f));
        view.setOnRegionClickListener(new SailsMapView.OnRegionClickListener() {
            public void onRegionClick(List<Station> regions) {
                events.add("click " + regions.get(0).name);
            }
        });
        view.setOnRegionLongClickListener(new SailsMapView.OnRegionLongClickListener() {
            public void onRegionLongClick(List<Station> regions) {
                events.add("long " + regions.get(0).name);
            }
        });
        // This is the Cafe point, where the blue circle was drawn in the overlay test.
        Point cafe = screen(25.04006, 121.5003);
        tap(cafe.x, cafe.y, 50);
        idle(300);
        Point stairs = screen(25.04005, 121.50005);
        tap(stairs.x, stairs.y, 700);
        idle(300);
        // The list must hold exactly these two events in this order, so neither press may report
        // anything else.
        assertEquals(Arrays.asList("click Cafe", "long Stairs 1F"), events);

        final List<MarkerEvent.Pin> pins = new ArrayList<MarkerEvent.Pin>();
        BitmapDrawable icon = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        // requestPinMarker turns the next tap into a pin and hands its position to the callback.
        // boundCenterBottom anchors the icon's bottom centre at that point, so the pin is hit 10
        // px above the tap but not 200 px to its right.
        view.getPinMarkerManager().requestPinMarker(com.fenrovia.engine.overlay.DrawableUtils.boundCenterBottom(icon),
                new PinMarkerManager.PinMarkerCallback() {
                    public void onPinMarkerGenerated(MarkerEvent.Pin point) {
                        pins.add(point);
                    }
                });
        Point spot = screen(25.0402, 121.5004);
        tap(spot.x, spot.y, 50);
        idle(300);
        assertEquals(1, pins.size());
        // The 2e-6 degree tolerance allows for the tap position being rounded to whole pixels.
        assertEquals(25.0402, pins.get(0).position.latitude, 2e-6);
        assertEquals(121.5004, pins.get(0).position.longitude, 2e-6);
        assertNotNull(view.getPinMarkerManager().findPinAt(spot.x, spot.y - 10));
        assertNull(view.getPinMarkerManager().findPinAt(spot.x + 200, spot.y));
    }

    @Test
    public void stationMapViewTurnsZoneWaysIntoStations() throws Exception {
        StationMapView stations = new StationMapView(activity);
        activity.setContentView(stations);
        File map = new File(activity.getCacheDir(), "zones.xml");
        try (FileOutputStream out = new FileOutputStream(map)) {
            // The map holds one closed square way from 0 to 0.0001 in both latitude and longitude,
            // labelled #ZONE with level 3. It is expected to become a single station with rank 3
            // that contains the square's centre.
            out.write(("<osm><node id=\"-1\" lat=\"0\" lon=\"0\"/><node id=\"-2\" lat=\"0\" lon=\"0.0001\"/>"
                    + "<node id=\"-3\" lat=\"0.0001\" lon=\"0.0001\"/><node id=\"-4\" lat=\"0.0001\" lon=\"0\"/>"
                    + "<way id=\"-9\"><nd ref=\"-1\"/><nd ref=\"-2\"/><nd ref=\"-3\"/><nd ref=\"-4\"/><nd ref=\"-1\"/>"
                    + "<tag k=\"label\" v=\"#ZONE\"/><tag k=\"level\" v=\"3\"/></way></osm>").getBytes());
        }
        stations.loadMap(map, new File(MapEngineLoadTest.SAMPLE, "1F/render.xml"));
        assertEquals(1, stations.stations.size());
        assertEquals(3, stations.stations.get(0).rank);
        assertTrue(stations.stations.get(0).containsPoint(0.00005, 0.00005));
    }
}
