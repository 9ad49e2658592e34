/*
 * Exercises route planning on the sample building that SampleMapFixture loads, first directly
 * through MapEngine's planners and then through the map view's RouteNavigator. The navigator tests
 * register a listener that turns each callback into a short string in the fixture's events list.
 * Assertions then read the order and content of those strings after idle() has run the main looper
 * for the given simulated time. Positions are moved by writing the engine's position tracker
 * directly. The drawn-route check samples one pixel of the bitmap that the fixture's draw() makes
 * of the view.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The routing jobs, through MapEngine and the map's route navigator, on the sample building. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RoutingTest extends SampleMapFixture {

    /**
     * Finds a station by exact name among those MapEngine lists for the floor, and fails the test
     * with the name as message when none matches.
     */
    Station region(String floor, String name) {
        for (Station s : engine.getBuildingsOnFloor(floor))
            if (name.equals(s.name))
                return s;
        throw new AssertionError(name);
    }

    @Test
    public void plansRoutesOnAFloorAndAcrossFloors() {
        MapEngine.RouteResult sameFloor = engine.planRouteBetween(region("1F", "Cafe"), region("1F", "Shop A"));
        assertTrue(sameFloor.found);
        // Cafe, up the corridor to Shop A: 15.5 m + 22 m + 13 m
        assertEquals(48, sameFloor.getLength());
        // The path's last point must carry the target station, not just a position near it.
        MapEngine.RoutePoint end = sameFloor.getPath().get(sameFloor.getPath().size() - 1);
        assertEquals("Shop A", end.building.name);

        MapEngine.RouteResult upstairs = engine.planRouteBetween(region("1F", "Cafe"), region("2F", "Shop C"), true);
        assertTrue(upstairs.found);
        List<String> via = new ArrayList<String>();
        // Only points that carry a station are kept, each prefixed by its floor name, so the list
        // shows that the route leaves 1F by its stairs and arrives on 2F by the stairs there.
        for (MapEngine.RoutePoint p : upstairs.getPath())
            if (p.building != null)
                via.add(p.floorName + " " + p.building.name);
        assertEquals("[1F Stairs 1F, 2F Stairs 2F, 2F Shop C]", via.toString());

        // No route joins Shop C and Storage, so found must be false.
        assertFalse(engine.planRouteBetween(region("2F", "Shop C"), region("2F", "Storage")).found);
    }

    @Test
    public void aCachedRouteIsReSnappedToTheMovedPosition() {
        // Sets the matched floor to the dataset's floor at index 1 and a fixed position, so the
        // first replanFromList, given no cached path, plans from that position.
        engine.engineState.matchedFloor = engine.engineState.activeDataset.floors.get(1);
        engine.engineState.positionTracker.setPosition(25.04021, 121.50028);
        Station shopA = region("1F", "Shop A");
        MapEngine.RouteResult first = engine.replanFromList(null, shopA);
        assertTrue(first.found);

        // two metres further along the corridor, beside the route
        engine.engineState.positionTracker.setPosition(25.04022, 121.50018);
        // Given the first path, the new route starts at the position snapped onto it: latitude
        // moves to 25.0402 while longitude stays 121.50018, deviation is 2, the remaining length
        // is shorter, and the snapped point is also the last point of pathBehind.
        MapEngine.RouteResult again = engine.replanFromList(first.getPath(), shopA);
        MapEngine.RoutePoint snapped = again.getPath().get(0);
        assertEquals(25.0402, snapped.lat, 1e-7);
        assertEquals(121.50018, snapped.lon, 1e-7);
        assertEquals(2, again.deviation);
        assertTrue(again.getLength() < first.getLength());
        assertEquals(snapped, again.pathBehind.get(again.pathBehind.size() - 1));
    }

    /**
     * Returns the view's route navigator with a listener that appends one string per callback:
     * onArrive records drawn, onTargetChanged records arrived with the station name,
     * onStepsUpdated records the step types and onDistanceToStep records next with the step type.
     */
    RouteNavigator navigator() {
        RouteNavigator navigator = view.getRoutingManager();
        navigator.setListener(new RouteNavigator.RouteListener() {
            public void onRouteStart() {
                events.add("start");
            }

            public void onArrive() {
                events.add("drawn");
            }

            public void onRouteReset() {
                events.add("reset");
            }

            public void onRouteLost() {
                events.add("lost");
            }

            public void onStateChanged(int state) {
            }

            public void onStepsUpdated(List<RouteNavigator.RouteStep> steps, int currentStep) {
                List<Integer> types = new ArrayList<Integer>();
                for (RouteNavigator.RouteStep s : steps)
                    types.add(s.stepType);
                events.add("steps " + types);
            }

            public void onDistanceToStep(int distance, int stepType) {
                events.add("next " + stepType);
            }

            public void onTargetChanged(Station target) {
                events.add("arrived " + target.name);
            }
        });
        return navigator;
    }

    @Test
    public void navigatesFromARegionAndDrawsTheRoute() throws Exception {
        RouteNavigator navigator = navigator();
        navigator.setStartPoint(region("1F", "Cafe"));
        navigator.setTargetPoint(region("2F", "Shop C"));
        assertTrue(navigator.start());
        // Two seconds of looper time let the navigator plan and report, and start must be the
        // first event recorded.
        idle(2000);
        assertEquals("start", events.get(0));
        // up the stairs (5), then the arrival (8)
        assertTrue(events.contains("steps [5, 8]"));
        // the unchanged route is drawn once
        assertEquals(1, count("drawn"));

        // Centres the map at zoom 19.5 so that the sampled point of the corridor falls on screen
        // under the route line.
        view.getMapViewPosition().setMapPosition(new MapPosition(new GeoPoint(25.0402, 121.5003), 19.5f));
        // the blue line along the 1F corridor, toward the stairs
        int colour = pixel(draw(), 25.0402, 121.5002);
        // The hex string is the failure message, so a mismatch shows the colour actually found.
        assertEquals(Integer.toHexString(colour), 0xFF4990E2, colour);
        assertFalse(navigator.getAllPoints().isEmpty());

        navigator.stop();
        assertFalse(navigator.isRunning());
        // After stop, the route counts as cleared when either no points remain or its overlay has
        // left the view.
        assertTrue(navigator.getAllPoints().isEmpty() || !view.getOverlays().contains(navigator.overlay));
    }

    int count(String event) {
        int n = 0;
        for (String e : events)
            if (e.equals(event))
                n++;
        return n;
    }

    @Test
    public void anUnreachableTargetLosesTheRoute() {
        RouteNavigator navigator = navigator();
        navigator.setStartPoint(region("2F", "Shop C"));
        navigator.setTargetPoint(region("2F", "Storage"));
        // The return value of start is not checked here, and lost must come before any other
        // event.
        navigator.start();
        idle(500);
        assertEquals("lost", events.get(0));
    }

    @Test
    public void followsTheLocationUntilItArrives() throws Exception {
        // Mode 2 and PositioningTest's upper corridor scan give the engine a position before
        // navigation starts. Stopping the scan leaves later positions to the setPosition calls
        // below.
        engine.setMode(2);
        engine.startSensing();
        PositioningTest.scan(activity, PositioningTest.UPPER_CORRIDOR);
        engine.engineState.stopWifiScan();
        RouteNavigator navigator = navigator();
        // Starting from currentLocation makes the navigator follow the engine's position, so the
        // later setPosition calls drive the reset and the arrival.
        navigator.setStartPoint(RouteNavigator.currentLocation);
        navigator.setTargetPoint(region("2F", "Shop C"));
        navigator.start();
        idle(1000);
        assertEquals("start", events.get(0));
        // next 8 means onDistanceToStep reported step type 8, the arrival step seen in the first
        // navigator test.
        assertTrue(events.contains("next 8"));

        // straying into the far end of the floor plans the route anew
        engine.engineState.positionTracker.setPosition(25.04006, 121.50052);
        idle(500);
        assertTrue(events.contains("reset"));

        // inside Shop C: arrived, and the navigation ends
        engine.engineState.positionTracker.setPosition(25.04032, 121.5001);
        idle(500);
        // Arrival must be the last event, and it must leave the navigator stopped.
        assertEquals("arrived Shop C", events.get(events.size() - 1));
        assertFalse(navigator.isRunning());
    }
}
