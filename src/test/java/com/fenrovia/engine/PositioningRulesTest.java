/*
 * Checks the positioning rules on the sample map, which load() reloads into a fresh MapEngine
 * before each test and keeps as building. The tests cover fingerprint ranking in signal space,
 * floor choice by beacon score, the target planner's acquire, track and jump-reject steps, and BLE
 * scanner restart. A last test checks the GPS listener's registrations. Robolectric shadows drive
 * the Bluetooth adapter, location manager and main looper, so the radio and GPS tests advance time
 * by idling the looper rather than waiting.
 */
package com.fenrovia.engine;

import static com.fenrovia.apfilter.WifiScanFilterTest.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the positioning jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PositioningRulesTest {
    MapEngine engine;
    Navigator building;

    @Before
    public void load() throws Exception {
        // A new engine per test keeps state such as matchedFloor and the position tracker from
        // carrying between tests.
        engine = new MapEngine(RuntimeEnvironment.getApplication());
        engine.loadMapFile(MapEngineLoadTest.SAMPLE);
        building = engine.engineState.activeDataset;
    }

    /**
     * Each call makes a new object, so matching a heard beacon to a recorded one cannot rest on
     * object identity; only the id is set.
     */
    static Beacon beacon(long id) {
        Beacon b = new Beacon();
        b.id = id;
        return b;
    }

    @Test
    public void fingerprintCandidatesComeNearestInSignalSpaceFirst() {
        Fingerprint near = new Fingerprint(121.5, 25.04);
        near.beacons.addAll(Arrays.asList(beacon(1), beacon(2)));
        near.beaconStrengths.addAll(Arrays.asList(-60.0, -70.0));
        Fingerprint far = new Fingerprint(121.6, 25.05);
        far.beacons.addAll(Arrays.asList(beacon(1), beacon(2)));
        far.beaconStrengths.addAll(Arrays.asList(-80.0, -55.0));
        Fingerprint elsewhere = new Fingerprint(121.7, 25.06);
        elsewhere.beacons.add(beacon(3));
        elsewhere.beaconStrengths.add(-50.0);

        // Against near, the differences are 2 and 1 dB, so sqrt((4+1)/2) ≈ 1.58. Against far they
        // are 18 and 14 dB, so sqrt((324+196)/2) ≈ 16.1.
        List<Beacon> heard = Arrays.asList(beacon(1), beacon(2));
        List<Double> levels = Arrays.asList(-62.0, -69.0);
        List<Fingerprint.Candidate> found = new ArrayList<Fingerprint.Candidate>();
        // far is matched first, so only the sort can put near at index 0.
        for (Fingerprint fp : Arrays.asList(far, near))
            found.add(fp.match(heard, levels));
        // Candidates sort by ascending distance, so the closest fingerprint in signal space comes
        // first.
        Collections.sort(found);
        assertEquals(121.5, found.get(0).lon, 0);
        assertEquals(Math.sqrt((4 + 1) / 2.0), found.get(0).distance, 1e-9);
        // A fingerprint sharing no beacon with the scan gets Double.MAX_VALUE, which always sorts
        // last.
        assertEquals(Double.MAX_VALUE, elsewhere.match(heard, levels).distance, 0);
    }

    /**
     * Keys the beacon by the MAC converted to a long, as recorded beacons are. It sets the target
     * level and runs one update before the locator reads the value.
     */
    SmoothedValue reading(String mac, double level) {
        Beacon b = beacon(com.fenrovia.apfilter.ApRecorder.macToLong(mac));
        b.mac = mac;
        SmoothedValue v = new SmoothedValue(b);
        v.setTarget(level);
        v.update();
        return v;
    }

    @Test
    public void roomLocatorChoosesTheFloorWhoseBeaconsAreHeardStrongest() {
        // The -60 beacon outweighs the -85 one, so its floor wins. Swapping which beacon is strong
        // flips the answer to 1F below.
        RoomLocator.MatchResult upper = RoomLocator.locateByScore(building,
                Arrays.asList(reading("D0:39:72:A1:02:01", -60), reading("D0:39:72:A1:01:01", -85)));
        assertTrue(upper.found);
        assertEquals("2F", upper.target.dirName);
        RoomLocator.MatchResult ground = RoomLocator.locateByScore(building,
                Arrays.asList(reading("D0:39:72:A1:01:02", -62), reading("D0:39:72:A1:02:02", -88)));
        assertEquals("1F", ground.target.dirName);
        // A MAC absent from the building gives found false, not a guessed floor.
        assertFalse(RoomLocator.locateByScore(building, Arrays.asList(reading("12:34:56:78:9A:BC", -50))).found);
        // also before an engine has stored its session
        RoomLocator.setSession(null);
        assertEquals("2F", RoomLocator.locate(building, Arrays.asList(reading("D0:39:72:A1:02:01", -60)),
                Collections.<Station>emptyList()).target.dirName);
    }

    @Test
    public void targetPlannerAcquiresThenTracksAndRejectsJumps() throws Exception {
        IndoorLocator locator = engine.engineState;
        // Floor index 2 is the upper floor, since the list starts with the site and 1F.
        FloorMap upper = building.floors.get(2); // after the site (-20) and 1F
        upper.loadFingerprintsAsync(null);
        // loadFingerprintsAsync returns at once, so the test polls every 20 ms until the
        // fingerprints exist; tracking without them would have nothing to match.
        while (!upper.isLoaded())
            Thread.sleep(20);
        // Setting the floor directly and resetting the tracker starts acquisition from scratch, so
        // the first segment is the acquisition value.
        locator.matchedFloor = upper;
        locator.positionTracker.reset();
        List<List<ScanResult>> here = Collections.singletonList(Arrays.asList(
                ap("Mall-2F", "00:1a:c0:00:02:01", -62), ap("Mall-2F", "00:1a:c0:00:02:02", -69), ap("Mall-Guest", "00:1a:c0:00:00:ff", -57)));
        List<Double> segments = new ArrayList<Double>();
        // The same scan four times takes the planner from acquired to confirmed to tracking. It
        // records planResult.segment after each update.
        for (int i = 0; i < 4; i++) {
            locator.positionTracker.updateFromWifi(here);
            segments.add(locator.planResult.segment);
        }
        // acquired (0.5), confirmed (1.0), then tracked at the step speed
        assertEquals(Arrays.asList(0.5, 1.0, 40.0, 40.0), segments);

        // the far end of the corridor is out of the tracking range
        locator.positionTracker.updateFromWifi(Collections.singletonList(Arrays.asList(
                ap("Mall-2F", "00:1a:c0:00:02:01", -74), ap("Mall-2F", "00:1a:c0:00:02:02", -42), ap("Mall-Guest", "00:1a:c0:00:00:ff", -66))));
        // The same access points with levels far from the corridor's middle put the target out of
        // tracking range, so the planner gives 3000 instead of the step value 40.
        assertEquals(3000.0, locator.planResult.segment, 0);
    }

    @Test
    public void beaconScanningStartsWhenBluetoothComesOnAfterAnEarlierStop() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is off and stopScanning runs before any start. The callback found after 2 s
        // of looper time shows the earlier stop did not keep startScanning from registering.
        shadowOf(adapter).setEnabled(false);
        BeaconScanner scanner = new BeaconScanner(engine.engineState);
        scanner.stopScanning();
        scanner.startScanning();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void gpsListensWhileOffAndStopsCleanly() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        GpsLocator gps = new GpsLocator(RuntimeEnvironment.getApplication());
        gps.start();
        // Idling the main looper runs the work start() posted, so the registration is counted only
        // after it.
        shadowOf(Looper.getMainLooper()).idle();
        // registered while GPS is off, so it hears GPS come on
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // a quick stop and start leaves one registration
        gps.stop();
        gps.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
        // GPS turned off, then stop: the listener and the smoothing poll end
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        // A zero next-task time with an idle looper means no delayed task, such as the smoothing
        // poll, is still queued.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }
}
