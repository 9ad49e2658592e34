/*
 * Checks the rules route planning rests on, using hand-built RouteNodes on the sample map's ground
 * and upper floors. The tests cover RoutePlanner.edgeCost for distance, stores, floor transfers
 * and route type, then findRoute's preference for a straight way over a turn. They also cover
 * RouteNavigator.smoothPath's corner rounding and StationComparator on empty stations.
 * RoutePlanner.floorChangeAllowed and RouteNavigator.generation are static and shared across
 * tests, so each is put back after it is changed.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenrovia.engine.core.util.Projection;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules routing rests on: edge costs and transfer filtering, the turn penalty, smoothing. */
@RunWith(RobolectricTestRunner.class)
public class RoutingRulesTest {
    MapEngine engine;
    FloorMap ground, upper;

    @Before
    public void load() throws Exception {
        engine = new MapEngine(Robolectric.buildActivity(Activity.class).setup().get());
        engine.loadMapFile(MapEngineLoadTest.SAMPLE);
        ground = engine.engineState.activeDataset.floors.get(1);
        upper = engine.engineState.activeDataset.floors.get(2);
    }

    @After
    public void defaultRouteType() {
        // generation is static; without this reset the elevators-only value 6 would carry into
        // later tests.
        RouteNavigator.generation = 0;
    }

    /**
     * The transfer station on the graph node drives the cost rules, and the new node starts with
     * no edges.
     */
    static RoutePlanner.RouteNode node(int id, double lon, double lat, FloorMap floor, Station link) {
        Graph.GraphNode g = new Graph.GraphNode(id, lon, lat);
        g.transfer = link;
        return new RoutePlanner.RouteNode(g, floor);
    }

    static Station link(String status, String category) {
        Station s = new Station();
        s.status = status;
        s.category = category;
        return s;
    }

    @Test
    public void edgeCostsFollowDistanceLinksAndRouteType() {
        RoutePlanner.RouteNode a = node(1, 121.5, 25.04, ground, null);
        RoutePlanner.RouteNode b = node(2, 121.5001, 25.0401, ground, null);
        // the Manhattan distance in zoom-22 pixels
        int manhattan = (int) (Math.abs(Projection.longitudeToPixelX(121.5, 22) - Projection.longitudeToPixelX(121.5001, 22))
                + Math.abs(Projection.latitudeToPixelY(25.04, 22) - Projection.latitudeToPixelY(25.0401, 22)));
        assertEquals(manhattan, RoutePlanner.edgeCost(a, b));
        // entering a store costs the same as going round it
        assertEquals(100000, RoutePlanner.edgeCost(a, node(3, 121.5, 25.0401, ground, link("store", null))));
        assertEquals(RoutePlanner.edgeCost(a, b), RoutePlanner.edgeCost(a, node(4, 121.5001, 25.0401, ground, link("cross", null))));

        RoutePlanner.RouteNode stairs = node(5, 121.5, 25.04, ground, link("transfer", "stair"));
        RoutePlanner.RouteNode lift = node(6, 121.5, 25.04, ground, link("transfer", "elevator"));
        RoutePlanner.RouteNode above = node(7, 121.5, 25.04, upper, null);
        // A stair transfer to another floor costs a flat 500.
        assertEquals(500, RoutePlanner.edgeCost(stairs, above));
        RoutePlanner.floorChangeAllowed = false;
        assertEquals(100000, RoutePlanner.edgeCost(stairs, above));
        // Restored at once, since the flag is static and shared.
        RoutePlanner.floorChangeAllowed = true;
        RouteNavigator.generation = 6; // elevators only
        // With generation 6, stairs cost 10000000 while the elevator keeps 500.
        assertEquals(10000000, RoutePlanner.edgeCost(stairs, above));
        assertEquals(500, RoutePlanner.edgeCost(lift, above));
    }

    @Test
    public void aTurnCostsMoreThanAStraightWayOfTheSameLength() {
        // from S to T: an L over A, or a straight diagonal over B, equally long
        RoutePlanner.RouteNode s = node(1, 121.5, 25.04, ground, null);
        RoutePlanner.RouteNode a = node(2, 121.5002, 25.04, ground, null);
        RoutePlanner.RouteNode b = node(3, 121.5001, 25.0401, ground, null);
        RoutePlanner.RouteNode t = node(4, 121.5002, 25.0402, ground, null);
        for (RoutePlanner.RouteNode via : Arrays.asList(a, b)) {
            // Edges go both ways, so the search can walk from T back to S.
            s.edges.add(via);
            via.edges.add(s);
            via.edges.add(t);
            t.edges.add(via);
        }
        List<RoutePlanner.RouteNode> nodes = Arrays.asList(t, a, b, s);
        assertTrue(RoutePlanner.findRoute(nodes, t, s, true));
        // the search runs from the target: S's way back leads over B
        assertSame(b, s.previous);
    }

    @Test
    public void cornersAreRoundedExceptAlongAnAxis() {
        SailsMapView view = new SailsMapView(Robolectric.buildActivity(Activity.class).setup().get());
        // The view needs the engine before getRoutingManager returns a navigator that can smooth.
        view.setSAILSEngine(engine);
        RouteNavigator navigator = view.getRoutingManager();
        MapEngine.RoutePoint p1 = new MapEngine.RoutePoint(121.5, 25.04);
        MapEngine.RoutePoint corner = new MapEngine.RoutePoint(121.5002, 25.0401);
        MapEngine.RoutePoint p3 = new MapEngine.RoutePoint(121.5001, 25.0403);
        List<MapEngine.RoutePoint> rounded = navigator.smoothPath(Arrays.asList(p1, corner, p3), 50);
        // the corner becomes an arc of six points
        assertEquals(8, rounded.size());
        assertTrue(!rounded.contains(corner));

        // p1→square runs along a parallel and square→end along a meridian. Both legs lie on an
        // axis, so the corner stays and the path keeps 3 points.
        MapEngine.RoutePoint square = new MapEngine.RoutePoint(121.5002, 25.04);
        List<MapEngine.RoutePoint> kept = navigator.smoothPath(Arrays.asList(p1, square, new MapEngine.RoutePoint(121.5002, 25.0402)), 50);
        assertEquals(Arrays.asList(p1, square), kept.subList(0, 2));
        assertEquals(3, kept.size());

        // across floors the new floor's first point comes once, and the arcs stay numbers
        MapEngine.RoutePoint below = new MapEngine.RoutePoint(121.5, 25.04), above = new MapEngine.RoutePoint(121.5, 25.04);
        MapEngine.RoutePoint turn = new MapEngine.RoutePoint(121.5002, 25.0401), end = new MapEngine.RoutePoint(121.5001, 25.0403);
        below.floorId = 1;
        above.floorId = turn.floorId = end.floorId = 2;
        List<MapEngine.RoutePoint> across = navigator.smoothPath(Arrays.asList(below, above, turn, end), 50);
        assertEquals(1, java.util.Collections.frequency(across, above));
        for (MapEngine.RoutePoint p : across)
            assertTrue(!Double.isNaN(p.lat) && !Double.isNaN(p.lon));
    }

    @Test
    public void twoStationsWithNoDistanceCompareEqual() {
        // Two stations with no distance set must compare 0, or a sort could order them
        // inconsistently.
        assertEquals(0, new StationComparator().compare(new Station(), new Station()));
    }
}
