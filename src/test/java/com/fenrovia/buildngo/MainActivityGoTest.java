/*
 * Drives the editor activity under Robolectric through Go mode, the measurement recorder, the
 * beacon check and the package menus, using the sample building copied into the app's files with
 * its floors renamed. Static helpers share the work: samplePackage writes the package, openSample
 * starts the editor on it with Wi-Fi chosen, mode switches the action-bar tab, and scan, hear and
 * endScans feed Wi-Fi and Bluetooth LE results through the shadow system services. In Go mode each
 * scan result asks for the next, so the helpers run a bounded number of main-looper tasks instead
 * of idling, and tests call endScans before returning to Build mode. picture and colourAt sleep
 * and run tasks before reading pixels, because the map renders its layers on its own thread.
 */
package com.fenrovia.buildngo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;

import com.fenrovia.engine.Fingerprint;
import com.fenrovia.engine.PositioningTest;
import com.fenrovia.engine.core.model.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The editor's Go mode and menus, on the sample building saved as the editor's package. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityGoTest {

    /** The sample building as the editor names its floors (F01, F02, B20), saved as its package. */
    static File samplePackage() throws Exception {
        // The package is written under the app's files directory, the same place the other tests
        // find the editor's package, and is returned so callers can edit files inside it.
        File pack = new File(RuntimeEnvironment.getApplication().getFilesDir(), "SAILS");
        Path from = new File("stubs/cloud/buildings/1001").toPath();
        // Files.walk visits a directory before its contents, so each directory is created before
        // any file in it is written; the method reference turns the stream into something a
        // for-each loop can use.
        for (Path f : (Iterable<Path>) Files.walk(from)::iterator) {
            // Each relative path gets the same renaming, e.g. a directory 1F becomes F01, 2F
            // becomes F02 and -20 becomes B20.
            File to = new File(pack, from.relativize(f).toString().replace("1F", "F01").replace("2F", "F02").replace("-20", "B20"));
            // Directories are only created, while file contents are rewritten as text: only the
            // quoted floor names and the name attribute "-20" are replaced, so other occurrences
            // of these digits in the data are kept.
            if (Files.isDirectory(f))
                to.mkdirs();
            else
                Files.write(to.toPath(), new String(Files.readAllBytes(f)).replace("\"1F\"", "\"F01\"")
                        .replace("\"2F\"", "\"F02\"").replace("name=\"-20\"", "name=\"B20\"").getBytes());
        }
        return pack;
    }

    /** The sample package, opened to locate by Wi-Fi. */
    static MainActivity openSample() throws Exception {
        // The package must exist on disk before the editor opens with LOAD; the returned directory
        // is not needed here.
        samplePackage();
        MainActivity editor = MainActivityTest.open("LOAD");
        // Clicking the Wi-Fi radio button selects Wi-Fi as the technology, which the scan helpers
        // below feed.
        editor.findViewById(R.id.WiFi_radioButton).performClick();
        return editor;
    }

    /**
     * Selects an action-bar navigation item, which the tests use as 0 for Build and 1 for Go. It
     * then runs 20 tasks rather than idling, because in Go mode scans keep queuing new work.
     */
    static void mode(MainActivity editor, int item) {
        editor.getActionBar().setSelectedNavigationItem(item);
        run(20);
    }

    /** Runs some of the looper's tasks: in Go mode each scan asks for the next, so it never idles. */
    static void run(int tasks) {
        // Each pass runs exactly one queued task, so the loop ends after the given count even when
        // every task posts another.
        for (int k = 0; k < tasks; k++)
            shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** Broadcasts a scan a few times; each broadcast asks for the next, so the looper runs a bounded number of tasks. */
    static void scan(MainActivity editor, List<ScanResult> results, int times) throws Exception {
        // The results are set on the application context's WifiManager and stay set, so every
        // broadcast below announces the same list.
        shadowOf((WifiManager) editor.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        for (int i = 0; i < times; i++) {
            editor.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // Ten tasks per broadcast let the receiver and the work it posts run without waiting
            // for the chain of follow-up scans to end.
            run(10);
            Thread.sleep(100); // a floor's fingerprints load on their own thread
        }
    }

    /** Nothing more is heard, so scans no longer answer; the ones already asked for come in. */
    static void endScans(MainActivity editor) {
        // Both the activity's and the application context's WifiManager are cleared, since the
        // tests set results on either one. With nothing left to hear, the chain stops and idle()
        // can drain the looper.
        shadowOf((WifiManager) editor.getSystemService(Context.WIFI_SERVICE)).setScanResults(java.util.Collections.emptyList());
        shadowOf((WifiManager) editor.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(java.util.Collections.emptyList());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void goModeFollowsTheScansAndOffersTheDetectedFloor() throws Exception {
        MainActivity editor = openSample();
        Spinner floors = editor.findViewById(R.id.spinnerFloor);
        // Item 1 switches to Go mode before any scan is broadcast.
        mode(editor, 1);
        // The same upper-corridor results from the positioning tests are broadcast in eight
        // rounds.
        scan(editor, PositioningTest.UPPER_CORRIDOR, 8);
        // the map locks onto the first fix and shows its floor
        assertEquals("F02", editor.engineState.currentFloor.dirName);
        // The spinner shows the fixed floor: position 3 holds F02 in this package.
        assertEquals(3, floors.getSelectedItemPosition());
        GeoPoint at = editor.positionMarker.getGeoPoint();
        // A tolerance of 0.00003 degrees is about 3.3 m of latitude (0.00003 × 111 km).
        assertEquals(25.0402, at.latitude, 0.00003);
        assertEquals(121.50023, at.longitude, 0.00003);

        // with the map free, another floor on screen gets the switch offer, which goes back
        editor.mapView.setMode(0);
        // Position 2 is a floor other than the detected F02 at position 3, so the next fix differs
        // from the floor on screen.
        floors.setSelection(2);
        run(20);
        // Two more rounds let a fix on F02 arrive while the other floor is shown.
        scan(editor, PositioningTest.UPPER_CORRIDOR, 2);
        View offer = editor.findViewById(R.id.linearLayoutSwitchFloor);
        assertEquals(View.VISIBLE, offer.getVisibility());
        offer.performClick();
        run(20);
        assertEquals(3, floors.getSelectedItemPosition());
        assertTrue(editor.mapView.isCenterLocked());

        // back in Build mode the scans no longer reach the screen
        endScans(editor);
        mode(editor, 0);
        // Every registered receiver is checked, so no ScanReceiver may remain after the switch to
        // Build mode.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertFalse(w.broadcastReceiver instanceof MainActivity.ScanReceiver);
    }

    @Test
    public void aMeasurementAroundTheReferenceEndsAfterItsPointsAndItsCsvNeedsActivation() throws Exception {
        MainActivity editor = openSample();
        editor.findViewById(R.id.startHereView).performClick(); // recording needs the markers placed
        picture(editor, "editor-build");
        mode(editor, 1);
        // Four rounds of scans in Go mode come before the panels are checked.
        scan(editor, PositioningTest.UPPER_CORRIDOR, 4);
        // Go mode offers REC with the markers placed, not "Start here"
        assertEquals(View.VISIBLE, editor.findViewById(R.id.constructLinearLayout).getVisibility());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.startHereView).getVisibility());
        picture(editor, "editor-go");
        // a tap on a fingerprint of the shown floor puts the reference there
        Fingerprint point = editor.engineState.currentFloor.fingerprints.get(0).get(0);
        Point p = editor.mapView.getProjection().toPixels(new GeoPoint(point.y, point.x), null);
        // onMapTap takes screen pixels, so the point is first projected with the map's current
        // projection.
        editor.onMapTap(p.x, p.y);
        assertEquals(point.y, editor.selectedPointMarker.getGeoPoint().latitude, 1e-9);

        editor.findViewById(R.id.buttonConstruct).performClick();
        // One round per sample plus two spare rounds: the measurement must stop on its own at its
        // point count, as the sample count and isStopped show, rather than at the end of the
        // scans.
        scan(editor, PositioningTest.UPPER_CORRIDOR, editor.measurementPoints + 2);
        assertEquals(1, editor.measurements.size());
        assertEquals(editor.measurementPoints, editor.measurements.get(0).samples.size());
        // The CSV line has 5 leading fields and 4 per sample, e.g. 5 + 4 × 10 = 45 fields if
        // measurementPoints were 10; trim drops the line end before the split.
        assertEquals(5 + 4 * editor.measurementPoints, editor.measurements.get(0).toCsvLine().toString().trim().split(",").length);
        assertEquals(1, editor.measurementOverlay.getItems().size());
        assertTrue(editor.constructToggle.isStopped);

        // Unlicensed, saving the measurements shows only the activation toast and starts no
        // activity.
        shadowOf(editor).clickMenuItem(R.id.menu_savemeas);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This function needs activation key"));
        assertNull(shadowOf(editor).getNextStartedActivity());

        // back in Build mode the Build panels show as before
        endScans(editor);
        mode(editor, 0);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.constructLinearLayout).getVisibility());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.startHereView).getVisibility());
    }

    @Test
    public void csvLoggingAndTheAnalysesStayHiddenWhileUnlicensed() {
        // START opens a new building. The menu is built into a RoboMenu the test holds, so the
        // visibility that onCreateOptionsMenu sets on each item can be read directly.
        MainActivity editor = MainActivityTest.open("START");
        Menu menu = new org.robolectric.fakes.RoboMenu(editor);
        editor.onCreateOptionsMenu(menu);
        for (int id : new int[] {R.id.menu_savecsv, R.id.menu_analysisweakzone, R.id.menu_robustcheck})
            assertFalse(menu.findItem(id).isVisible());
    }

    /** A picture of the editor's window, once the map has drawn its layers on its own thread. */
    static void picture(MainActivity editor, String name) throws Exception {
        // Eight rounds of a 60 ms sleep and ten tasks give the map thread about half a second to
        // render and post its results back before the window is captured.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(60);
            run(10);
        }
        AppStartTest.picture(editor.getWindow().getDecorView(), name);
    }

    /** The colour under a map point, in a picture of the map view. */
    static int colourAt(MainActivity editor, double lat, double lon) throws InterruptedException {
        for (int i = 0; i < 8; i++) { // the map draws its layers on its own thread
            Thread.sleep(60);
            run(10);
        }
        // The view is drawn into an offscreen ARGB bitmap of its own size, and the pixel under the
        // projected point is read; the point must lie inside the view or getPixel throws.
        Bitmap shot = Bitmap.createBitmap(editor.mapView.getWidth(), editor.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        editor.mapView.draw(new Canvas(shot));
        Point p = editor.mapView.getProjection().toPixels(new GeoPoint(lat, lon), null);
        return shot.getPixel(p.x, p.y);
    }

    /**
     * Gives the reference colour of a star drawable: its pixel at (16, 16) once DrawableUtils
     * renders it to a bitmap, which colourAt results are compared against.
     */
    static int star(MainActivity editor, int drawable) {
        return com.fenrovia.engine.overlay.DrawableUtils.toBitmap(editor.getResources().getDrawable(drawable)).getPixel(16, 16);
    }

    /**
     * Delivers one LE result for the given MAC, with an all-zero 31-byte record and RSSI -60, to
     * every registered scan callback, then runs 20 tasks so the result reaches the map.
     */
    static void hear(MainActivity editor, android.bluetooth.BluetoothAdapter adapter, String mac) {
        for (android.bluetooth.le.ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new android.bluetooth.le.ScanResult(
                    adapter.getRemoteDevice(mac), android.bluetooth.le.ScanRecord.parseFromBytes(new byte[31]), -60, 0));
        run(20);
    }

    @Test
    public void theBeaconCheckStarsWhatIsHeardOverWifiBleBothOrNeither() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // bluetoothOn declares the LE feature and enables the adapter before the package and the
        // editor are set up.
        android.bluetooth.BluetoothAdapter adapter = MainActivityTest.bluetoothOn();
        // the upper floor's second beacon also has a Wi-Fi side, the AP 00:1a:c0:00:02:02
        File list = new File(samplePackage(), "beaconlist.xml");
        // The beacon's entry in beaconlist.xml is rewritten from type 2 with only a BLE MAC to
        // type 3 with a Wi-Fi MAC, id and SSID added. The replacement only happens if the old text
        // matches exactly.
        Files.write(list.toPath(), new String(Files.readAllBytes(list.toPath())).replace(
                "<tag k=\"BEACON_TYPE\" v=\"2\"/><tag k=\"MAC_BTLE\" v=\"D0:39:72:A1:02:02\"/>",
                "<tag k=\"BEACON_TYPE\" v=\"3\"/><tag k=\"MAC_WIFI\" v=\"00:1a:c0:00:02:02\"/><tag k=\"ID_WIFI\" v=\"114890375682\"/><tag k=\"WIFI_SSID\" v=\"Mall-2F\"/><tag k=\"MAC_BTLE\" v=\"D0:39:72:A1:02:02\"/>").getBytes());
        MainActivity editor = MainActivityTest.open("LOAD");
        ((Spinner) editor.findViewById(R.id.spinnerFloor)).setSelection(3);
        // Runs 100 ms of looper clock so that selecting spinner position 3 takes effect.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Centres the map at zoom 19 on the beacons so both test points fall inside the view that
        // colourAt draws.
        editor.mapView.getMapViewPosition().setMapPosition(new com.fenrovia.engine.core.model.MapPosition(new GeoPoint(25.04032, 121.5003), 19));
        // Both points share one latitude; onlyBle is the longitude of a BLE-only beacon, and both
        // is the longitude of the beacon given a Wi-Fi side.
        double lat = 25.04032, onlyBle = 121.5001, both = 121.5005;
        Menu menu = new org.robolectric.fakes.RoboMenu(editor);
        editor.onCreateOptionsMenu(menu);
        // Wi-Fi results for the check go to this manager, not to the application context's one
        // that scan() uses.
        WifiManager wifi = (WifiManager) editor.getSystemService(Context.WIFI_SERVICE); // the scanner's own

        // The first click starts the check, and before anything is heard both beacons show the
        // starnone colour.
        shadowOf(editor).clickMenuItem(R.id.menu_beaconscan);
        run(20);
        assertEquals(star(editor, R.drawable.starnone), colourAt(editor, lat, onlyBle));
        assertEquals(star(editor, R.drawable.starnone), colourAt(editor, lat, both));
        // Hearing the first beacon's MAC over BLE turns the BLE-only beacon to starbtle.
        hear(editor, adapter, "D0:39:72:A1:02:01");
        assertEquals(star(editor, R.drawable.starbtle), colourAt(editor, lat, onlyBle));
        // A Wi-Fi scan containing the AP added above gives the combined beacon the Wi-Fi star;
        // hearing its BLE MAC afterwards makes it starall.
        shadowOf(wifi).setScanResults(java.util.Arrays.asList(com.fenrovia.apfilter.WifiScanFilterTest.ap("Mall-2F", "00:1a:c0:00:02:02", -70)));
        editor.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        run(20);
        assertEquals(star(editor, R.drawable.starwifi), colourAt(editor, lat, both));
        hear(editor, adapter, "D0:39:72:A1:02:02");
        assertEquals(star(editor, R.drawable.starall), colourAt(editor, lat, both));

        // stop ends both scans
        shadowOf(editor).clickMenuItem(R.id.menu_beaconscan);
        // The second click stops the check: no LE scan callback and no WifiScanReceiver remain,
        // and the menu title returns to its starting text.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            assertFalse(w.broadcastReceiver instanceof WifiBleScanner.WifiScanReceiver);
        assertEquals(editor.getString(R.string.menu_beaconscan), menu.findItem(R.id.menu_beaconscan).getTitle().toString());
    }

    @Test
    public void choosingBleWithBluetoothOffWarnsAndLeadsToTheSettings() {
        // Wi-Fi is chosen first so that the BLE click is a change. The test never enables the
        // adapter, which the warning reflects.
        MainActivity editor = MainActivityTest.open("START");
        editor.findViewById(R.id.WiFi_radioButton).performClick();
        editor.findViewById(R.id.BTLE_radioButton).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please turn on Bluetooth.", shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() lets the work posted by the dialog's click run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(editor).getNextStartedActivity().getAction());
    }

    @Test
    public void openPackageOnlyInBuildModeAndSaveAsStartsANewOne() throws Exception {
        MainActivity editor = openSample();
        // In Build mode this menu item reloads the package, which has the sample's three floors.
        shadowOf(editor).clickMenuItem(R.id.menu_loadmappack);
        assertEquals("Load building package files success!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, editor.engineState.activeDataset.floors.size());

        mode(editor, 1);
        // In Go mode the same item only shows a dialog telling the user to go to Build mode.
        shadowOf(editor).clickMenuItem(R.id.menu_loadmappack);
        assertEquals("Go to Build Mode!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // As in the other tests, the scan chain is ended and drained before switching modes.
        endScans(editor);
        mode(editor, 0);

        // unlicensed there is one package: saving as a new one overwrites it after a warning
        shadowOf(editor).clickMenuItem(R.id.menu_saveas);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() lets the new package be written before the checks on the toast, the empty floor
        // list and the removal of the old F02 directory.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New building package files success!", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.engineState.activeDataset.floors.isEmpty());
        assertFalse(new File(editor.getFilesDir(), "SAILS/F02").exists());
    }
}
