/*
 * Drives the editor activity under Robolectric through Build-mode work: creating and reloading a
 * building package, adding floors with a gallery image, recording a Wi-Fi path, setting scale and
 * north, placing beacons from the selector, the menus and the kept settings. open starts the
 * activity with a START or LOAD extra and idles the main looper. addFloorWithImage goes through
 * the add-floor and add-map dialogs and answers the gallery request with a JPG served by the
 * Gallery provider. open and bluetoothOn are shared with MainActivityGoTest, whose run and
 * endScans helpers this class uses while Wi-Fi scans chain. Pressing Back twice is what writes the
 * package to the app's files directory.
 */
package com.fenrovia.buildngo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes bitmaps and canvases hold real pixels, which the image-layer and
 * map-drawing checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Starts the editor with a boolean extra named by flow: START for a new building, or LOAD to
     * open the saved package. It then runs setup and idles the looper so that work posted during
     * start-up has run before the caller looks.
     */
    static MainActivity open(String flow) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(flow, true);
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** Adds a floor through the add-floor dialog and attaches a JPG through the gallery result. */
    static void addFloorWithImage(MainActivity editor, int spinnerPosition) throws Exception {
        // The spinner position picks the floor number. idle() lets the selection listener run
        // before Save is clicked, since another test shows Save disabled for a number already in
        // use.
        Spinner number = editor.addFloorDialog.findViewById(R.id.spinnerfloornumber);
        number.setSelection(spinnerPosition);
        shadowOf(Looper.getMainLooper()).idle();
        editor.addFloorDialog.findViewById(R.id.btnSave).performClick();
        editor.addMapDialog.findViewById(R.id.button_jpg).performClick();
        // The JPG button starts a gallery request for a result, and its intent is kept so the
        // answer can be matched to it.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;

        // A 400×300 image filled with one colour is written as a quality-90 JPEG in the cache
        // directory. The file is named by spinner position, so two floors get two files.
        File jpg = new File(editor.getCacheDir(), "floor" + spinnerPosition + ".jpg");
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.buildContentProvider(Gallery.class).create("gallery");
        Uri uri = Uri.parse("content://gallery" + jpg.getAbsolutePath());
        // Delivers RESULT_OK with the Uri for the pending request, and idle() then lets the editor
        // load the image.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The gallery: each image's Uri path is its file. */
    public static class Gallery extends android.content.ContentProvider {
        /**
         * Only query and getType return anything used here; insert, delete and update do nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            row.addRow(new Object[] {uri.getPath()});
            return row;
        }
    }

    @Test
    public void aNewBuildingGetsItsPackageAndFloorsWithMaps() throws Exception {
        // A new building writes the four package XML files at once, before any floor is added.
        MainActivity editor = open("START");
        File pack = new File(editor.getFilesDir(), "SAILS");
        for (String name : new String[] {"index.xml", "buildingaplist.xml", "floorlist.xml", "beaconlist.xml"})
            assertTrue(name, new File(pack, name).isFile());

        // Spinner position 11 gives the floor that later checks name F01, and position 12 gives
        // F02.
        addFloorWithImage(editor, 11);
        assertEquals(1, editor.engineState.activeDataset.floors.size());
        assertTrue(editor.mapView.imageLayer.hasBitmap());

        // the same number again is refused
        Spinner floors = editor.findViewById(R.id.spinnerFloor);
        // Position 0 of the floor spinner brings the add-floor dialog back for the checks below.
        floors.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) editor.addFloorDialog.findViewById(R.id.spinnerfloornumber)).setSelection(12);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) editor.addFloorDialog.findViewById(R.id.spinnerfloornumber)).setSelection(11);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.addFloorDialog.findViewById(R.id.btnSave).isEnabled());

        // a second floor, then back to the first
        addFloorWithImage(editor, 12);
        assertEquals("F02", editor.engineState.currentFloor.dirName);
        // With two floors, position 1 of the floor spinner is F01, the first floor added.
        floors.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("F01", editor.engineState.currentFloor.dirName);
        assertTrue(editor.mapView.imageLayer.hasBitmap());
    }

    @Test
    public void backTwiceSavesThePackageThatLoadsBackAndABrokenOneIsRebuilt() throws Exception {
        MainActivity editor = open("START");
        addFloorWithImage(editor, 12);
        // The first Back only keeps the editor open. The second one finishes it, and the F02 index
        // file on disk shows that the package was saved.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        File pack = new File(editor.getFilesDir(), "SAILS");
        assertTrue(new File(pack, "F02/index.xml").isFile());

        // LOAD reads back the saved package: one floor, F02, with its map image.
        MainActivity loaded = open("LOAD");
        assertEquals(1, loaded.engineState.activeDataset.floors.size());
        assertEquals("F02", loaded.engineState.currentFloor.dirName);
        assertTrue(loaded.mapView.imageLayer.hasBitmap());

        // a package without floors is deleted and set up anew
        new File(pack, "floorlist.xml").delete();
        MainActivity rebuilt = open("LOAD");
        assertFalse(new File(pack, "F02").exists());
        assertTrue(new File(pack, "floorlist.xml").isFile());
        assertTrue(rebuilt.addFloorDialog.isShowing());
    }

    @Test
    public void zoomButtonsAndTheDraftMap() throws Exception {
        MainActivity editor = open("START");
        addFloorWithImage(editor, 11);
        // Zooming is animated, so two seconds of looper clock must pass before the zoom levels are
        // compared.
        double zoom = editor.mapView.getMapViewPosition().getZoomLevel();
        editor.findViewById(R.id.imageButtonZoomIn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(editor.mapView.getMapViewPosition().getZoomLevel() > zoom);

        // The draft map has no ways until the refresh button builds them.
        assertTrue(editor.mapView.ways.isEmpty());
        editor.findViewById(R.id.imageRefreshButton).performClick();
        assertFalse(editor.mapView.ways.isEmpty());
    }

    @Test
    public void aRecordedPathBecomesFingerprintsThatCanBeSelectedAndDeleted() throws Exception {
        MainActivity editor = open("START");
        addFloorWithImage(editor, 11);
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) editor.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        // Two APs with one SSID at -50 and -80 dBm, which the counters checked below show as one
        // high and one low AP.
        shadowOf(wifi).setScanResults(java.util.Arrays.asList(
                com.fenrovia.apfilter.WifiScanFilterTest.ap("office", "00:00:0c:00:00:01", -50),
                com.fenrovia.apfilter.WifiScanFilterTest.ap("office", "00:00:0c:00:00:02", -80)));

        // Start here places the markers that recording needs, and the first construct click starts
        // recording.
        editor.findViewById(R.id.startHereView).performClick();
        editor.findViewById(R.id.buttonConstruct).performClick();
        // For 4.5 s of wall time a broadcast is sent about every 150 ms. The loop uses wall time,
        // not the looper clock, and idle() drains each broadcast's work.
        long until = System.currentTimeMillis() + 4500;
        while (System.currentTimeMillis() < until) {
            editor.sendBroadcast(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(150);
        }
        assertEquals("1", ((android.widget.TextView) editor.findViewById(R.id.textViewHighAP)).getText().toString());
        assertEquals("1", ((android.widget.TextView) editor.findViewById(R.id.textViewLowAP)).getText().toString());
        // The second construct click stops recording and turns the path into fingerprints.
        editor.findViewById(R.id.buttonConstruct).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        java.util.List<java.util.List<com.fenrovia.engine.Fingerprint>> paths = editor.engineState.currentFloor.fingerprints;
        assertEquals(1, paths.size());
        // Each fingerprint holds both APs, and the first stored strength is the -50 dBm one.
        com.fenrovia.engine.Fingerprint first = paths.get(0).get(0);
        assertTrue(paths.get(0).size() >= 2);
        assertEquals(2, first.accessPoints.size());
        assertEquals(-50, first.apStrengths.get(0), 0.001);

        // Eight 60 ms rounds let the map thread render before the view is drawn and written to
        // target/editor-path.png.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60));
        }
        Bitmap shot = Bitmap.createBitmap(editor.mapView.getWidth(), editor.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        editor.mapView.draw(new android.graphics.Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/editor-path.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // the geo-distinct count: at least the first point, at most all of them
        shadowOf(editor).clickMenuItem(R.id.menu_calgeofpcount);
        // The dialog's message is a plain integer count and is parsed as one.
        int distinct = Integer.parseInt(shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(distinct >= 1 && distinct <= paths.get(0).size());

        // saved with the floor
        editor.onBackPressed();
        editor.onBackPressed();
        File floor = new File(editor.getFilesDir(), "SAILS/F01");
        assertTrue(new File(floor, "aplist.xml").isFile());
        assertTrue(new File(floor, "rss0.xml").isFile());

        // a tap on the path selects it, the trash can deletes it
        MainActivity again = open("LOAD");
        assertEquals(1, again.engineState.currentFloor.fingerprints.size());
        com.fenrovia.engine.Fingerprint point = again.engineState.currentFloor.fingerprints.get(0).get(0);
        // Latitude is in y and longitude in x, and the tap needs the screen pixel of that point.
        android.graphics.Point p = again.mapView.getProjection().toPixels(new com.fenrovia.engine.core.model.GeoPoint(point.y, point.x), null);
        again.onMapTap(p.x, p.y);
        assertEquals(android.view.View.VISIBLE, again.findViewById(R.id.imageButtonTrashCan).getVisibility());
        // The trash can asks for confirmation, and the positive button deletes the selected path.
        again.findViewById(R.id.imageButtonTrashCan).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.engineState.currentFloor.fingerprints.isEmpty());
    }

    @Test
    public void theScaleComesFromTheMarkersAndNorthFromTheHeading() throws Exception {
        MainActivity editor = open("START");
        addFloorWithImage(editor, 11);
        // Start here places the start and end markers whose distance sets the scale.
        editor.findViewById(R.id.startHereView).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_setmapscale);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText("20");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // geodesicDistance takes each marker's longitude before its latitude.
        double markers = com.fenrovia.engine.IndoorLocator.geodesicDistance(
                editor.mapView.startMarker.getPosition().longitude, editor.mapView.startMarker.getPosition().latitude,
                editor.mapView.endMarker.getPosition().longitude, editor.mapView.endMarker.getPosition().latitude);
        assertEquals(markers / 20, editor.engineState.currentFloor.mapScale, 1e-9);

        shadowOf(editor).clickMenuItem(R.id.menu_setmapnorth);
        android.app.Dialog north = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        north.findViewById(R.id.showillustration).performClick();
        // The heading is set directly on the tracker's state, so the button reads 30 and the map
        // orientation becomes its negative, -30; the dialog then closes.
        editor.engineState.headingTracker.state.heading = 30;
        north.findViewById(R.id.setmapnorthbutton).performClick();
        assertEquals(-30f, editor.engineState.currentFloor.mapOrientation, 1e-6);
        assertFalse(north.isShowing());
    }

    /** The device's Bluetooth LE adapter, switched on. */
    static android.bluetooth.BluetoothAdapter bluetoothOn() {
        // The LE system feature is declared and the adapter enabled, so code that checks either
        // one sees Bluetooth LE as available.
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) app.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Opens the beacon selector, feeds it an iBeacon for its whole scan window and adds it. */
    static BeaconSelectorDialog selectBeacon(MainActivity editor, android.bluetooth.BluetoothAdapter adapter) throws Exception {
        // The AP button opens the beacon selector, which registers the scan callbacks fed below.
        editor.findViewById(R.id.imageAPButton).performClick();
        BeaconSelectorDialog selector = (BeaconSelectorDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A 31-byte advertisement that begins with the fixed header below; the rest stays zero
        // apart from the two bytes set after it.
        byte[] ibeacon = new byte[31];
        byte[] head = {0x02, 0x01, 0x1A, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, ibeacon, 0, head.length);
        ibeacon[28] = 7; // minor 7
        ibeacon[29] = (byte) 0xC5; // -59 dBm at 1 m
        // For 3.3 s of wall time, covering the selector's scan window, the advertisement and an
        // empty scan response from the same MAC are fed about every 200 ms.
        long until = System.currentTimeMillis() + 3300;
        while (System.currentTimeMillis() < until) {
            for (android.bluetooth.le.ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
                cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new android.bluetooth.le.ScanResult(
                        adapter.getRemoteDevice("00:1A:C0:00:00:07"), android.bluetooth.le.ScanRecord.parseFromBytes(ibeacon), -60, 0));
            for (android.bluetooth.le.ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
                cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new android.bluetooth.le.ScanResult( // its scan response
                        adapter.getRemoteDevice("00:1A:C0:00:00:07"), android.bluetooth.le.ScanRecord.parseFromBytes(new byte[31]), -60, 0));
            MainActivityGoTest.run(20); // each Wi-Fi scan heard asks for the next
            Thread.sleep(200);
        }
        // Add passes the heard beacon on to the editor's beacon panel.
        selector.findViewById(R.id.buttonBeaconAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return selector;
    }

    @Test
    public void aBeaconIsPlacedFromTheSelectorAndDeletedFromItsView() throws Exception {
        // Bluetooth is switched on before the editor opens.
        android.bluetooth.BluetoothAdapter adapter = bluetoothOn();
        MainActivity editor = open("START");
        addFloorWithImage(editor, 11);

        selectBeacon(editor, adapter);
        android.view.ViewGroup panel = editor.findViewById(R.id.relativeLayoutBeacon);
        assertEquals(android.view.View.VISIBLE, panel.getVisibility());
        // Placing the selected beacon stores it as type 2, with minor 0007 and tx power -59 taken
        // from the advertisement.
        editor.onBeaconPlaceButton(panel);
        assertEquals(1, editor.engineState.activeDataset.btleBeacons.size());
        com.fenrovia.engine.Beacon placed = editor.engineState.activeDataset.btleBeacons.get(0);
        assertEquals(2, placed.type);
        assertEquals("0007", placed.identity.minor);
        assertEquals(-59, placed.identity.txPower);

        // the same beacon again is refused with a warning
        selectBeacon(editor, adapter);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertEquals(1, editor.engineState.activeDataset.btleBeacons.size());

        // a long press on it opens its view: move it to the new map centre, then delete it
        android.graphics.Point p = editor.mapView.getProjection().toPixels(
                new com.fenrovia.engine.core.model.GeoPoint(placed.latitude, placed.longitude), null);
        // A long press at the beacon's projected pixel opens its view dialog.
        editor.onMapLongPress(p.x, p.y);
        BeaconViewDialog view = (BeaconViewDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // After Move, the next place-button press puts the beacon at the map centre. The same
        // Beacon object is updated, which is why placed.latitude now equals the moved latitude.
        view.findViewById(R.id.buttonBeaconMove).performClick();
        com.fenrovia.engine.core.model.GeoPoint moved = new com.fenrovia.engine.core.model.GeoPoint(placed.latitude + 0.0002, placed.longitude);
        editor.mapView.getMapViewPosition().setCenter(moved);
        editor.onBeaconPlaceButton(panel);
        assertEquals(1, editor.engineState.activeDataset.btleBeacons.size());
        assertEquals(moved.latitude, placed.latitude, 1e-9);

        p = editor.mapView.getProjection().toPixels(moved, null);
        editor.onMapLongPress(p.x, p.y);
        view = (BeaconViewDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Delete asks for confirmation, and the positive button removes the beacon.
        view.findViewById(R.id.buttonBeaconDelete).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.engineState.activeDataset.btleBeacons.isEmpty());
    }

    @Test
    public void theSelectorHearsWifiAndPlacesAWifiBeaconThatIsSaved() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        MainActivity editor = open("START");
        addFloorWithImage(editor, 11);
        // Results are set on the activity's own WifiManager, which is where the selector hears
        // them.
        shadowOf((android.net.wifi.WifiManager) editor.getSystemService(android.content.Context.WIFI_SERVICE)).setScanResults(java.util.Arrays.asList(
                com.fenrovia.apfilter.WifiScanFilterTest.ap("lobby", "00:1a:c0:00:00:09", -45),
                com.fenrovia.apfilter.WifiScanFilterTest.ap("lobby", "00:1a:c0:00:00:0a", -65)));

        // no Bluetooth LE here: Add comes on when the scan window ends
        editor.findViewById(R.id.imageAPButton).performClick();
        BeaconSelectorDialog selector = (BeaconSelectorDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Twenty tasks let the selector hear the scan. endScans then stops the chain so that four
        // seconds of clock can pass through idle.
        MainActivityGoTest.run(20);
        MainActivityGoTest.endScans(editor);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertTrue(selector.findViewById(R.id.buttonBeaconAdd).isEnabled());
        selector.findViewById(R.id.buttonBeaconAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The strongest AP, the one at -45 dBm, is the one shown.
        assertEquals("SSID: lobby\r\nMAC: 00:1a:c0:00:00:09\r\nPower: -45 dBm\r\nConfident Level: 20 dB",
                ((android.widget.TextView) selector.findViewById(R.id.textViewWiFiMax)).getText().toString());
        // After Add, no WifiScanReceiver of the selector remains registered.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            assertFalse(w.broadcastReceiver instanceof BeaconSelectorDialog.WifiScanReceiver);
        editor.onBeaconPlaceButton(editor.findViewById(R.id.relativeLayoutBeacon));
        // A Wi-Fi beacon is stored as type 1.
        assertEquals(1, editor.engineState.activeDataset.wifiBeacons.get(0).type);

        // Back twice saves the package, and beaconlist.xml then holds the beacon's MAC.
        editor.onBackPressed();
        editor.onBackPressed();
        String saved = new String(java.nio.file.Files.readAllBytes(new File(editor.getFilesDir(), "SAILS/beaconlist.xml").toPath()));
        assertTrue(saved, saved.contains("00:1a:c0:00:00:09"));
    }

    @Test
    public void theMenuStartsSettingsAboutAndTheUnlicensedApFilter() {
        MainActivity editor = open("START");
        shadowOf(editor).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        shadowOf(editor).clickMenuItem(R.id.menu_aboutus);
        assertEquals(AboutUsActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        shadowOf(editor).clickMenuItem(R.id.menu_apfilter);
        Intent filter = shadowOf(editor).getNextStartedActivity();
        assertEquals(com.fenrovia.apfilter.APFilterActivity.class.getName(), filter.getComponent().getClassName());
        // Unlicensed, the filter activity is started with the installationclient extra set to the
        // fixed value checked here.
        assertEquals("keyinvalid", filter.getStringExtra("installationclient"));
    }

    @Test
    public void backFromTheSettingsLeavesTheEditorOpen() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("START", true);
        // The controller is kept so the editor's lifecycle can be stepped by hand around the
        // settings activity.
        org.robolectric.android.controller.ActivityController<MainActivity> editor = Robolectric.buildActivity(MainActivity.class, start).setup();
        shadowOf(editor.get()).clickMenuItem(R.id.menu_settings);
        editor.pause().stop();
        org.robolectric.android.controller.ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(editor.get()).getNextStartedActivity()).setup();
        android.preference.EditTextPreference samples = (android.preference.EditTextPreference) ((android.preference.PreferenceFragment)
                settings.get().getFragmentManager().findFragmentById(android.R.id.content)).findPreference("samples_edittext_preference");
        // Entering 0 for the samples is stored as 1, the value read back.
        samples.setText("0");
        assertEquals("1", samples.getText());
        // Back: the editor resumes (unlicensed, it resets the preferences) before the settings close
        settings.pause();
        editor.restart().resume();
        settings.stop().destroy();
        assertFalse(editor.get().isFinishing());
        assertEquals(2, editor.get().scanSamples);
    }

    @Test
    public void theTechnologyChoiceIsKept() {
        MainActivity editor = open("START");
        editor.findViewById(R.id.WiFi_radioButton).performClick();
        // The choice is kept as a boolean in the activity's private preferences, true after Wi-Fi
        // and false after BLE. Each check uses a default opposite to the expected value, so a
        // missing key would fail it.
        assertTrue(editor.getPreferences(android.content.Context.MODE_PRIVATE).getBoolean("technologyRadioGroup", false));
        editor.findViewById(R.id.BTLE_radioButton).performClick();
        assertFalse(editor.getPreferences(android.content.Context.MODE_PRIVATE).getBoolean("technologyRadioGroup", true));
        // the editor opened again locates with the kept choice
        assertTrue(open("START").positioningEngine.isModeEnabled(32));
    }

    @Test
    public void recordingWithWifiOffWarnsAndLeadsToTheSettings() throws Exception {
        MainActivity editor = open("START");
        addFloorWithImage(editor, 11);
        // Wi-Fi is switched off through the editor's own manager before recording is asked for.
        editor.wifiManager.setWifiEnabled(false);
        editor.findViewById(R.id.startHereView).performClick();
        editor.findViewById(R.id.buttonConstruct).performClick();
        android.app.AlertDialog warning = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Please turn on WiFi.", shadowOf(warning).getMessage().toString());
        warning.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the Wi-Fi settings, and recording stays stopped.
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(editor).getNextStartedActivity().getAction());
        assertTrue(editor.constructToggle.isStopped);
    }
}
