/*
 * Runs each positioning job end to end through MapEngine on the sample building: Wi-Fi
 * fingerprints, BLE beacons with their listener events, the no-beacon timeout, sensor heading and
 * steps, and GPS blending. setUp turns on the BLE feature and adapter. engine(mode) loads the map
 * and sets the mode before a test calls startSensing. scan() and hear() feed radio readings while
 * pumping the main looper, with real sleeps for worker threads. Listener callbacks append to
 * events in arrival order, so tests can check their sequence.
 */
package com.fenrovia.engine;

import static com.fenrovia.apfilter.WifiScanFilterTest.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The positioning jobs, each from MapEngine as the app starts it, on the sample building. */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {
    Context app;
    BluetoothAdapter adapter;
    /**
     * Order matters: the beacon test compares the first two entries exactly.
     */
    final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With the adapter on, beacon modes can register a scan callback that hear() then drives.
        shadowOf(adapter).setEnabled(true);
    }

    /** A scan taken in the middle of the upper floor's corridor. */
    public static final List<ScanResult> UPPER_CORRIDOR = Arrays.asList(ap("Mall-2F", "00:1a:c0:00:02:01", -62),
            ap("Mall-2F", "00:1a:c0:00:02:02", -69), ap("Mall-Guest", "00:1a:c0:00:00:ff", -57));

    /**
     * Modes are bit flags that the tests combine with |, and they must be set before startSensing.
     */
    MapEngine engine(int mode) throws Exception {
        MapEngine engine = new MapEngine(app);
        engine.loadMapFile(MapEngineLoadTest.SAMPLE);
        engine.setMode(mode);
        return engine;
    }

    /** Delivers a scan a few times; the engine feeds each scan when the next one arrives. */
    public static void scan(Context app, List<ScanResult> results) throws InterruptedException {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(results);
        // Four rounds hand the engine several copies of the scan, since each scan is fed only when
        // the next one arrives.
        for (int i = 0; i < 4; i++) {
            // each scan asks for the next at once; run a bounded number of those rounds
            for (int k = 0; k < 6; k++)
                shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(200); // the floor's fingerprints load on their own threads
        }
    }

    /** Readings of the BLE scanner's callback, for a few seconds (the first 5 s only detect presence). */
    void hear(double seconds, String[] macs, int[] levels) throws InterruptedException {
        // Four rounds per second of 250 ms each: 7 s gives 28 rounds and 1.5 s gives 6.
        for (int i = 0; i < seconds * 4; i++) {
            for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
                for (int b = 0; b < macs.length; b++)
                    cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new android.bluetooth.le.ScanResult(
                            adapter.getRemoteDevice(macs[b]), ScanRecord.parseFromBytes(new byte[31]), levels[b], 0));
            // The real sleep lets worker threads run, and the looper advance moves delayed tasks
            // on by the same 250 ms.
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    @Test
    public void wifiScanGivesTheFloorAndAPositionNearItsFingerprints() throws Exception {
        // Mode 2 is the mode both Wi-Fi tests use.
        MapEngine engine = engine(2);
        engine.startSensing();
        scan(app, UPPER_CORRIDOR);
        assertEquals("2F", engine.getCurrentFloorName());
        // the fingerprints where these levels were recorded lie at 121.50023
        assertEquals(25.0402, engine.getLatitude(), 0.00003);
        assertEquals(121.50023, engine.getLongitude(), 0.00003);
    }

    @Test
    public void unknownAccessPointsGiveNoFix() throws Exception {
        MapEngine engine = engine(2);
        engine.startSensing();
        scan(app, Arrays.asList(ap("Elsewhere", "12:34:56:00:00:01", -50)));
        // With no known access point, the floor name stays empty and the latitude NaN, so a caller
        // sees that there is no fix.
        assertEquals("", engine.getCurrentFloorName());
        assertTrue(Double.isNaN(engine.getLatitude()));
    }

    @Test
    public void beaconsGiveTheFloorAPositionAndTheirEvents() throws Exception {
        MapEngine engine = engine(256 | 128 | 32);
        engine.setBuildingListener(new MapEngine.BuildingListener() {
            public void onReset() {
                events.add("reset");
            }

            public void onBuildingEntered(Beacon beacon) {
                events.add(beacon.pushName);
            }
        });
        engine.setLocationUpdates(1000, new MapEngine.EngineListener() {
            public void onLocatingStarted() {
                events.add("started");
            }

            public void onLocationTimeout() {
                events.add("timeout");
            }

            public void onLocationFound() {
                events.add("found");
            }
        });
        engine.setStatusListener(new MapEngine.StatusListener() {
            public void onStatusChanged(MapEngine.BeaconStatus status) {
                events.add(status.name());
            }
        });
        engine.startSensing();
        // Seven seconds runs past the first 5 s, which only detect presence, so positioning has
        // time to produce a fix.
        hear(7, new String[] {"D0:39:72:A1:02:01", "D0:39:72:A1:02:02"}, new int[] {-60, -75});

        assertEquals("2F", engine.getCurrentFloorName());
        // near the beacon heard at -60, in Shop C
        assertEquals(121.5001, engine.getLongitude(), 0.00005);
        assertTrue(engine.engineState.triLateration.ready);
        // started comes before the building-entered message, and both come before any other event.
        assertEquals(Arrays.asList("started", "Welcome to Upper floor"), events.subList(0, 2));
        assertTrue(events.contains("found"));
        assertTrue(events.contains("WEAK_BEACON_SIGNAL"));
        // While the -60 beacon is heard, the building is not left.
        assertFalse(events.contains("reset"));

        // Weaker levels, -85 and -90, for 1.5 s bring the reset.
        hear(1.5, new String[] {"D0:39:72:A1:02:01", "D0:39:72:A1:02:02"}, new int[] {-85, -90});
        assertTrue(events.contains("reset"));
    }

    @Test
    public void noBeaconInTimeGivesTheTimeout() throws Exception {
        // No beacon is ever delivered here, so only the timeout can fire.
        MapEngine engine = engine(32);
        engine.setLocationUpdates(1000, new MapEngine.EngineListener() {
            public void onLocatingStarted() {
            }

            public void onLocationTimeout() {
                events.add("timeout");
            }

            public void onLocationFound() {
                events.add("found");
            }
        });
        engine.startSensing();
        // At 5999 ms nothing has happened, and by 6001 ms the timeout has fired, so it falls
        // within those last 2 ms before 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5999));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        assertEquals(Arrays.asList("timeout"), events);
    }

    @Test
    public void sensorsTurnTheHeadingAndStepsMoveThePosition() throws Exception {
        MapEngine engine = engine(2);
        engine.startSensing();
        IndoorLocator locator = engine.engineState;
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // lying flat, the field's horizontal part along the device's x axis: its top points west
        for (int i = 0; i < 400; i++) {
            locator.onSensorChanged(SensorEventBuilder.newBuilder(accel, new float[] {0, 0, 9.81f}).build());
            locator.onSensorChanged(SensorEventBuilder.newBuilder(mag, new float[] {30, 0, -30}).build());
        }
        assertEquals(270, locator.headingTracker.heading, 3);

        // Seeds a known position so the steps have a starting point to move from.
        locator.positionTracker.update(System.currentTimeMillis(), 25.0402, 121.5003, 1.0);
        for (int step = 0; step < 3; step++) {
            // Each pair swings the z reading above and below 9.81, which counts as one step. The
            // 300 ms pause separates the steps in time.
            locator.onSensorChanged(SensorEventBuilder.newBuilder(accel, new float[] {0, 0, 12.5f}).build());
            locator.onSensorChanged(SensorEventBuilder.newBuilder(accel, new float[] {0, 0, 7.5f}).build());
            Thread.sleep(300);
        }
        // three steps of 0.7 m to the west
        assertEquals(25.0402, engine.getLatitude(), 0.000002);
        // 2.1 m is three 0.7 m steps. 100900 m per degree of longitude is about 111 km times cos
        // 25.04°.
        assertEquals(121.5003 - 2.1 / 100900, engine.getLongitude(), 0.000003);
    }

    @Test
    public void gpsFixesAreSmoothedAndBlendedInMode2048() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapEngine engine = engine(2048 | 256 | 32);
        engine.startSensing();
        // GPS is blended in where the beacons are weak: after about five seconds of that
        hear(7, new String[] {"D0:39:72:A1:01:01"}, new int[] {-80});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0401);
        fix.setLongitude(121.5002);
        fix.setAccuracy(8);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        GpsLocator gps = engine.engineState.gpsLocator;
        assertTrue(gps.isValid());
        // One fix with accuracy 8 comes through smoothing unchanged, and the engine reports
        // exactly its coordinates.
        assertEquals(25.0401, gps.getSmoothedLat(), 1e-9);
        assertEquals(25.0401, engine.getLatitude(), 1e-9);
        assertEquals(121.5002, engine.getLongitude(), 1e-9);
    }
}
