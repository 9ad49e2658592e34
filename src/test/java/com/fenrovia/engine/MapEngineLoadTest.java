/*
 * Loads the sample building from stubs/cloud/buildings/1001 into a MapEngine and checks its
 * floors, their region names, the access-point and beacon data and the routing nodes. A second
 * test corrupts a copy of the floor list and expects the load to throw XmlPullParserException and
 * leave no floors behind.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class MapEngineLoadTest {
    /**
     * A path relative to the working directory; MapViewTest also reads this sample's render theme.
     */
    static final File SAMPLE = new File("stubs/cloud/buildings/1001");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Collects the station names so that lists can be compared with containsAll.
     */
    static List<String> names(List<Station> stations) {
        List<String> names = new ArrayList<String>();
        for (Station s : stations)
            names.add(s.name);
        return names;
    }

    @Test
    public void loadsBothFloorsWithRegionsSignalsAndTheRoutingGraph() throws Exception {
        MapEngine engine = new MapEngine(RuntimeEnvironment.getApplication());
        engine.loadMapFile(SAMPLE);

        assertEquals(Arrays.asList("1F", "2F"), engine.getFloorNames());
        assertEquals(Arrays.asList("Ground floor", "Upper floor"), engine.getFloorCodes());
        assertTrue(names(engine.getBuildingsOnFloor("1F")).containsAll(Arrays.asList("Shop A", "Cafe", "Stairs 1F")));
        assertTrue(names(engine.getBuildingsOnFloor("2F")).contains("Elevator 2F"));

        // The test sits in the engine's package, so it can reach the loaded dataset directly.
        Navigator building = engine.engineState.activeDataset;
        // five distinct APs (one heard on both floors), four BLE beacons, four placed beacons
        assertEquals(5, building.landmarks.size());
        assertEquals(4, building.beacons.size());
        assertEquals(4, building.btleBeacons.size());
        // The fourth placed beacon is on 2F, so this check depends on the order in which the
        // floors are loaded.
        assertEquals("2F", building.btleBeacons.get(3).floor.dirName);
        // ten path nodes a floor
        assertEquals(20, building.nodes.size());
    }

    @Test
    public void aBrokenFloorListFailsTheLoad() throws Exception {
        File copy = temp.newFolder("broken");
        // Only the top-level files are copied, not the floor folders, and the floor list is then
        // overwritten.
        for (File f : SAMPLE.listFiles())
            if (f.isFile())
                Files.copy(f.toPath(), new File(copy, f.getName()).toPath());
        try (FileWriter w = new FileWriter(new File(copy, "floorlist.xml"))) {
            // The element is never closed, so parsing the floor list has to fail.
            w.write("<Floors><floor id=\"-1\" name=\"1F\"");
        }
        MapEngine engine = new MapEngine(RuntimeEnvironment.getApplication());
        try {
            engine.loadMapFile(copy);
            fail("a broken floor list loads");
        } catch (XmlPullParserException expected) {
        }
        // A failed load leaves no floor names behind.
        assertTrue(engine.getFloorNames().isEmpty());
    }
}
