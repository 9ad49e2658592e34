/*
 * Builds a MapView without attributes and writes a render theme with two rules: "room", which has
 * levels, a half-transparent fill and a stroke, and "wall", which has only a stroke. Each test
 * then loads an OSM XML or GeoJSON map with that theme and finds the resulting PathOverlay objects
 * in view.ways by label. The tests check tags, style lookup and fallback, whether a path is
 * closed, and paths whose points are missing or whose geometry is not a line.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The map and theme formats as MapView reads them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapParserTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    MapView view;
    File theme;

    /**
     * TemporaryFolder.newFile throws if the name already exists, so each test writes each file
     * name only once.
     */
    File file(String name, String text) throws Exception {
        File f = temp.newFile(name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    @Before
    public void setUp() throws Exception {
        view = new MapView(RuntimeEnvironment.getApplication(), null);
        theme = file("render.xml", "<rendertheme>"
                + "<render name=\"room\" level=\"17\" text-level=\"18\" fill=\"#FF0000\" fill-alpha=\"0.5\" stroke=\"#0000FF\"/>"
                + "<render name=\"wall\" stroke=\"#000000\" stroke-width=\"2\"/></rendertheme>");
    }

    /**
     * Returns the first way with this label, or throws AssertionError if there is none.
     */
    PathOverlay way(String label) {
        for (PathOverlay w : view.ways)
            if (label.equals(w.label))
                return w;
        throw new AssertionError("no way " + label);
    }

    @Test
    public void osmWaysCarryTheirTags() throws Exception {
        // Way 1 repeats its first node at the end and uses the key LABEL in capitals. Its goto
        // value " 1, x,3" has spaces and a non-number in it. Way 2 names a style the theme lacks,
        // and way 3 points only at node -9, which does not exist.
        view.loadMap(file("map.xml", "<osm><bounds/>"
                + "<node id=\"-1\" lat=\"0\" lon=\"0\"/><node id=\"-2\" lat=\"0\" lon=\"0.001\"/><node id=\"-3\" lat=\"0.001\" lon=\"0.001\"/>"
                + "<way id=\"1\"><nd ref=\"-1\"/><nd ref=\"-2\"/><nd ref=\"-3\"/><nd ref=\"-1\"/>"
                + "<tag k=\"LABEL\" v=\"Shop - 101\"/><tag k=\"render\" v=\"room\"/><tag k=\"show_label\" v=\"false\"/>"
                + "<tag k=\"level\" v=\"5\"/><tag k=\"goto\" v=\" 1, x,3\"/></way>"
                + "<way id=\"2\"><nd ref=\"-1\"/><nd ref=\"-2\"/><tag k=\"label\" v=\"Wall\"/><tag k=\"render\" v=\"nowhere\"/></way>"
                + "<way id=\"3\"><nd ref=\"-9\"/><tag k=\"label\" v=\"Lost\"/></way></osm>"), theme);

        PathOverlay shop = way("Shop - 101");
        // The render tag picks the theme rule of the same name.
        assertEquals("room", shop.getRenderStyle().name);
        assertFalse(shop.showLabel);
        // show_label false hides the label but keeps the region shown.
        assertTrue(shop.showRegion);
        // The way's own level tag of 5 is what appears here, not the room rule's level of 17.
        assertEquals(5, shop.level);
        // The parsed goto list is [1, 3]: spaces are trimmed and "x" is left out.
        assertEquals(Arrays.asList(1, 3), shop.gotoIds);
        assertTrue(shop.isClosed());
        // an open way is labelled at its last point
        PathOverlay wall = way("Wall");
        assertFalse(wall.isClosed());
        // The end Y is the last node's longitude of 0.001, so Y holds longitude.
        assertEquals(0.001, wall.getEndY(), 1e-12);
        // an unknown style gets the default look: a faint fill
        assertEquals(20, Color.alpha(wall.getRenderStyle().fillPaint.getColor()));
        // a way whose points are all unknown loads without them
        assertTrue(way("Lost").getPoints().isEmpty());
    }

    @Test
    public void themeRulesSetColoursAlphasAndLevels() throws Exception {
        view.loadMap(file("map.xml", "<osm><node id=\"-1\" lat=\"0\" lon=\"0\"/><node id=\"-2\" lat=\"0\" lon=\"0.001\"/>"
                + "<way id=\"1\"><nd ref=\"-1\"/><nd ref=\"-2\"/><tag k=\"label\" v=\"a\"/><tag k=\"render\" v=\"room\"/></way>"
                + "<way id=\"2\"><nd ref=\"-1\"/><nd ref=\"-2\"/><tag k=\"label\" v=\"b\"/><tag k=\"render\" v=\"wall\"/></way></osm>"), theme);
        PathOverlay.RenderStyle room = way("a").getRenderStyle();
        assertEquals(17, room.level);
        assertEquals(18, room.textLevel);
        // A fill-alpha of 0.5 becomes alpha 127, since 0.5 x 255 = 127.5 is truncated.
        assertEquals(Color.argb(127, 255, 0, 0), room.fillPaint.getColor());
        assertEquals(Color.BLUE, room.strokePaint.getColor());
        // a style with only a stroke does not fill
        PathOverlay.RenderStyle wall = way("b").getRenderStyle();
        // With no fill attribute, the fill's alpha is 0.
        assertEquals(0, Color.alpha(wall.fillPaint.getColor()));
        assertEquals(Color.BLACK, wall.strokePaint.getColor());
    }

    @Test
    public void geoJsonReadsLineStrings() throws Exception {
        // GeoJSON lists each coordinate as [longitude, latitude]. The first pair [0.0002, 0.0001]
        // is therefore latitude 0.0001 and longitude 0.0002. The last pair repeats the first,
        // which closes the ring. The Point feature has no line coordinates.
        view.loadMap(file("map.json", "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{\"label\":\"Hall\",\"render\":\"room\",\"level\":\"2\"},"
                + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0.0002,0.0001],[0.0005,0.0001],[0.0005,0.0004],[0.0002,0.0001]]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"label\":\"Spot\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[0.1,0.1]}}]}"), theme);
        PathOverlay hall = way("Hall");
        assertEquals(4, hall.getPoints().size());
        assertEquals(0.0001, hall.getPoints().get(0).latitude, 0);
        assertEquals(0.0002, hall.getPoints().get(0).longitude, 0);
        assertTrue(hall.isClosed());
        // The level property arrives as the string "2" and is read as the number 2.
        assertEquals(2, hall.level);
        assertTrue(way("Spot").getPoints().isEmpty());
    }
}
