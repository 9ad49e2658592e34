/*
 * Robolectric tests for the settings licence check, the About screen, the BLE beacon monitor, and
 * the XML writers that save a building package. The beacon test injects scan results straight into
 * the shadow scanner's callbacks, then checks the count text and measures the drawn bars by pixel
 * colour. The package test loads the stub building, writes every building and per-floor file with
 * BuildingXmlWriter and MapXmlWriter into a temp folder, copies the editor's map files, then
 * reloads the folder and checks the counts. The device qualifier fixes the screen size, so the
 * chart is laid out at a known size.
 */
package com.fenrovia.buildngo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovia.engine.FloorMap;
import com.fenrovia.engine.IndoorLocator;
import com.fenrovia.engine.MapEngine;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Settings with the licence check, About, the beacon monitor, and the package writers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class HelpersTest {
    /**
     * The same stub building that the cloud server serves, read here straight from disk.
     */
    static final File SAMPLE = new File("stubs/cloud/buildings/1001");
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void settingsShowTheUnlicensedStatusAndRefuseAnInvalidKey() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // With no key stored, the status preference shows the NO_ACTIVATION_KEY summary.
        assertEquals("NO_ACTIVATION_KEY", fragment.findPreference("activation_status_preference").getSummary().toString());

        ((EditTextPreference) fragment.findPreference("activationkey_edittext_preference")).setText("0123 4567 89ab cdef");
        assertEquals("INVALID_KEY", ShadowToast.getTextOfLatestToast());
        // A rejected key must leave the status unchanged.
        assertEquals("NO_ACTIVATION_KEY", fragment.findPreference("activation_status_preference").getSummary().toString());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("v1.0", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
    }

    @Test
    public void theBeaconMonitorShowsABarForEachKeptBeacon() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter starts off; the scan is expected to enable it by itself.
        shadowOf(adapter).setEnabled(false); // the scan turns it on
        org.robolectric.android.controller.ActivityController<BeaconScanActivity> controller = Robolectric.buildActivity(BeaconScanActivity.class).setup();
        BeaconScanActivity monitor = controller.get();
        // Power sort is chosen before scanning, so the bars are ordered by signal from the first
        // result.
        monitor.findViewById(R.id.radioSortPower).performClick();
        monitor.findViewById(R.id.scanOnOffButton).performClick();
        // two beacons of the kept makers, one of another
        String[] macs = {"00:1A:C0:00:00:01", "B4:AB:2C:00:00:02", "12:34:56:00:00:03"};
        int[] levels = {-80, -50, -40};
        // Each of 12 rounds feeds all three devices to every registered callback, then sleeps 100
        // ms in real time and advances the looper 250 ms so the monitor's timed refresh runs.
        for (int i = 0; i < 12; i++) {
            for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
                for (int b = 0; b < macs.length; b++)
                    cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new android.bluetooth.le.ScanResult(
                            adapter.getRemoteDevice(macs[b]), ScanRecord.parseFromBytes(new byte[31]), levels[b], 0));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // The 12:34:56 device, at -40 dBm, is the strongest yet is left out of the count, which
        // covers only the two kept makers.
        assertEquals("TOTAL: 2", ((TextView) monitor.findViewById(R.id.countText)).getText().toString());

        // sorted by power: the -50 dBm bar, taller, comes first
        View chart = ((LinearLayout) monitor.findViewById(R.id.scanlayout)).getChildAt(0);
        Bitmap drawn = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(drawn));
        // Samples columns at one quarter and three quarters of the chart width, where the first
        // and second bars fall, expecting the -50 dBm bar taller than the -80 dBm one.
        assertTrue(barHeight(drawn, chart.getWidth() / 4) > barHeight(drawn, chart.getWidth() * 3 / 4));
        assertTrue(barHeight(drawn, chart.getWidth() * 3 / 4) > 0);

        // a pause ends the scan, and the screen says so
        controller.pause().resume();
        // After pause and resume, the button is back to its start label and the count is cleared.
        assertEquals(monitor.getString(R.string.start_scan), ((TextView) monitor.findViewById(R.id.scanOnOffButton)).getText().toString());
        assertEquals("", ((TextView) monitor.findViewById(R.id.countText)).getText().toString());
    }

    /**
     * Counts the pixels in column x that exactly equal the given ARGB value, so blended edge
     * pixels don't count towards the height.
     */
    static int barHeight(Bitmap b, int x) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            if (b.getPixel(x, y) == 0xC000AAFF)
                n++;
        return n;
    }

    static void write(File f, String text) throws Exception {
        // Creates missing parent folders first, since FileWriter fails when the directory doesn't
        // exist.
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }

    @Test
    public void theWrittenPackageLoadsBack() throws Exception {
        MapEngine engine = new MapEngine(RuntimeEnvironment.getApplication());
        engine.loadMapFile(SAMPLE);
        // The loaded engine state is the source that both writers read from.
        IndoorLocator building = engine.engineState;
        File out = temp.newFolder("package");
        BuildingXmlWriter buildingWriter = new BuildingXmlWriter(building);
        // The building index names the floor list and AP list files written beside it.
        write(new File(out, "index.xml"), buildingWriter.buildBuildingXml("index.xml", "Demo Mall", "floorlist.xml", "aplist.xml"));
        write(new File(out, "floorlist.xml"), buildingWriter.buildFloorListXml("floorlist.xml"));
        write(new File(out, "beaconlist.xml"), buildingWriter.buildOsmXml("beaconlist.xml", building.activeDataset.btleBeacons));
        for (FloorMap floor : building.activeDataset.floors) {
            File dir = new File(out, floor.dirName);
            dir.mkdirs();
            floor.loadFingerprintsAsync(null);
            // The wait is capped at 100 rounds of 20 ms, about 2 s, so a floor that never reports
            // loaded doesn't stall the export.
            for (int i = 0; i < 100 && !floor.isLoaded(); i++)
                Thread.sleep(20); // the site (-20) has no fingerprints to load
            // Each MapXmlWriter is built after the current floor is set, giving one writer per
            // floor for that floor's files.
            building.currentFloor = floor;
            MapXmlWriter floorWriter = new MapXmlWriter(building);
            write(new File(dir, "index.xml"), floorWriter.toFloorXml("map.xml", null, "aplist.xml", "btaplist.xml", "rss.xml", "btrss.xml"));
            write(new File(dir, "aplist.xml"), floorWriter.toApListXml());
            write(new File(dir, "btaplist.xml"), floorWriter.toBtApListXml());
            floorWriter.exportWifiFingerprints(dir, "rss");
            floorWriter.exportBtFingerprints(dir, "btrss");
            // the map files, as the editor keeps them
            for (String name : new String[] {"map.xml", "render.xml", "path.xml", "region.xml", "boundary.xml"}) {
                File from = new File(SAMPLE, floor.dirName + "/" + name);
                // Only the map files that the sample floor has are copied; the others are skipped.
                if (from.exists())
                    Files.copy(from.toPath(), new File(dir, name).toPath());
            }
        }

        MapEngine reloaded = new MapEngine(RuntimeEnvironment.getApplication());
        // Loading the written folder proves that the writers' output is readable again, not just
        // that it was written.
        reloaded.loadMapFile(out);
        assertEquals("[1F, 2F]", reloaded.getFloorNames().toString());
        assertEquals("[Ground floor, Upper floor]", reloaded.getFloorCodes().toString());
        assertEquals(5, reloaded.engineState.activeDataset.landmarks.size());
        assertEquals(4, reloaded.engineState.activeDataset.beacons.size());
        assertEquals(4, reloaded.engineState.activeDataset.btleBeacons.size());
        assertEquals(20, reloaded.engineState.activeDataset.nodes.size());
        // Index 2 of floors is the upper floor, so floors holds more entries than the two floor
        // names listed above.
        FloorMap upper = reloaded.engineState.activeDataset.floors.get(2);
        upper.loadFingerprintsAsync(null);
        // Unlike the export loop, this wait has no cap, since the upper floor has fingerprints to
        // load.
        while (!upper.isLoaded())
            Thread.sleep(20);
        int points = 0;
        // Fingerprints are grouped in walks; their sizes are summed to count every point the
        // export wrote for this floor.
        for (java.util.List<com.fenrovia.engine.Fingerprint> walk : upper.fingerprints)
            points += walk.size();
        assertEquals(36, points);
    }
}
