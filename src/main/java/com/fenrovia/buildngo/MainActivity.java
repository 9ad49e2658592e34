package com.fenrovia.buildngo;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lamerman.FileDialog;
import com.fenrovia.apfilter.APFilterActivity;
import com.fenrovia.apfilter.ApRecorder;
import com.fenrovia.apfilter.VendorDatabase;
import com.fenrovia.apfilter.WifiScanFilter;
import com.fenrovia.engine.AccessPoint;
import com.fenrovia.engine.Beacon;
import com.fenrovia.engine.EnvironmentUtil;
import com.fenrovia.engine.Fingerprint;
import com.fenrovia.engine.FloorMap;
import com.fenrovia.engine.RoomLocator;
import com.fenrovia.engine.IndoorLocator;
import com.fenrovia.engine.MapView;
import com.fenrovia.engine.Navigator;
import com.fenrovia.engine.MapEngine;
import com.fenrovia.engine.SailsMapView;
import com.fenrovia.engine.Station;
import com.fenrovia.engine.WifiIndex;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.overlay.CircleOverlay;
import com.fenrovia.engine.overlay.DrawableUtils;
import com.fenrovia.engine.overlay.GeoPath;
import com.fenrovia.engine.overlay.Layer;
import com.fenrovia.engine.overlay.OverlayContainer;
import com.fenrovia.engine.overlay.PolylineLayer;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.view.IndoorMapView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handlers branch on currentMode, where 0 is Build mode and 1 is Go mode, and on
 * constructToggle.isStopped, which is false while a path or a measurement is being recorded.
 */
public class MainActivity extends BaseActivity {

    /**
     * Number, folder name and optional display name of the floor being added or selected; the
     * save-floor button sets them from the floor-number spinner (position minus 10), and
     * saveFloorAndRefresh passes them to addFloor.
     */
    int floorNumber;
    String floorDirName;
    String floorSubName;
    /**
     * Spinner position of the last real floor chosen; it is restored when the add-floor dialog is
     * cancelled outside setup, or when "+Floor" is picked in Go mode.
     */
    int lastFloorPosition;
    String selectedFloorName;
    /**
     * Receives scan-result broadcasts; every path that registers it also sets isLogging, and
     * onPause, enterBuildMode and stopRecording unregister it only while that flag is set.
     */
    private ScanReceiver scanReceiver;
    /**
     * QR-code text fields of the beacon selector and beacon view dialogs; results for request
     * codes 3 and 4 write the scanned text into them.
     */
    TextView beaconScanField;
    TextView beaconPlaceField;
    /**
     * Camera output target; the XML map picker result also stores its chosen path here.
     */
    private File photoFile;

    private AlertDialog.Builder overwriteWarningBuilder;
    private AlertDialog.Builder buildingNameBuilder;
    private AlertDialog overwriteDialog;
    private AlertDialog buildingNameDialog;
    private AlertDialog.Builder packagePickerBuilder;
    private AlertDialog packagePickerDialog;

    /**
     * Directory names shown by the package picker, newest first; the picker's OK handler checks
     * its length to tell an empty list apart from a missing choice.
     */
    private String[] packageNames;

    private MapXmlWriter buildingFileWriter;
    private BuildingXmlWriter beaconFileWriter;

    /**
     * True until the floor spinner first shows a real floor; that first selection skips
     * positioningEngine.selectFloor.
     */
    private boolean firstRun = true;

    private Spinner floorSpinner;
    private Spinner floorNumberSpinner;
    private ArrayAdapter<String> floorSpinnerAdapter;
    private ArrayAdapter<String> floorNumberAdapter;
    private SoundPlayer soundPlayer;
    private BlinkHandler blinkHandler;
    private Button saveFloorButton;
    private EditText floorNameEdit;
    private EditText buildingNameEdit;
    Dialog addFloorDialog;

    private Dialog setNorthDialog;
    private CheckBox renameFloorCheck;
    Dialog addMapDialog;
    private Button takePhotoButton;
    private Button pickJpgButton;
    private Button pickMapButton;
    private Button setNorthButton;
    private CheckBox showIllustrationCheck;
    private ImageView illustrationView;
    private TextView setNorthTextView;

    private ImageView heartImage;

    /**
     * Set when the activity was started with any of the LOAD, START or FEELMAP extras; several
     * cancel handlers then finish the activity instead of only closing the dialog.
     */
    private boolean launchedFromIntent = false;
    /**
     * START and LOAD are consumed once in onResume, which clears each flag before running the
     * package setup or the picker.
     */
    private boolean startExtra = false;
    private boolean loadExtra = false;
    private boolean feelMapExtra = false;
    /**
     * Time of the last back press; a second press within 2000 ms saves and finishes.
     */
    private long lastBackPressMillis;
    /**
     * Handles the record/stop button; many methods read its isStopped flag to know whether a
     * recording is in progress.
     */
    RecordClickListener constructToggle = new RecordClickListener();
    /**
     * Set on entering Go mode with CSV logging on: a timestamped file in a record folder next to
     * the floor's JPG map, or null if the floor has no JPG.
     */
    private File recordCsvFile = null;
    /**
     * Set by the add-floor dialog's save button. The next map result then calls
     * saveFloorAndRefresh before assigning the map and clears the flag; cancelling the add-map
     * dialog also clears it.
     */
    private boolean pendingFloorAdd = false;
    /**
     * Labels for floors -10 to 100 (111 entries) shown by the floor-number spinner, so spinner
     * position minus 10 is the floor number.
     */
    private final ArrayList<String> floorLabels = new ArrayList<String>();
    /**
     * Beacon being placed: built by showBeaconInfo or taken from an existing beacon to move it,
     * committed by onBeaconPlaceButton and dropped by onBeaconCancelButton.
     */
    private Beacon pendingBeacon = null;
    List<Fingerprint> beaconRecordList = null;
    private OverlayContainer positionOverlay = new OverlayContainer();
    private OverlayContainer selectedPointOverlay = new OverlayContainer();
    private OverlayContainer overlayC = new OverlayContainer();
    private int pendingMode = 1;
    private int zeroCounter = 0;
    /**
     * Directory of the open building package, where saves go; null when no package is open or when
     * creating or loading one failed.
     */
    private File currentPackageDir = null;
    public boolean soundEnabled = true;
    /**
     * Go-mode measurement filled sample by sample while recording; it is moved into measurements
     * when recording stops.
     */
    private PositionTrack currentMeasurement = null;
    /**
     * apFilterMain is rebuilt from the ignored access points on each entry to Go mode;
     * apFilterScan filters vendors out of the Build-mode scans in ScanReceiver.
     */
    private WifiScanFilter apFilterMain = new WifiScanFilter();
    private WifiScanFilter apFilterScan = new WifiScanFilter();
    private boolean tutorialPending = false;
    /**
     * These flags track whether the start-here panel and the record layout are shown, so the
     * visibility methods animate only on a real change.
     */
    boolean startHereVisible = false;
    boolean constructVisible = false;
    private LinearLayout startHereView = null;
    /**
     * Rotation remembered by the north button so that a second press can return to it.
     */
    float northAngle = 0;
    /**
     * Floor whose labels were last shown; updateFloorLabels does nothing when called again for the
     * same floor.
     */
    private FloorMap displayedFloor = null;
    IndoorMapView mapView;
    /**
     * Overlay containers added to the map view in onCreate; each refresh method clears and refills
     * only its own container.
     */
    OverlayContainer robustnessOverlay = new OverlayContainer(), weakZoneOverlay = new OverlayContainer(),
            measurementOverlay = new OverlayContainer(), beaconOverlay = new OverlayContainer(),
            referenceOverlay = new OverlayContainer(), locatorOverlay = new OverlayContainer(),
            routeOverlays = new OverlayContainer();
    /**
     * fingerprintsDirty tells saveMapFiles to rebuild the floor's AP list, Wi-Fi index and RSS
     * files; isRunning together with stateCode records a Wi-Fi band that onPause must restore.
     */
    boolean fingerprintsDirty, tutorialShown, isRunning, autoFloorSwitch;
    /**
     * scanSamples, scanCount and measurementPoints are read from preferences in loadPreferences;
     * measurementPointsCount counts the samples of the current Go-mode measurement.
     */
    int stateCode, scanSamples, scanCount, measurementPoints, measurementPointsCount;
    /**
     * Pause in milliseconds after each completed scan point before the next scan starts; a value
     * above 1000 also shows a move prompt.
     */
    long scanWaitMillis;
    View topPanel;


    /**
     * Handles the three buttons of the add-map dialog. Each starts an activity for a result under
     * its own request code, and onActivityResult then adds any pending floor and loads the chosen
     * map.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == takePhotoButton) {
                // capture map image
                if (LicenseChecker.getStatusCode(MainActivity.this) != 0) {
                    photoFile = new File(
                            Environment.getExternalStorageDirectory()
                                    .getAbsolutePath() + "/" + floorDirName
                                    + ".jpg");
                } else {
                    File flooImgDir = new File(currentPackageDir,
                            floorDirName);
                    if (!flooImgDir.isDirectory()) {
                        flooImgDir.mkdir();
                    }

                    // The file is named after the floor folder, e.g. F01/F01.jpg for the floor
                    // label F01.
                    photoFile = new File(flooImgDir, floorDirName + ".jpg");
                }
                Intent callCameraApplicationIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);

                // EXTRA_OUTPUT makes the camera write the full image to photoFile, which is why
                // the result handler reads photoFile instead of the returned intent.
                callCameraApplicationIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(callCameraApplicationIntent,
                        153796983);
            } else if (v == pickJpgButton) {
                // pick map image
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent,
                        253796983);
            } else if (v == pickMapButton) {
                // pick xml map
                Intent intent = new Intent(getBaseContext(), FileDialog.class);
                // FileDialog extras set the start folder, whether folders can be chosen and the
                // extension filter; the chosen path comes back as RESULT_PATH.
                intent.putExtra("START_PATH", "/sdcard");

                intent.putExtra("CAN_SELECT_DIR", true);

                intent.putExtra("FORMAT_FILTER", new String[] { "xml" });
                startActivityForResult(intent, 353796983);
            }
        }

    };
    /**
     * Scratch flag for the duplicate-floor checks; each check resets it to false right after
     * reading it.
     */
    boolean floorDuplicateFound = false;
    /**
     * Set when both attempts to decode the floor JPG ran out of memory; saveMapFiles then keeps
     * the image name in the floor index even though no bitmap is loaded, and clears the flag.
     */
    private boolean mapDecodeFailed = false;
    /**
     * Success marker for loadExistingPackage: it stays true only if no branch cleared it.
     */
    private boolean packageLoading = false;
    /**
     * Package directory chosen by the setup or picker dialogs; createNewPackage and
     * loadExistingPackage work on it and copy it to currentPackageDir on success.
     */
    File packageDir = null;
    File buildingRootDir = new File(MAP_DIR);

    /**
     * Orders files newest first by last-modified time. It never returns 0, so binarySearch never
     * reports a match and always yields an insertion point; files with equal times land next to
     * each other.
     */
    public class ModifiedTimeComparator implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            long time1 = ((File) obj1).lastModified();
            long time2 = ((File) obj2).lastModified();
            if (time1 < time2) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * When activated (LicenseChecker status 0), every directory under buildingRootDir is listed in
     * a single-choice dialog whose OK button loads the choice. Otherwise the dialog is skipped and
     * a fixed folder under mapFile is loaded; onResume sets mapFile to the app's files directory.
     */
    private void showPackagePicker() {
        if (LicenseChecker.getStatusCode(this) != 0) {
            packageDir = new File(mapFile, "SAILS");
            loadExistingPackage();
        } else {
            File[] dirs = buildingRootDir.listFiles();
            List<File> files = new ArrayList<File>();
            List<String> filenames = new ArrayList<String>();

            for (int i = 0; i < dirs.length; i++) {
                if (dirs[i].isDirectory()) {
                    // Inserting into both lists at the same index keeps files and filenames in the
                    // same newest-first order, so packageNames[i] names directory i.
                    int index = Collections.binarySearch(files, dirs[i],
                            new ModifiedTimeComparator());
                    if (index < 0) {
                        index = -index - 1;
                        files.add(index, dirs[i]);
                        filenames.add(index, dirs[i].getName());
                    }
                }
            }

            packageNames = filenames
                    .toArray(new String[files.size()]);

            // Preselects item 0, the most recently modified package; no listener is needed because
            // the OK button reads the checked position.
            packagePickerBuilder.setSingleChoiceItems(packageNames, 0, null);

            packagePickerDialog = packagePickerBuilder.create();
            packagePickerDialog.show();
        }
    }

    /**
     * Shuts down a running Wi-Fi/BLE beacon scanner and restores the menu title; optionsMenu is
     * set in onCreateOptionsMenu.
     */
    private void stopBeaconScan() {
        if (wifiBleScanner != null) {
            wifiBleScanner.shutdown();
            wifiBleScanner = null;
            optionsMenu.findItem(R.id.menu_beaconscan).setTitle(
                    R.string.menu_beaconscan);
        }
    }

    /**
     * Turns the strongest Wi-Fi and BLE entries of the selector dialog into pendingBeacon at the
     * map center: type 1 is Wi-Fi only, 2 BLE only, 3 both. With neither entry, or when a beacon
     * with the same identity already exists in the sorted dataset lists, the pending beacon is
     * dropped, and on a duplicate the map also pans to the existing one. Otherwise the placement
     * panel stays open for onBeaconPlaceButton.
     */
    private void showBeaconInfo(final BeaconSelectorDialog dlg) {
        int btleSameIndex = -1;

        RelativeLayout panel = (RelativeLayout) findViewById(R.id.relativeLayoutBeacon);
        panel.setVisibility(View.VISIBLE);

        pendingBeacon = new Beacon();

        GeoPoint gp = mapView.getMapViewPosition().getCenter();
        pendingBeacon.longitude = gp.longitude;
        pendingBeacon.latitude = gp.latitude;
        pendingBeacon.floor = engineState.currentFloor;
        pendingBeacon.pushName = dlg.getPushName();
        pendingBeacon.qrCode = dlg.getQrCode();

        BeaconSelectorDialog.WifiScanEntry hotspot = dlg.getStrongestWifi();
        BeaconSelectorDialog.BtleDeviceEntry bluetooth = dlg.getStrongestBtle();

        if (hotspot == null && bluetooth == null) {
            onBeaconCancelButton(null);
        } else {
            if (hotspot != null) {
                pendingBeacon.type = 1;
                pendingBeacon.idWifi = ApRecorder.macToLong(hotspot.scanResult.BSSID);
                pendingBeacon.macWifi = hotspot.scanResult.BSSID;
                pendingBeacon.ssidWifi = hotspot.scanResult.SSID;
                pendingBeacon.powWifi = hotspot.level;
            }
            if (bluetooth != null) {
                // A BLE entry upgrades a Wi-Fi beacon (type 1) to a combined one (3); without a
                // Wi-Fi entry the beacon is BLE only.
                if (pendingBeacon.type == 1) {
                    pendingBeacon.type = 3;
                } else {
                    pendingBeacon.type = 2;
                }

                pendingBeacon.id = ApRecorder.macToLong(bluetooth.address);
                pendingBeacon.macBtle = bluetooth.address;
                pendingBeacon.nameBtle = bluetooth.name;
                pendingBeacon.powBtle = bluetooth.maxPower;

                // An identity record is attached only when the BLE entry carries a UUID.
                if (bluetooth.uuid != null) {
                    pendingBeacon.identity = new Beacon.BeaconIdentity(bluetooth.prefix,
                            bluetooth.uuid,
                            bluetooth.major,
                            bluetooth.minor,
                            bluetooth.txPower
                    );
                }
            }
            int wifiSameIndex;
            // Binary search needs wifiBeacons and btleBeacons sorted by these same comparators;
            // onBeaconPlaceButton keeps them sorted by inserting at the insertion point. -1 stands
            // for "no Wi-Fi search".
            if (pendingBeacon.type != 1 && pendingBeacon.type != 3) {
                wifiSameIndex = -1;
            } else {
                wifiSameIndex = Collections.binarySearch(engineState.activeDataset.wifiBeacons,
                        pendingBeacon, new Beacon.WifiComparator());
            }

            if (pendingBeacon.type == 2 || pendingBeacon.type == 3) {
                btleSameIndex = Collections.binarySearch(engineState.activeDataset.btleBeacons,
                        pendingBeacon, new Beacon.ApGroup());
            }

            if (wifiSameIndex >= 0 || btleSameIndex >= 0) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.same_beacon_found)
                        .setPositiveButton(R.string.ok, null).show();
                // When both lists match, the Wi-Fi match decides where the map pans.
                Beacon result;
                if (wifiSameIndex >= 0) {
                    result = engineState.activeDataset.wifiBeacons.get(wifiSameIndex);
                } else {
                    result = engineState.activeDataset.btleBeacons.get(btleSameIndex);
                }

                if (result != null) {
                    mapView.setAnimationMoveMapTo(new GeoPoint(result.latitude, result.longitude));
                }

                onBeaconCancelButton(null);
            }
        }
    }

    /**
     * Shows the strongest level of the filtered scan and counts access points above -70 dBm as
     * high and the rest as low. Levels -60, -72 and -85, for example, show -60 with 1 high and 2
     * low. An empty scan shows XX and zero counts.
     */
    private void updateApStats(List<ScanResult> aplist) {
        int high = 0;
        final View noteView = findViewById(R.id.linearLayoutWiFiNote);
        // The note panel slides in on the first scan update; stopRecording hides it again.
        if (noteView.getVisibility() == View.INVISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this,
                    R.anim.wifishow);
            noteView.startAnimation(anim);
            noteView.setVisibility(View.VISIBLE);
        }
        List<ScanResult> sortedAplist = WifiScanFilter
                .sortByLevel(aplist);
        TextView textViewMaxDb = (TextView) findViewById(R.id.textViewMaxAPPow);
        TextView textViewDbm = (TextView) findViewById(R.id.textViewdBm);
        TextView textViewHighAP = (TextView) findViewById(R.id.textViewHighAP);
        TextView textViewLowAP = (TextView) findViewById(R.id.textViewLowAP);

        if (sortedAplist.size() != 0) {
            int max = sortedAplist.get(0).level;
            textViewMaxDb.setText(Integer.toString(max));
            // Color bands: above -70 uses the custom color constant, -79 to -70 black, and -80 or
            // below red (levels are whole dBm, so -70 itself is black).
            if (max > -70) {
                textViewMaxDb.setTextColor(-15818731);
                textViewDbm.setTextColor(-15818731);
            } else if (max > -80) {
                textViewMaxDb.setTextColor(Color.BLACK);
                textViewDbm.setTextColor(Color.BLACK);
            } else {
                textViewMaxDb.setTextColor(Color.RED);
                textViewDbm.setTextColor(Color.RED);
            }
            int low = 0;
            for (ScanResult ap : sortedAplist) {
                if (ap.level > -70) {
                    high++;
                } else {
                    low++;
                }
            }
            textViewHighAP.setText(Integer.toString(high));
            textViewLowAP.setText(Integer.toString(low));
        } else {
            textViewMaxDb.setText("XX");
            textViewMaxDb.setTextColor(Color.BLACK);
            textViewDbm.setTextColor(Color.BLACK);
            textViewHighAP.setText("0");
            textViewLowAP.setText("0");
        }

    }

    /**
     * Animates only on a real change, so repeated calls with the same value leave the switch-floor
     * button alone.
     */
    private void setFloorSwitchVisible(boolean show) {
        LinearLayout button = (LinearLayout) findViewById(R.id.linearLayoutSwitchFloor);
        if (!show && button.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this,
                    R.anim.buttonhide);
            button.startAnimation(anim);
            button.setVisibility(View.INVISIBLE);
        } else if (show && button.getVisibility() == View.INVISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this,
                    R.anim.buttonshow);
            button.startAnimation(anim);
            button.setVisibility(View.VISIBLE);
        }
    }

    // copies a raw resource to the given path; with keepExisting an existing file is left alone
    private boolean copyRawResource(int rawResourceId, String path,
            boolean keepExisting) {
        // The resource is read fully into memory, then written in one go. true means the copy was
        // written; false means it was skipped because the file exists with keepExisting set, or
        // failed with an IOException.
        boolean result = false;

        File copiedF = new File(path);
        if (!keepExisting || !copiedF.exists()) {
            InputStream input = getResources().openRawResource(
                    rawResourceId);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte data[] = new byte[1024];
            int count;

            try {
                FileOutputStream output = new FileOutputStream(copiedF);

                // read returns -1 at the end of the stream, which ends the loop.
                while ((count = input.read(data, 0, 1024)) >= 0) {
                    bytes.write(data, 0, count);
                }

                input.close();

                bytes.writeTo(output);
                output.close();
                result = true;
            } catch (IOException e) {

                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns a fixed-width label for a floor number: -12 gives B12, -3 gives B03, 0 gives Lobby,
     * 7 gives F07 and 15 gives F15. Every int falls into one branch, so the result is never null.
     */
    private String floorLabel(int floorNum) {
        String text = null;
        if (floorNum <= -10) {
            text = "B" + Integer.toString(-floorNum);
        } else if (floorNum > -10 && floorNum < 0) {
            text = "B0" + Integer.toString(-floorNum);
        } else if (floorNum == 0) {
            text = "Lobby";
        } else if (floorNum < 10 && floorNum > 0) {
            text = "F0" + Integer.toString(floorNum);
        } else if (floorNum >= 10) {
            text = "F" + Integer.toString(floorNum);
        }
        return text;
    }

    /**
     * A request to show the start-here panel shows the record layout instead while the map's
     * marker is visible or a recording runs. Hiding the panel also hides the record layout.
     * Otherwise the panel animates only on a change, first swapping out the record layout when
     * that is shown.
     */
    private void setStartHereVisible(boolean visible) {
        if (visible && mapView.isMarkerVisible() || visible && !constructToggle.isStopped) {
            setConstructVisible(true);
        } else {
            if (!visible)
                setConstructVisible(false);

            if (startHereVisible != visible) {
                Animation anim = null;
                if (visible) {
                    if (constructVisible) {
                        anim = AnimationUtils.loadAnimation(this,
                                R.anim.buttonhide);
                        rootLayout.startAnimation(anim);
                        rootLayout.setVisibility(View.INVISIBLE);
                        constructVisible = false;
                        // The start-here panel is shown when the hide animation starts, so the two
                        // animations overlap rather than run one after the other.
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                Animation anim = AnimationUtils.loadAnimation(MainActivity.this,
                                        R.anim.buttonshow);
                                startHereView.startAnimation(anim);
                                startHereView.setVisibility(View.VISIBLE);
                                startHereVisible = true;
                            }
                        });
                    } else {
                        anim = AnimationUtils.loadAnimation(this,
                                R.anim.buttonshow);
                        startHereView.startAnimation(anim);
                        startHereView.setVisibility(View.VISIBLE);
                        startHereVisible = true;
                    }
                } else {
                    anim = AnimationUtils.loadAnimation(this,
                            R.anim.buttonhide);
                    startHereView.startAnimation(anim);

                    startHereView.setVisibility(View.INVISIBLE);
                    startHereVisible = false;
                }
            }
        }
    }

    /**
     * Mirror of setStartHereVisible for the record layout (rootLayout, which onCreate sets to the
     * construct layout). When the start-here panel is shown it is hidden first, and the record
     * layout appears only when that hide animation ends; constructVisible turns true at that
     * point, not at the call.
     */
    private void setConstructVisible(boolean visible) {

        if (constructVisible != visible) {
            if (visible && startHereVisible) {
                Animation anim = AnimationUtils.loadAnimation(this,
                        R.anim.buttonhide);
                startHereView.startAnimation(anim);
                startHereView.setVisibility(View.INVISIBLE);
                startHereVisible = false;
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Animation anim = AnimationUtils.loadAnimation(MainActivity.this,
                                R.anim.buttonshow);
                        rootLayout.startAnimation(anim);
                        rootLayout.setVisibility(View.VISIBLE);
                        constructVisible = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
            } else if (visible) {
                Animation anim = AnimationUtils.loadAnimation(this,
                        R.anim.buttonshow);
                rootLayout.startAnimation(anim);
                rootLayout.setVisibility(View.VISIBLE);
                constructVisible = true;
            } else {
                Animation anim = AnimationUtils.loadAnimation(this,
                        R.anim.buttonhide);
                rootLayout.startAnimation(anim);
                rootLayout.setVisibility(View.INVISIBLE);
                constructVisible = false;
            }
        }
    }

    /**
     * Deletes the children before the directory itself, since File.delete removes only empty
     * directories.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    private void setPlaceholderFlag(boolean visible) {
    }

    /**
     * Reopens the placement panel for a beacon chosen to be moved; the panel's Place button then
     * writes the map center into it.
     */
    private void showBeaconPanel() {
        if (pendingBeacon != null) {
            RelativeLayout panel = (RelativeLayout) findViewById(R.id.relativeLayoutBeacon);
            panel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the map directory if needed and rewrites the default map, render and draft files on
     * every start, since keepExisting is false.
     */
    private void copyDefaultAssets() {
        File from = new File(MAP_DIR);
        if ((!from.exists()) || (!from.isDirectory())) {
            from.mkdirs();
        }

        // copy default map files
        copyRawResource(R.raw.fet1f, MAP_FILE_PATH, false);
        copyRawResource(R.raw.render, RENDER_XML_PATH, false);
        copyRawResource(R.raw.map_draft, MAP_DIR + "/map_draft.xml", false);
        copyRawResource(R.raw.render_draft, MAP_DIR + "/render_draft.xml", false);
    }

    /**
     * Switches to Build mode (currentMode 0). Leaving Go mode also finishes its logging: the CSV
     * header is written, the data can be emailed, and the scan receiver is unregistered.
     */
    private void enterBuildMode() {

        findViewById(R.id.imageLockButton).setVisibility(View.GONE);
        // Puts the map view in mode 0. In Go mode the scan receiver sets center lock on the first
        // broadcast instead.
        mapView.setMode(0);
        setFloorSwitchVisible(false);
        setStartHereVisible(true);
        setPlaceholderFlag(false);
        mapView.setMarkerOverlayEnabled(true);
        mapView.setLocatorMarkerVisible(false);
        actionButton.setEnabled(true);
        // With isCalibrating set, the four refresh calls below draw the reference, locator, path
        // and beacon markers; each clears its overlay first and draws nothing while the flag is
        // false.
        isCalibrating = true;
        // Path points come from the robustness check; clearing them here removes its yellow stars.
        engineState.pathPoints.clear();

        refreshReferenceMarkers();
        refreshLocatorMarkers();
        refreshPathOverlay();
        refreshBeaconMarkers();

        // The trash can appears only while some fingerprint paths are selected.
        if (positionHistory.size() == 0) {
            findViewById(R.id.imageButtonTrashCan).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.imageButtonTrashCan).setVisibility(View.VISIBLE);
        }

        // currentMode is still 1 here only when leaving Go mode. The block must run before
        // currentMode is reset below.
        if (currentMode == 1) {
            // isMapLoaded is toggled by the save-CSV menu item. Each header line starts with three
            // commas so its text lands in the fourth CSV column, and the same lines without commas
            // form the email body.
            if (isMapLoaded) {
                String start = ",,," + "BuildNGO Recording Data" + "\r\n";
                String newline = "\r\n";
                String content2 = start;
                String content_email = "BuildNGO Recording Data" + newline;
                File file = new File(MAP_DIR + "/" + "loc.csv");

                // Insert Building Name
                start = ",,," + "Building:" + engineState.activeDataset.description + newline;
                content2 += start;
                content_email += ("Building:" + engineState.activeDataset.description + newline);

                // Insert Floor Name
                start = ",,," + "Floor:" + engineState.currentFloor.dirName + newline;
                content2 += start;
                content_email += ("Floor:" + engineState.currentFloor.dirName + newline);

                // Insert Date
                DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                String date = df.format(calendar.getTime())
                        .toString();
                start = ",,," + "Date:" + date + newline;
                content2 += start;
                content_email += ("Date:" + date + newline);

                // trackWriter writes loc.csv with this header; the points were collected in Go
                // mode through trackWriter.addPoint.
                trackWriter.writeTrack(file, content2);

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Locating Data File Generated by BuildNGO");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content_email);

                Uri uri = Uri.fromFile(file);

                ArrayList<Uri> uris = new ArrayList<Uri>();
                uris.add(Uri.fromFile(file));

                // The floor's JPG map is attached next to the CSV when engineState has one.
                if (engineState.jpgMapFile != null)
                {
                    uris.add(Uri.fromFile(engineState.jpgMapFile));
                }

                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM , uris );
                // Without an app for the send action, starting the chooser throws
                // ActivityNotFoundException, which is shown as a toast.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
            if (isLogging) {
                unregisterReceiver(scanReceiver);
                isLogging = false;
            }

            // The engine's sensing stops only on this Go-to-Build transition; Build-mode recording
            // starts engineState's sensors itself.
            positioningEngine.stopSensing();

        }

        // A running recording is stopped after the mode switch, so stopRecording sees mode 0 and
        // brings back the start-here panel.
        currentMode = 0;
        if (!constructToggle.isStopped) {
            constructToggle.stopRecording();
        }
        actionButton.setEnabled(true);
        // Clears the Go-mode selected point and the stars of saved measurements.
        selectedPointOverlay.getItems().clear();
        measurementOverlay.getItems().clear();
    }

    /**
     * Switches to Go mode (currentMode 1). The package is saved first, the ignored-AP filter is
     * rebuilt and Wi-Fi scanning starts.
     */
    private void enterGoMode() {
        if (isMapLoaded) {
            // Names the record CSV after the current time in yyyy-MM-dd HH-mm-ss form, inside a
            // record folder next to the floor's JPG map; a floor without a JPG gets no record
            // file.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            String date = df.format(calendar.getTime());

            if (engineState.currentFloor.jpgMapFile != null) {
                File record_dir = new File(engineState.currentFloor.jpgMapFile.getParentFile(), "/record/");
                record_dir.mkdir();
                recordCsvFile = new File(record_dir, date + ".csv");
            } else {
                recordCsvFile = null;
            }
        }

        findViewById(R.id.imageLockButton).setVisibility(View.VISIBLE);

        // Starts a fresh track and clears the circles drawn by the robustness and weak-zone menu
        // items.
        trackWriter.clear();
        robustnessOverlay.getItems().clear();
        weakZoneOverlay.getItems().clear();

        mapView.setLocatorMarkerVisible(true);
        setStartHereVisible(false);
        findViewById(R.id.imageButtonTrashCan).setVisibility(View.INVISIBLE);
        setPlaceholderFlag(true);
        if (wifiBleScanner != null) {
            stopBeaconScan();
        }
        isScanning = false;
        mapView.setMarkerOverlayEnabled(false);
        // The package is saved before the Wi-Fi check, so it is written even when that check sends
        // the user back to Build mode.
        saveBuildingState();
        if (LicenseChecker.getStatusCode(this) == 0) {
            actionButton.setEnabled(true);
        }
        // Without Wi-Fi, the navigation falls back to item 0 (Build) and returns before
        // currentMode becomes 1.
        if (!ensureWifiEnabled()) {
            getActionBar().setSelectedNavigationItem(0);
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        // isCalibrating stays true in Go mode only with the alternate scan enabled; the refresh
        // calls below then draw the path and beacon overlays, otherwise those stay empty.
        if (!BaseActivity.enableAlternateScan) {
            isCalibrating = false;
        }

        currentMode = 1;
        positioningEngine.startSensing();
        // positionHistory holds the paths selected in Build mode; clearing it drops their
        // highlight and the trash-can selection.
        positionHistory.clear();
        refreshPathOverlay();
        refreshBeaconMarkers();
        mapView.redraw();

        if (!constructToggle.isStopped) {
            constructToggle.stopRecording();
        }

        // Each ignored access point becomes a rule with its MAC and SSID, a null third argument
        // and type 1; a fresh filter means rules from a previous Go session do not pile up.
        apFilterMain = new WifiScanFilter();

        for (AccessPoint ap : engineState.ignoredAccessPoints) {
            apFilterMain.addRule(ap.mac, ap.ssid, null, 1);
        }

        // measurements is cleared on every entry to Go mode, so the saved measurement points
        // belong to one Go session.
        measurements.clear();
        // Registered last and paired with isLogging = true, so onPause and enterBuildMode know to
        // unregister it; the measurement file picker's return may have registered it already.
        if (!isLogging)
            registerReceiver(scanReceiver, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        isLogging = true;
    }

    /**
     * Dismisses whichever of the activity's dialogs exist; packagePickerDialog exists only after
     * showPackagePicker, so each one is null-checked.
     */
    private void dismissDialogs() {
        if (addMapDialog != null) {
            addMapDialog.dismiss();
        }

        if (addFloorDialog != null) {
            addFloorDialog.dismiss();
        }

        if (buildingNameDialog != null) {
            buildingNameDialog.dismiss();
        }

        if (overwriteDialog != null) {
            overwriteDialog.dismiss();
        }

        if (packagePickerDialog != null) {
            packagePickerDialog.dismiss();
        }

        if (setNorthDialog != null) {
            setNorthDialog.dismiss();
        }
    }

    /**
     * Loads the current map. A JPG is decoded with power-of-two subsampling into the image layer,
     * the floor map is loaded by folder name in both branches, and the draft map from raw
     * resources is used when neither a vector nor a JPG file is set. Decode failures show toasts
     * and leave the image layer with a null bitmap.
     */
    private void loadMapImage() {
        Bitmap bitmap = null;
        int scale = 1;
        if (engineState.jpgMapFile != null) {
            mapView.getMapViewPosition().setCenter(new GeoPoint(0, 0));
            mapView.imageLayer.clear();

            mapView.resetImageView();

            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first pass reads only the image size into outWidth and outHeight, without
                // allocating pixels.
                opts.inJustDecodeBounds = true;
                opts.inSampleSize = 1;
                BitmapFactory.decodeStream(new FileInputStream(engineState.jpgMapFile), null, opts);

                // halve the image until it fits the maximum size
                while ((opts.outWidth / scale / 2) >= sInstanceCount
                        && (opts.outHeight / scale / 2) >= sInstanceCount) {
                    // Example with sInstanceCount 500 from onCreate: a 3000×2000 image passes at
                    // scale 1 (1500, 1000) and scale 2 (750, 500) and stops at 4 (375, 250), so it
                    // decodes at 750×500. The loop ends once either half-size would drop below
                    // 500.
                    scale *= 2;
                }

                BitmapFactory.Options opts2 = new BitmapFactory.Options();
                opts2.inSampleSize = scale;
                try {
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(engineState.jpgMapFile), null,
                            opts2);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    // One retry with the same options follows an OutOfMemoryError; a second
                    // failure sets mapDecodeFailed.
                    try {
                        bitmap = BitmapFactory.decodeStream(
                                new FileInputStream(engineState.jpgMapFile), null, opts2);
                    } catch (OutOfMemoryError e2) {
                        e2.printStackTrace();
                        mapDecodeFailed = true;
                        showToast("out of memory!",
                                Toast.LENGTH_SHORT);
                    }
                }
            } catch (FileNotFoundException e) {
                showToast("JPG map file is not exist!",
                        Toast.LENGTH_SHORT);
                e.printStackTrace();
            }

            if (bitmap == null) {
                showToast(
                        "Fail to load JPG file (ex. out of memory)!",
                        Toast.LENGTH_SHORT);
            }
            // The floor map is loaded by folder name in both branches; only the bitmap layer
            // differs.
            mapView.loadFloorMap(engineState.currentFloor.dirName);
            mapView.imageLayer.setBitmap(bitmap);
        } else {
            mapView.loadFloorMap(engineState.currentFloor.dirName);
            mapView.imageLayer.clear();
        }

        if (engineState.vectorMapFile == null && engineState.jpgMapFile == null) {
            mapView.loadRawMap(R.raw.map_draft, R.raw.render_draft);
        }
    }

    /**
     * Adds the pending floor to the dataset and selects its spinner entry, whose listener then
     * shows that floor. The add-map dialog is closed here, so a pending floor add needs no other
     * dismiss.
     */
    private void saveFloorAndRefresh() {
        int index = engineState.activeDataset.addFloor(floorNumber, floorDirName,
                floorSubName);

        addMapDialog.dismiss();

        engineState.resetToDefault();
        floorSpinnerAdapter.notifyDataSetChanged();
        floorSpinner.setSelection(index);
        refreshPathOverlay();
        refreshBeaconMarkers();
        mapView.imageLayer.clear();
    }

    /**
     * Spinner position 0 is the "+Floor" entry, so floor index i sits at position i + 1. A
     * mismatch switches the spinner, with autoFloorSwitch set first. Center lock and heading
     * follow are then added to the map mode, keeping its other bits. Nothing happens without a
     * detected floor.
     */
    private void lockMapToLocation() {
        // show correct floor's map
        if (engineState.getDetectedFloor() != null && engineState.getDetectedFloor().found) {
            if (engineState.getDetectedFloor().floorIndex + 1 != floorSpinner
                    .getSelectedItemPosition()) {
                autoFloorSwitch = true;
                floorSpinner.setSelection(engineState.getDetectedFloor().floorIndex + 1);
            }

            mapView.setMode((mapView.getMode() | SailsMapView.modeCenterLock | SailsMapView.modeFollowHeading));
        }
    }

    /**
     * Stores the map's rotation, whole zoom level and center into the current floor, then writes
     * that floor's files, the building index files and the beacon list into currentPackageDir. A
     * failure is printed and the remaining writes are skipped. Nothing happens while the dataset
     * has no floors.
     */
    private void saveBuildingState() {
        if (!engineState.activeDataset.floors.isEmpty()) {
            engineState.currentFloor.mapRotation = mapView.getRotationAngle();
            engineState.currentFloor.mapLevel = (int) mapView.getMapViewPosition()
                    .getZoomLevel();
            engineState.currentFloor.mapCenterLon = mapView.getMapViewPosition()
                    .getCenter().longitude;
            engineState.currentFloor.mapCenterLat = mapView.getMapViewPosition()
                    .getCenter().latitude;

            try {
                saveMapFiles(currentPackageDir);
                writeIndexFiles(currentPackageDir);
                saveBeaconList(currentPackageDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the open package, if any, then starts an empty dataset named after packageDir, writes
     * its index and beacon files and rebinds the floor spinner to the new label list.
     * currentPackageDir and the engine's data folder switch to packageDir only when every step
     * succeeded; on failure no package stays open.
     */
    private void createNewPackage() {
        boolean ok = false;
        String message = "";

        try {
            if (currentPackageDir != null) {
                saveMapFiles(currentPackageDir);
                writeIndexFiles(currentPackageDir);
                saveBeaconList(currentPackageDir);
            }

            engineState.currentFloor = null;
            engineState.activeDataset = null;
            engineState.activeDataset = new Navigator("0", packageDir.getName());
            writeIndexFiles(packageDir);
            saveBeaconList(packageDir);
            floorSpinnerAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item,
                    engineState.activeDataset.floorLabels);
            floorSpinnerAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            floorSpinner.setAdapter(floorSpinnerAdapter);
            floorSpinnerAdapter.notifyDataSetChanged();
            // isActive marks a fresh package still waiting for its first floor; the add-floor
            // cancel handler reopens the dialog while it is set.
            isFirstLaunch = false;
            isActive = true;
            ok = true;
            message = "New building package files success!";
        } catch (Exception e) {
            e.printStackTrace();

            message = "New building package files failed...";
        }

        if (ok) {
            currentPackageDir = packageDir;
            engineState.setDataDir(currentPackageDir);
        } else {
            currentPackageDir = null;
        }

        showToast(message, Toast.LENGTH_LONG);
    }

    /**
     * Loads packageDir. Unless the current floor's dirName is "initial", the open floor is saved
     * and the dataset replaced; then the building index and beacon list are read, and the spinner
     * is rebound and set to position 1, the first real floor. A missing folder finishes the
     * activity; any exception deletes the package folder and restarts setup with its name
     * prefilled.
     */
    private void loadExistingPackage() {
        packageLoading = true;
        try {
            if (!packageDir.isDirectory()) {
                showToast("Please press 'START' to new a building project!", Toast.LENGTH_LONG);
                packageLoading = false;
                dismissDialogs();
                finish();
            } else {
                if (!engineState.currentFloor.dirName.equals("initial")) {
                    saveMapFiles(currentPackageDir);
                    engineState.activeDataset = new Navigator("0", "Initialize");
                }

                engineState.activeDataset.debugMode = false;
                engineState.loadBuildingIndex(packageDir);
                engineState.loadBeaconList(packageDir);
                isFirstLaunch = false;
                isActive = true;
                engineState.activeDataset.currentFloor = engineState.activeDataset.floors
                        .get(0);
                engineState.resetToDefault();
                floorSpinnerAdapter = new ArrayAdapter<String>(
                        this,
                        android.R.layout.simple_spinner_item,
                        engineState.activeDataset.floorLabels);
                floorSpinnerAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                floorSpinner.setAdapter(floorSpinnerAdapter);
                floorSpinnerAdapter.notifyDataSetChanged();
                // Selecting position 1 lets the floor spinner listener load the first floor's map
                // and fingerprints.
                floorSpinner.setSelection(1);
            }
        } catch (Exception e) {
            packageLoading = false;
            showToast("Data is broken or empty, please rebuild.", Toast.LENGTH_LONG);
            deleteRecursive(packageDir);
            buildingNameEdit.setText(packageDir.getName());
            buildingNameBuilder.setView(buildingNameEdit);
            startPackageSetup();
            e.printStackTrace();
            return;
        }

        // packageLoading is still true here only if the missing-folder branch did not run.
        if (packageLoading) {
            currentPackageDir = packageDir;
            showToast("Load building package files success!", Toast.LENGTH_LONG);
            engineState.setDataDir(currentPackageDir);
        } else {
            currentPackageDir = null;
        }
    }

    /**
     * Starts a new package. When not activated, a fixed folder under mapFile is created directly,
     * or the overwrite warning is shown if it already exists. When activated, the building-name
     * dialog asks for a folder name under buildingRootDir.
     */
    private void startPackageSetup() {
        if (LicenseChecker.getStatusCode(this) != 0) {
            packageDir = new File(mapFile, "SAILS");

            if (!packageDir.isDirectory()) {
                packageDir.mkdirs();
                createNewPackage();
            } else {
                overwriteDialog.show();
            }
        } else {
            if (!buildingRootDir.isDirectory()) {
                buildingRootDir.mkdirs();
            }
            buildingNameDialog.show();
        }
    }

    /**
     * Decodes a raw image resource at full size; refreshPathOverlay calls it once per fingerprint
     * node.
     */
    public Bitmap decodeRawBitmap(Context context, int resourceID) {
        InputStream inputStream = context.getResources().openRawResource(
                resourceID);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null,
                sampleOptions(1));
        return bitmap;
    }

    //  set sampleSize=2 --> width 1/2 and height 1/2, set sampleSize=4 --> width
    // 1/4 and height 1/4
    public BitmapFactory.Options sampleOptions(int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return options;
    }

    /**
     * Maps a content Uri from the gallery picker to a file path through the DATA column of the
     * first row.
     */
    public String getPathFromUri(Uri uri) {
        String projection[] = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null,
                null);
        int columnIdx = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(columnIdx);
    }

    /**
     * Finds the fingerprint nearest the touch within 20 dp, comparing squared pixel distances. In
     * Build mode its path is toggled in positionHistory for the trash can; in Go mode the
     * selected-point marker moves onto it. A tap farther than the threshold from every fingerprint
     * does nothing.
     */
    @Override
    public void onMapTap(int xTouch, int yTouch) {
        // 20 dp in pixels, rounded: at density 2.0 this is 40 px, so a fingerprint counts only if
        // its squared distance is under 1600.
        final int distanceThreshold = (int) (getResources().getDisplayMetrics().density * 20 + 0.5f);

        int currentDistanceThreshold = Integer.MAX_VALUE;
        List<Fingerprint> selectedGroup = null;
        Fingerprint matchedPoint = null;

        if (engineState.currentFloor.fingerprints != null) {
            for (List<Fingerprint> group : engineState.currentFloor.fingerprints) {
                for (final Fingerprint point : group) {
                    Point pixels = new Point();
                    mapView.getProjection().toPixels(
                            new GeoPoint(point.y, point.x), pixels);

                    int d = (pixels.x - xTouch) * (pixels.x - xTouch) + (pixels.y - yTouch)
                            * (pixels.y - yTouch);

                    // A strictly smaller distance wins, so of two fingerprints at the same
                    // distance the first one found is kept.
                    if (d < distanceThreshold * distanceThreshold && currentDistanceThreshold > d) {
                        currentDistanceThreshold = d;
                        selectedGroup = group;
                        matchedPoint = point;
                    }
                }
            }

            if (selectedGroup != null) {
                if (currentMode == 0) {
                    if (positionHistory.contains(selectedGroup)) {
                        positionHistory.remove(selectedGroup);
                    } else {
                        positionHistory.add(selectedGroup);
                    }

                    if (positionHistory.size() == 0) {
                        findViewById(R.id.imageButtonTrashCan).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.imageButtonTrashCan).setVisibility(View.VISIBLE);
                    }

                    // One toast is reused, so quick taps update its count instead of stacking
                    // messages.
                    if (infoToast == null) {
                        infoToast = Toast.makeText(
                                MainActivity.this,
                                Integer.toString(positionHistory.size())
                                        + getString(R.string.object_selected), Toast.LENGTH_SHORT);
                    } else {
                        infoToast.setText(Integer.toString(positionHistory.size())
                                + getString(R.string.object_selected));
                    }

                    infoToast.show();
                } else if (currentMode == 1) {
                    selectedPointMarker.setGeoPoint(new GeoPoint(matchedPoint.y,
                            matchedPoint.x));
                    // The marker is added once and afterwards only moved.
                    if (!selectedPointOverlay.getItems().contains(selectedPointMarker))
                        selectedPointOverlay.getItems().add(selectedPointMarker);
                }

                refreshPathOverlay();
                mapView.redraw();
            }
        }
    }

    /**
     * Shows the floor banner for fl with a fresh animation: type 0 shows only the floor number, 1
     * only the category name and 2 both, and an empty category hides the name. The building name
     * is shown only when activated. A repeated call for the floor already shown does nothing.
     */
    public void updateFloorLabels(FloorMap fl, int type) {
        if (displayedFloor != fl) {
            displayedFloor = fl;
            TextView textViewBuildingName = (TextView) findViewById(R.id.textViewBuildingName);

            if (LicenseChecker.getStatusCode(this) == 0) {
                String name = engineState.activeDataset.description;
                textViewBuildingName.setText(name);
                textViewBuildingName.setVisibility(View.VISIBLE);
            } else {
                textViewBuildingName.setVisibility(View.GONE);
            }

            TextView textViewFloorNumber = (TextView) findViewById(R.id.textViewFloorNum);
            TextView textViewFloorName = (TextView) findViewById(R.id.textViewFloorName);
            LinearLayout layoutFloor = (LinearLayout) findViewById(R.id.LinearLayoutFloorNotify);
            Animation anim = AnimationUtils.loadAnimation(this,
                    R.anim.floorshow);
            anim.reset();
            layoutFloor.clearAnimation();
            layoutFloor.setAnimation(anim);
            String floorNumber = Navigator.floorName(fl.index);
            String floorName = fl.category;

            if (type == 0) {
                textViewFloorNumber.setText(floorNumber);
                textViewFloorNumber.setVisibility(View.VISIBLE);
                textViewFloorName.setVisibility(View.GONE);
            } else if (type == 1) {
                textViewFloorName.setText(floorName);

                if (floorName.length() != 0) {
                    textViewFloorName.setVisibility(View.VISIBLE);
                } else {
                    textViewFloorName.setVisibility(View.GONE);
                }

                textViewFloorNumber.setVisibility(View.GONE);
            } else if (type == 2) {
                textViewFloorName.setText(floorName);

                if (floorName.length() != 0) {
                    textViewFloorName.setVisibility(View.VISIBLE);
                } else {
                    textViewFloorName.setVisibility(View.GONE);
                }

                textViewFloorNumber.setText(floorNumber);
                textViewFloorNumber.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Merges every floor's access points into the dataset's sorted landmarks list, keeping for
     * each access point the entry with the highest maxLevel, then rewrites index.xml,
     * buildingaplist.xml and floorlist.xml in fp. For example, an access point with maxLevel -60
     * on one floor and -50 on another ends up as the -50 entry.
     */
    public void writeIndexFiles(File fp) throws IOException {
        String type = "";
        String result = "";
        String buildingName = fp.getName();
        engineState.activeDataset.landmarks.clear();
        for (FloorMap floor : engineState.activeDataset.floors) {
            for (AccessPoint ap : floor.wifiAps) {
                // Binary search relies on landmarks staying sorted; inserting at -index - 1 keeps
                // that order.
                int index = Collections.binarySearch(engineState.activeDataset.landmarks, ap);

                if (index < 0) {
                    engineState.activeDataset.landmarks.add(-index - 1, ap);
                }

                // keep the strongest level seen for each access point
                if (index >= 0
                        && engineState.activeDataset.landmarks.get(index).maxLevel < ap.maxLevel) {
                    engineState.activeDataset.landmarks.remove(index);
                    engineState.activeDataset.landmarks.add(index, ap);
                }
            }
        }
        if (!fp.isDirectory()) {
            fp.mkdir();
        }
        type = engineState.activeDataset.getName();
        result = beaconFileWriter.buildBuildingXml(type, engineState.activeDataset.description,
                "floorlist.xml", "buildingaplist.xml");
        File index = new File(fp, "index.xml");
        // Each file is deleted before it is opened for appending, so the append flag writes into
        // an empty file.
        index.delete();
        FileOutputStream write = new FileOutputStream(index, true);
        write.write(result.getBytes());
        write.close();

        type = beaconFileWriter.buildWifiApListXml(buildingName);
        index = new File(fp, "buildingaplist.xml");
        index.delete();
        write = new FileOutputStream(index, true);
        write.write(type.getBytes());
        write.close();

        type = beaconFileWriter.buildFloorListXml(buildingName);
        index = new File(fp, "floorlist.xml");
        index.delete();
        write = new FileOutputStream(index, true);
        write.write(type.getBytes());
        write.close();
    }

    /**
     * Copies srFile to dtFile in 1 KB chunks, replacing the destination's contents.
     */
    public void copyFile(File srFile, File dtFile) throws IOException {
        InputStream in = new FileInputStream(srFile);
        OutputStream out = new FileOutputStream(dtFile);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Shows message in a single reused toast, so a new message replaces the current one rather
     * than queueing after it. Calls from other threads are posted to the UI thread.
     */
    public void showToast(final String message, final int duration) {
        if (EnvironmentUtil.isMainThread()) {
            if (statusToast == null) {
                statusToast = Toast.makeText(MainActivity.this, message, duration);
            } else {
                statusToast.setText(message);
                statusToast.setDuration(duration);
            }

            statusToast.show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (statusToast == null) {
                        statusToast = Toast.makeText(MainActivity.this, message, duration);
                    } else {
                        statusToast.setText(message);
                        statusToast.setDuration(duration);
                    }

                    statusToast.show();
                }
            });
        }
    }

    /**
     * Opens the beacon view dialog for the beacon nearest the long press, within 50 px and on the
     * current floor. Wi-Fi beacons are merged into a copy of the BLE list, skipping those already
     * in it, because a combined beacon (type 3) sits in both lists.
     */
    @Override
    public void onMapLongPress(final int xTouch, final int yTouch) {
        int currentDistanceThreshold = Integer.MAX_VALUE;
        List<Beacon> list = new ArrayList<>(engineState.activeDataset.btleBeacons);
        Beacon selectedBeacon = null;

        for (Beacon bleap : engineState.activeDataset.wifiBeacons) {
            if (!list.contains(bleap)) {
                list.add(bleap);
            }
        }

        for (final Beacon beacon : list) {
            if (beacon.floor == engineState.currentFloor) {
                final int distanceThreshold = 50;
                GeoPoint beaconLocation = new GeoPoint(
                        beacon.latitude, beacon.longitude);

                Point point = new Point();

                mapView.getProjection().toPixels(beaconLocation, point);
                int d = (point.x - xTouch) * (point.x - xTouch) + (point.y - yTouch)
                        * (point.y - yTouch);

                if (d < distanceThreshold * distanceThreshold && currentDistanceThreshold > d) {
                    currentDistanceThreshold = d;
                    selectedBeacon = beacon;
                }
            }
        }

        if (selectedBeacon != null) {
            BeaconViewDialog dlg = new BeaconViewDialog(this);
            dlg.beacon = selectedBeacon;
            dlg.show();
            final Beacon target = selectedBeacon;
            dlg.setListener(new BeaconViewDialog.OnBeaconActionListener() {
                @Override
                public void onMove() {
                    // Moving reuses the existing beacon object as pendingBeacon; the Place button
                    // then writes the map center into it.
                    pendingBeacon = target;
                    showBeaconPanel();
                }

                @Override
                public void onDelete() {
                    // Deleting removes the beacon from both lists, which covers combined beacons.
                    engineState.activeDataset.btleBeacons.remove(target);
                    engineState.activeDataset.wifiBeacons.remove(target);
                    refreshBeaconMarkers();
                }
            });
            beaconPlaceField = dlg.qrCodeText;
            // Tapping the QR field starts an external QR scanner; its result comes back under
            // request code 4.
            beaconPlaceField.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(
                            "com.google.zxing.client.android.SCAN");
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    startActivityForResult(intent, 4);
                }
            });
        }
    }

    /**
     * Writes one floor folder (index.xml, map files, image, AP list and RSS) under the package
     * directory fp. Mutates engineState.floor, including mapFile, imageFile, accessPoints and
     * wifiIndex.
     */
    public void saveMapFiles(File fp) throws IOException {
        String floorName = engineState.currentFloor.dirName;
        String result = "";

        File floorDir = new File(fp, floorName);
        if (!floorDir.isDirectory()) {
            floorDir.mkdir();
        }

        String fileName = floorName + ".xml";
        String imageName = floorName + ".jpg";
        if (engineState.vectorMapFile != null) {
            File desFile = engineState.vectorMapFile;
            File copiedF = new File(floorDir, fileName);
            // File.compareTo compares pathnames, so the copy is skipped when the map already lives
            // in the floor folder; otherwise the old copy is deleted first.
            if (desFile.compareTo(copiedF) != 0) {
                copiedF.delete();
                copyFile(desFile, copiedF);
            }

            // render.xml, region.xml and path.xml next to the source map are copied along when
            // they exist.
            File renderSrc = new File(engineState.vectorMapFile.getParentFile(),
                    "render.xml");
            File renderDest = new File(floorDir, "render.xml");
            if (renderSrc.exists() && 0 != renderSrc.compareTo(renderDest)) {
                renderDest.delete();
                copyFile(renderSrc, renderDest);
            }

            File regionSrc = new File(engineState.vectorMapFile.getParentFile(),
                    "region.xml");
            File regionDest = new File(floorDir, "region.xml");
            if (regionSrc.exists() && 0 != regionSrc.compareTo(regionDest)) {
                regionDest.delete();
                copyFile(regionSrc, regionDest);
            }

            File pathSrc = new File(engineState.vectorMapFile.getParentFile(),
                    "path.xml");
            File pathDest = new File(floorDir, "path.xml");
            if (pathSrc.exists() && 0 != pathSrc.compareTo(pathDest)) {
                pathDest.delete();
                copyFile(pathSrc, pathDest);
            }

            engineState.currentFloor.vectorMapFile = copiedF;
        } else {
            // A null name means the floor index lists no vector map.
            fileName = null;
        }

        // The image is written only after a new map was chosen. When decoding failed, imageName is
        // kept, so the index still names the image file on disk.
        if (mapView.imageLayer.hasBitmap()) {
            if (isMapChanged) {
                File copiedF = new File(floorDir, imageName);
                mapView.imageLayer.save(copiedF);
                engineState.currentFloor.jpgMapFile = copiedF;
            }
        } else if (!mapDecodeFailed) {
            imageName = null;
        }
        // Both flags are cleared after every save, so the next save writes the image again only
        // after another change.
        isMapChanged = false;
        mapDecodeFailed = false;

        // The floor's index.xml names the map, the image, the AP and BT AP lists and the two RSS
        // files.
        result = buildingFileWriter.toFloorXml(fileName, imageName, "aplist.xml",
                "btaplist.xml", "rss.xml", "btrss.xml");
        File index = new File(floorDir, "index.xml");
        index.delete();
        FileOutputStream write = new FileOutputStream(index, true);
        write.write(result.getBytes());
        write.close();

        if (fingerprintsDirty) {
            // Rebuilds wifiAps as the sorted union of the access points of all fingerprints;
            // entries that binary search already finds are skipped.
            engineState.currentFloor.wifiAps.clear();
            for (List<Fingerprint> group : engineState.currentFloor.fingerprints) {
                for (Fingerprint fingerprint : group) {
                    for (AccessPoint ap : fingerprint.accessPoints) {
                        int aphsIndex = Collections.binarySearch(
                                engineState.currentFloor.wifiAps, ap);

                        if (aphsIndex < 0) {
                            aphsIndex = -aphsIndex - 1;
                            engineState.currentFloor.wifiAps.add(aphsIndex, ap);
                        }
                    }
                }
            }
            // Each access point's maxLevel becomes its strongest reading across all fingerprints,
            // found by matching SSID and MAC and reading apStrengths at the same position as in
            // accessPoints. Readings of -70 and -55 give -55; the double is truncated to int.
            for (AccessPoint ap : engineState.currentFloor.wifiAps) {
                double max = -Double.MAX_VALUE;
                for (List<Fingerprint> group : engineState.currentFloor.fingerprints) {
                    for (Fingerprint fingerprint : group) {
                        int levelIndex = 0;
                        for (AccessPoint apLevel : fingerprint.accessPoints) {
                            if (ap.ssid.equals(apLevel.ssid)
                                    && ap.mac == apLevel.mac) {
                                if (fingerprint.apStrengths.get(levelIndex) > max) {
                                    max = fingerprint.apStrengths.get(levelIndex);
                                }

                                break;
                            }

                            levelIndex++;
                        }
                    }
                }

                ap.maxLevel = (int) max;
            }

            result = buildingFileWriter.toApListXml();
            index = new File(floorDir, "aplist.xml");
            index.delete();
            write = new FileOutputStream(index, true);
            write.write(result.getBytes());
            write.close();
            // The floor's Wi-Fi index is rebuilt from the new list, using the same rule shape as
            // the Go-mode filter.
            engineState.currentFloor.wifiIndex = new WifiIndex();

            for (AccessPoint ap : engineState.currentFloor.wifiAps) {
                engineState.currentFloor.wifiIndex.add(ap.mac, ap.ssid, null, 1);
            }

            // Writes the RSS files into the floor folder under the rss prefix.
            buildingFileWriter.exportWifiFingerprints(floorDir, "rss");
        }

        fingerprintsDirty = false;
    }

    /**
     * Writes beaconlist.xml in fp from the union of the BLE and Wi-Fi beacon lists. The HashSet
     * holds a combined beacon once, and its iteration order decides the list order.
     */
    public void saveBeaconList(File fp) throws IOException {
        String type = "";
        String buildingName = fp.getName();

        Set<Beacon> beaconSet = new HashSet<>();
        beaconSet.addAll(engineState.activeDataset.btleBeacons);
        beaconSet.addAll(engineState.activeDataset.wifiBeacons);

        ArrayList<Beacon> beaconList = new ArrayList<>(beaconSet);

        if (!fp.isDirectory()) {
            fp.mkdir();
        }

        type = beaconFileWriter.buildOsmXml(buildingName, beaconList);

        File index = new File(fp, "beaconlist.xml");
        index.delete();
        FileOutputStream write = new FileOutputStream(index, true);
        write.write(type.getBytes());
        write.close();
    }

    /**
     * Reports true while a recording is in progress.
     */
    @Override
    public boolean isAvailable() {
        return !constructToggle.isStopped;
    }

    @Override
    public int getDefaultMode() {
        return currentMode;
    }


    /**
     * Redraws the beacon stars for the current floor, but only while isCalibrating is set. Without
     * a beacon scan, the icon shows the beacon's type: 1 Wi-Fi, 2 BLE, any other type the combined
     * icon. During a scan it shows what the scanner has found: both, Wi-Fi only, BLE only, or the
     * empty star.
     */
    public void refreshBeaconMarkers() {
        List<Layer> beaconOverlays = beaconOverlay.getItems();
        beaconOverlays.clear();
        if (isCalibrating) {
            List<Beacon> list = new ArrayList<>(engineState.activeDataset.btleBeacons);

            for (Beacon bleap : engineState.activeDataset.wifiBeacons) {
                if (!list.contains(bleap)) {
                    list.add(bleap);
                }
            }

            if (wifiBleScanner == null) {
                for (final Beacon beacon : list) {
                    if (beacon.floor == engineState.currentFloor) {
                        GeoPoint beaconLocation = new GeoPoint(beacon.latitude, beacon.longitude);
                        Drawable beaconImage = getResources().getDrawable(R.drawable.starall);

                        if (beacon.type == 1) {
                            beaconImage = getResources().getDrawable(R.drawable.starwifi);
                        } else if (beacon.type == 2) {
                            beaconImage = getResources().getDrawable(R.drawable.starbtle);
                        }

                        beaconOverlays.add(new DrawableUtils(beaconLocation,
                                DrawableUtils.toBitmap(beaconImage)));
                    }
                }
            } else {
                for (final Beacon beacon : list) {
                    if (beacon.floor == engineState.currentFloor) {
                        GeoPoint beaconLocation = new GeoPoint(beacon.latitude, beacon.longitude);
                        Drawable beaconImage = getResources().getDrawable(R.drawable.starnone);

                        if (wifiBleScanner.wifiFound.contains(beacon) && wifiBleScanner.bleFound.contains(beacon)) {
                            beaconImage = getResources().getDrawable(R.drawable.starall);
                        } else if (wifiBleScanner.wifiFound.contains(beacon)) {
                            beaconImage = getResources().getDrawable(R.drawable.starwifi);
                        } else if (wifiBleScanner.bleFound.contains(beacon)) {
                            beaconImage = getResources().getDrawable(R.drawable.starbtle);
                        }

                        beaconOverlays.add(new DrawableUtils(beaconLocation,
                                DrawableUtils.toBitmap(beaconImage)));
                    }
                }
            }

            mapView.redraw();
        }
    }

    /**
     * Draws a red star at the engine's reference point and a yellow star for each path point, but
     * only with isCalibrating set and at least one path point.
     */
    void refreshReferenceMarkers() {
        List<Layer> refMarkers = referenceOverlay.getItems();
        refMarkers.clear();

        if (isCalibrating) {
            if (engineState.pathPoints.size() != 0) {
                refMarkers.add(new DrawableUtils(new GeoPoint(engineState.referenceLatitude,
                    engineState.referenceLongitude), DrawableUtils.toBitmap(getResources().getDrawable(R.drawable.redstar))));
            }
            for (MapEngine.RoutePoint routePoint : engineState.pathPoints) {
                refMarkers.add(new DrawableUtils(new GeoPoint(
                        routePoint.lat, routePoint.lon), DrawableUtils.toBitmap(getResources()
                        .getDrawable(R.drawable.yellowstar))));

            }
        }
    }

    /**
     * Draws the closest candidate's neighbours as circles and the candidate itself as a star, but
     * only with isCalibrating set and a candidate present.
     */
    void refreshLocatorMarkers() {
        List<Layer> locMarkers = locatorOverlay.getItems();
        locMarkers.clear();

        if (isCalibrating && engineState.closestCandidate != null) {
            for (Fingerprint.Candidate cd : engineState.closestCandidate.neighbors) {
                locMarkers.add(new DrawableUtils(new GeoPoint(cd.lat, cd.lon), DrawableUtils.toBitmap(getResources()
                        .getDrawable(R.drawable.circle2))));
            }

            Fingerprint.Candidate closest = engineState.closestCandidate;
            locMarkers.add(new DrawableUtils(
                    new GeoPoint(closest.lat, closest.lon),
                    DrawableUtils.toBitmap(getResources().getDrawable(R.drawable.starwifi))
            ));
        }
    }

    /**
     * Rebuilds one polyline and one node marker per fingerprint for every fingerprint path on the
     * current floor. Paths selected in positionHistory use a red 10 px stroke, the others a gray 5
     * px one. All nodes of a path take the bearing from its first point to its second, and the
     * last node uses a different icon.
     */
    void refreshPathOverlay() {
        List<Layer> paths = routeOverlays.getItems();
        paths.clear();

        if (isCalibrating && engineState.isReady() && engineState.currentFloor != null && engineState.currentFloor.fingerprints != null) {
            Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            normalPaint.setStyle(Paint.Style.STROKE);
            normalPaint.setColor(Color.GRAY);
            normalPaint.setAlpha(100);
            normalPaint.setStrokeWidth(5);
            normalPaint.setStrokeJoin(Paint.Join.ROUND);

            Paint hightlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            hightlightPaint.setStyle(Paint.Style.STROKE);
            hightlightPaint.setColor(Color.RED);
            hightlightPaint.setAlpha(100);
            hightlightPaint.setStrokeWidth(10);
            hightlightPaint.setStrokeJoin(Paint.Join.ROUND);

            for (List<Fingerprint> group : engineState.currentFloor.fingerprints) {
                List<GeoPoint> waypoints = new ArrayList<GeoPoint>();
                int index = 0;
                double orientation = 0;

                // A single-point path has no bearing and keeps orientation 0.
                if (group.size() > 1) {
                    orientation = IndoorLocator.bearing(group.get(0).x, group.get(0).y,
                            group.get(1).x, group.get(1).y);
                }

                for (final Fingerprint point : group) {
                    int nodeKind = R.drawable.node2;

                    if (index == group.size() - 1) {
                        nodeKind = R.drawable.node1;
                    }

                    Marker dataItem = new Marker(
                            new GeoPoint(point.y, point.x),
                            decodeRawBitmap(this,
                                    nodeKind));

                    dataItem.setRotation((float) orientation);

                    paths.add(dataItem);
                    waypoints.add(new GeoPoint(point.y, point.x));

                    index++;
                }

                GeoPath path = new GeoPath(waypoints);
                PolylineLayer pathOverlay;

                if (positionHistory.contains(group)) {
                    pathOverlay = new PolylineLayer(path, hightlightPaint);
                } else {
                    pathOverlay = new PolylineLayer(path, normalPaint);
                }

                pathOverlay.setPolyline(path);
                paths.add(pathOverlay);
            }

            mapView.redraw();
        }
    }

    /**
     * Turns the finished recording into one fingerprint path. The walk from originPoint to
     * scalePoint is cut into 2000 ms steps; each step gets a point at the matching fraction of the
     * straight line, filled from the completed scan whose timestamp is nearest. The caller runs
     * this only when at least one scan completed, so pendingTimestamps is not empty.
     */
    void finishScanPath() {
        fingerprintsDirty = true;

        if (scanReceiver.getScanCount() - 1 == 0) {
        }
        double originLon = originPoint.longitude;
        double originLat = originPoint.latitude;
        double scaleLon = scalePoint.longitude;
        double scaleLat = scalePoint.latitude;
        // The bearing of the whole segment is passed to each merged fingerprint; Fingerprint takes
        // longitude as x and latitude as y.
        double pathBearing = (float) IndoorLocator
                .bearing(originLon, originLat, scaleLon,
                        scaleLat);
        List<Fingerprint> nextFps = new ArrayList<Fingerprint>();
        long pathDuration = pendingTimestamps.get(0);
        if (pendingTimestamps.get(pendingTimestamps.size() - 1) - pathDuration == 0) {
        }
        long scanTimeStart = pendingTimestamps.get(0);
        long scanTimeEnd = pendingTimestamps.get(pendingTimestamps
                .size() - 1);
        // one interpolated point every 2 seconds of walking
        int numOfSubPath = (int) (scanTimeEnd - scanTimeStart) / 2000;
        // Example: completed scans at 0, 1500, 3100 and 4700 ms give numOfSubPath 2. Steps at 0,
        // 2000 and 4000 ms use scans 0, 1 and 3 (nearest times 0, 1500 and 4700) at fractions 0,
        // 0.5 and 1.0, and 6000 is past the end. A recording under 2000 ms adds nothing, and the
        // fraction never exceeds 1.
        if (numOfSubPath != 0) {
            int numOfPT = 0;
            while (scanTimeStart < scanTimeEnd) {
                int closest = Integer.MAX_VALUE;
                long closestGap = Long.MAX_VALUE;
                // A strict comparison keeps the earlier scan when two are equally near.
                for (int a = 0; a < pendingTimestamps.size(); a++) {
                    if (Math.abs(pendingTimestamps.get(a)
                            - scanTimeStart) < closestGap) {
                        closestGap = Math.abs(pendingTimestamps
                                .get(a) - scanTimeStart);
                        closest = a;
                    }
                }
                // interpolation
                Fingerprint mPoints = new Fingerprint(originLon
                        + ((double) numOfPT / numOfSubPath)
                        * (scaleLon - originLon), originLat
                        + ((double) numOfPT / numOfSubPath)
                        * (scaleLat - originLat));
                // ScanReceiver appends to scanLists and pendingTimestamps together, so the same
                // index pairs a scan point with its time; each inner list is one sample of that
                // point.
                List<List<ScanResult>> currentPathScans = scanReceiver.scanLists.get(closest);
                List<Fingerprint> fingerprints = new ArrayList<Fingerprint>();
                for (List<ScanResult> scans : currentPathScans) {
                    final Fingerprint fp = new Fingerprint(originLon
                            + ((double) numOfPT / numOfSubPath)
                            * (scaleLon - originLon), originLat
                            + ((double) numOfPT / numOfSubPath)
                            * (scaleLat - originLat));
                    fingerprints.add(fp);
                    for (ScanResult scanResult : scans) {
                        // The fingerprint stores the AccessPoint returned by
                        // engineState.addAccessPoint and, at the same position in apStrengths, the
                        // sample's level.
                        AccessPoint currentAP = engineState.addAccessPoint(new AccessPoint(
                                ApRecorder.macToLong(scanResult.BSSID), scanResult.SSID));
                        fp.accessPoints.add(currentAP);
                        fp.apStrengths.add((double) scanResult.level);
                    }
                }
                // Merges the per-sample fingerprints into one point, using the mean heading and
                // the moving flag that ScanReceiver stored for that scan.
                nextFps.add(mPoints.merge(mPoints, fingerprints, pathBearing,
                        scanReceiver.averageLevels.get(closest),
                        scanReceiver.anyStrongFlags.get(closest)));
                scanTimeStart += 2000L;
                numOfPT++;
            }
            // The new path is added to the current floor; fingerprintsDirty was set at the top, so
            // the next save rebuilds the AP list.
            engineState.currentFloor.fingerprints.add(nextFps);
            nextFps = new ArrayList<Fingerprint>();
            refreshPathOverlay();
        }

    }

    /**
     * Shows the activation status and returns false unless LicenseChecker reports status 0.
     */
    public boolean checkActivation() {
        if (LicenseChecker.getStatusCode(this) != 0) {
            showToast("This function needs activation key, your activation status is: "
                            + LicenseChecker.getStatusMessage(this),
                    Toast.LENGTH_LONG);
            return false;
        }

        return true;
    }

    /**
     * Reads the sound, volume, scan wait, samples, test count and measurement point settings,
     * parsing the string preferences as integers; resetPreferences runs first when not activated.
     * The tutorial flag comes from the activity's private preferences.
     */
    protected void loadPreferences() {
        if (LicenseChecker.getStatusCode(this) != 0) {
            resetPreferences();
        }

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        soundEnabled = sharedPreferences.getBoolean("sound_checkbox_preference",
                false);
        // Defaults when a key is absent: volume 10, wait 100 ms, 2 samples, 2 tests and 5
        // measurement points.
        String volume = sharedPreferences.getString("volume_preference", "10");
        soundPlayer.setVolume(Integer.parseInt(volume));
        scanWaitMillis = Integer
                .parseInt(sharedPreferences.getString(
                        "waiting_edittext_preference", "100"));
        scanSamples = Integer
                .parseInt(sharedPreferences.getString(
                        "samples_edittext_preference", "2"));
        scanCount = Integer
                .parseInt(sharedPreferences.getString(
                        "testcount_edittext_preference", "2"));
        measurementPoints = Integer
                .parseInt(sharedPreferences.getString(
                        "measurementpoints_edittext_preference", "5"));
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        tutorialShown = p.getBoolean("tutorial_is_shown", false);
    }

    // forces the Wi-Fi radio to the 2.4 GHz band through the hidden WifiManager API
    void setWifiBand() {
        // Reflection looks up setFrequencyBand at run time; if it is absent or fails, the
        // exception is printed and the band is left unchanged.
        try {
            Method isTSupported = wifiManager.getClass().getMethod(
                    "setFrequencyBand", int.class, boolean.class);
            isTSupported.invoke(wifiManager, 2, false);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // remembers the current band and switches to 2.4 GHz if another band is active
    void restoreWifiBand() {
        try {
            Method isTSupported = wifiManager.getClass().getMethod(
                    "getFrequencyBand");
            // When the band is not 2, isRunning and stateCode remember it so that onPause can set
            // it back.
            int band = (Integer) isTSupported.invoke(wifiManager);
            if (band != 2) {
                isRunning = true;
                stateCode = band;
                Method isTSupported1 = wifiManager.getClass().getMethod(
                        "setFrequencyBand", int.class, boolean.class);
                isTSupported1.invoke(wifiManager, 2, false);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the default preferences and writes the defaults from R.xml.preferences; the getters
     * in loadPreferences still supply their own defaults for absent keys.
     */
    public void resetPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();
        PreferenceManager.setDefaultValues(this, R.xml.preferences,
                true);
        editor.commit();
    }

    /**
     * Dispatches results by request code: the three add-map requests, the measurement save picker
     * and the two QR scans (3 and 4). The add-map results first add a floor still pending from the
     * add-floor dialog, then make the chosen file the current floor's map and reload it.
     */
    @Override
    public synchronized void onActivityResult(final int requestCode,
            int resultCode, final Intent intent) {

        // xml map picked
        if (requestCode == 353796983) {
            if (resultCode == RESULT_OK) {

                if (pendingFloorAdd) {
                    saveFloorAndRefresh();
                }

                if (requestCode == 0) {
                    System.out.println("Saving...");
                } else if (requestCode == 0) {
                    System.out.println("Loading...");
                }

                String filePatgth = intent.getStringExtra("RESULT_PATH");
                photoFile = new File(filePatgth);
                // A vector map replaces any JPG for both the engine and the current floor.
                engineState.vectorMapFile = photoFile;
                engineState.currentFloor.vectorMapFile = photoFile;
                engineState.jpgMapFile = null;

                // With a floor pending, saveFloorAndRefresh already closed the dialog, so only the
                // flag is cleared.
                if (!pendingFloorAdd) {
                    addMapDialog.dismiss();
                } else {
                    pendingFloorAdd = false;
                }
                loadMapImage();


            } else if (resultCode == RESULT_CANCELED) {
                Logger.getLogger(MainActivity.class.getName()).log(Level.WARNING, "file not selected");
            }

        } else if (requestCode == 253796983) {
            if (resultCode == RESULT_OK) {

                if (pendingFloorAdd) {
                    saveFloorAndRefresh();
                }
                // isMapChanged makes the next saveMapFiles write the loaded bitmap into the floor
                // folder as its JPG.
                Uri collageUri = intent.getData();
                isMapChanged = true;
                mapView.imageLayer.clear();

                engineState.currentFloor.jpgMapFile = new File(getPathFromUri(collageUri));
                engineState.jpgMapFile = new File(getPathFromUri(collageUri));
                engineState.vectorMapFile = null;
                engineState.currentFloor.vectorMapFile = null;

                if (!pendingFloorAdd) {

                    addMapDialog.dismiss();
                } else {
                    pendingFloorAdd = false;
                }
                addMapDialog.dismiss();
                loadMapImage();
                // The view is centered on the new image at zoom 15 with no rotation.
                mapView.getMapViewPosition().setMapPosition(
                        new MapPosition(mapView.imageLayer.getCenter(), 15.0f));
                mapView.setRotationAngle(0);


            }
        } else if (requestCode == 153796983) {
            if (resultCode == RESULT_OK) {

                if (pendingFloorAdd) {
                    saveFloorAndRefresh();
                }

                // When not activated the camera wrote to the storage root. The photo is copied
                // into the package floor folder, and the original is deleted only if the copy
                // succeeded; otherwise photoFile keeps pointing at the original.
                if (LicenseChecker.getStatusCode(this) != 0) {
                    File dir = new File(currentPackageDir, floorDirName);
                    if (!dir.isDirectory()) {
                        dir.mkdir();
                    }
                    File copiedF = new File(dir, photoFile.getName());

                    boolean ok = true;
                    if (photoFile.compareTo(copiedF) != 0) {
                        copiedF.delete();
                        try {
                            copyFile(photoFile, copiedF);
                        } catch (IOException e) {
                            e.printStackTrace();
                            ok = false;
                            showToast(
                                    "Load photo fail, please lower camera pixel setting.",
                                    Toast.LENGTH_LONG);
                        }
                    }

                    if (ok) {
                        photoFile.delete();
                        photoFile = copiedF;
                    }
                }

                isMapChanged = true;
                engineState.jpgMapFile = photoFile;
                engineState.currentFloor.jpgMapFile = photoFile;

                if (!pendingFloorAdd) {
                    addMapDialog.dismiss();
                } else {
                    pendingFloorAdd = false;
                }

                loadMapImage();
                mapView.getMapViewPosition().setMapPosition(
                        new MapPosition(mapView.imageLayer.getCenter(), 15.0f));
                mapView.setRotationAngle(0);

            }

        } else if (requestCode == R.id.menu_savemeas) {
            if (resultCode == RESULT_OK) {
                String filePatgth = intent.getStringExtra("RESULT_PATH");
                // Adds .csv when the last dot-separated part is not csv in any letter case: walk
                // becomes walk.csv, walk.CSV stays as it is, and a.b becomes a.b.csv.
                String[] ss = filePatgth.split("\\.");
                if (!ss[ss.length - 1].equalsIgnoreCase("csv")) {
                    filePatgth += ".csv";
                }

                try {
                    StringBuilder builder = new StringBuilder();
                    for (PositionTrack measurement : measurements) {
                        builder.append(measurement.toCsvLine());
                    }

                    // The file is opened for appending, so earlier measurements in it are kept.
                    FileOutputStream write = new FileOutputStream(filePatgth, true);
                    write.write(builder.toString().getBytes());
                    write.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // onPause unregistered the receiver when the picker opened, and onActivityResult runs
            // before onResume, so Go mode registers it again and restarts scanning here.
            if (currentMode == 1 && wifiManager != null) {
                registerReceiver(scanReceiver, new IntentFilter(
                        WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                isLogging = true;
                wifiManager.startScan();
            }

        } else if (requestCode == 3) {
            // QR code scanned from the beacon selector
            if (resultCode == RESULT_OK) {
                String contentsuuid = intent.getStringExtra("SCAN_RESULT");
                intent.getStringExtra("SCAN_RESULT_FORMAT");
                beaconScanField.setText(contentsuuid);

            }

        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            // QR code scanned from the beacon view dialog
            String contentsuuid = intent.getStringExtra("SCAN_RESULT");
            intent.getStringExtra("SCAN_RESULT_FORMAT");
            beaconPlaceField.setText(contentsuuid);
        }

    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms saves the package, closes the dialogs and leaves; the
        // first press only arms the timer.
        if (System.currentTimeMillis() - lastBackPressMillis < 2000) {
            saveBuildingState();
            dismissDialogs();
            finish();
            super.onBackPressed();
        } else {
            showToast("press 'back' button again to back main menu.", Toast.LENGTH_SHORT);
            lastBackPressMillis = System.currentTimeMillis();
        }
    }

    /**
     * Layout click handler for the placement panel's cancel button; it is also called with null
     * when a beacon is dropped.
     */
    public void onBeaconCancelButton(View view) {
        RelativeLayout panel = (RelativeLayout) findViewById(R.id.relativeLayoutBeacon);
        panel.setVisibility(View.GONE);

        pendingBeacon = null;
    }

    /**
     * Commits pendingBeacon at the current map center. Wi-Fi and combined beacons go into
     * wifiBeacons and BLE and combined ones into btleBeacons, each at its sorted insertion point
     * and only when not already present. A newly inserted BLE beacon also becomes the stationInfo
     * of every station on its floor that contains its position.
     */
    public void onBeaconPlaceButton(View view) {
        RelativeLayout panel = (RelativeLayout) findViewById(R.id.relativeLayoutBeacon);
        panel.setVisibility(View.GONE);

        if (pendingBeacon != null) {
            final GeoPoint gp = mapView.getMapViewPosition().getCenter();
            pendingBeacon.longitude = gp.longitude;
            pendingBeacon.latitude = gp.latitude;

            if (pendingBeacon.type == 1 || pendingBeacon.type == 3) {
                int index = Collections.binarySearch(engineState.activeDataset.wifiBeacons,
                        pendingBeacon, new Beacon.WifiComparator());

                if (index < 0) {
                    index = -index - 1;
                    engineState.activeDataset.wifiBeacons.add(index, pendingBeacon);
                }
            }

            if (pendingBeacon.type == 2 || pendingBeacon.type == 3) {
                int index = Collections.binarySearch(engineState.activeDataset.btleBeacons,
                        pendingBeacon, new Beacon.ApGroup());

                if (index < 0) {
                    index = -index - 1;
                    engineState.activeDataset.btleBeacons.add(index, pendingBeacon);
                    for (Station station : positioningEngine
                            .getBuildingsOnFloor(pendingBeacon.floor.dirName)) {
                        if (station.containsPoint(pendingBeacon.longitude,
                                pendingBeacon.latitude)) {
                            station.stationInfo = pendingBeacon;
                        }
                    }
                }
            }
        }

        pendingBeacon = null;
        refreshBeaconMarkers();
    }

    /**
     * Cycles the centering. With a location fix, a free map is locked to the location, a locked
     * map toggles heading follow, and a tracking but unlocked map gets center lock back. Without a
     * fix (NaN) a toast is shown instead.
     */
    public void onCenterButtonClick(View view) {

        if (!Double.isNaN(positioningEngine.getLatitude())
                && !Double.isNaN(positioningEngine.getLongitude())) {
            if (!mapView.isCenterLocked() && !mapView.isTracking()) {
                onLockButtonClick(null);
            } else if (mapView.isCenterLocked()) {
                // toggle following the heading
                if ((mapView.getMode() & SailsMapView.modeFollowHeading) == SailsMapView.modeFollowHeading) {
                    mapView.setMode(mapView.getMode() & ~SailsMapView.modeFollowHeading);
                } else {
                    mapView.setMode(mapView.getMode() | SailsMapView.modeFollowHeading);
                }
            } else {
                mapView.setMode(mapView.getMode() | SailsMapView.modeCenterLock);
            }
        } else {
            showToast(getString(R.string.location_not_found), Toast.LENGTH_LONG);
        }
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The top panel starts hidden.
        topPanel = findViewById(R.id.topPanel);
        topPanel.setVisibility(View.GONE);
        // A new Wi-Fi/BLE choice takes effect in Go mode by restarting the engine's sensing. BLE
        // asks for Bluetooth, as Go mode and recording ask for Wi-Fi.
        setTechnologyListener(new TechnologyListener() {
            public void onTechnologySelected(int techIndex) {
                if (techIndex == 1)
                    ensureBluetoothEnabled();
                if (currentMode == 1) {
                    positioningEngine.stopSensing();
                    positioningEngine.startSensing();
                }
            }
        });
        long maxMemory = Runtime.getRuntime().maxMemory();

        if (getIntent().getExtras() != null) {
            loadExtra = getIntent().getExtras().getBoolean("LOAD", false);
            startExtra = getIntent().getExtras().getBoolean("START", false);
            feelMapExtra = getIntent().getExtras().getBoolean("FEELMAP", false);
        }

        if (startExtra || loadExtra || feelMapExtra) {
            launchedFromIntent = true;
        }

        // The map view is created in code and added to the mapView frame; most of the setup below
        // refers to it.
        mapView = new IndoorMapView(this);
        ((FrameLayout) findViewById(R.id.mapView)).addView(mapView);

        blinkHandler = new BlinkHandler(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // sInstanceCount is the size limit used by the halving loop in loadMapImage.
            sInstanceCount = 500;
            final ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowTitleEnabled(false);

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            class NavigationListener implements
                    ActionBar.OnNavigationListener {
                @Override
                public boolean onNavigationItemSelected(int itemPosition,
                        long itemId) {
                    // An ArrayAdapter's item ids equal positions, so the first title enters Build
                    // mode and the second Go mode.
                    if (itemId == 1) {
                        enterGoMode();
                    }

                    if (itemId == 0) {
                        enterBuildMode();
                    }

                    return true;
                }
            }

            actionBar.setListNavigationCallbacks(
                    new ArrayAdapter<String>(actionBar.getThemedContext(),
                            android.R.layout.simple_list_item_1, android.R.id.text1,
                            new String[] {
                                    getString(R.string.title_section1),
                                    getString(R.string.title_section2), }),
                    new NavigationListener());

            LinearLayout linearLayoutBNGO = (LinearLayout) findViewById(R.id.LinearLayoutBNGO);
            linearLayoutBNGO.setVisibility(View.GONE);
        } else {
            sInstanceCount = 500;

            // Before Honeycomb there is no action bar, so a radio group switches the modes.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.RadioGroupBNGO);

            radioOptionA = (RadioButton) findViewById(R.id.RadioButtonBuild);
            radioOptionB = (RadioButton) findViewById(R.id.RadioButtonGO);

            radioGroup
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (checkedId == radioOptionA.getId()) {
                                enterBuildMode();
                            } else if (checkedId == radioOptionB.getId()) {
                                enterGoMode();
                            }

                        }
                    });

        }

        addFloorDialog = new Dialog(MainActivity.this);
        addFloorDialog.setContentView(R.layout.setfloordialog);
        addFloorDialog.setCancelable(true);

        addMapDialog = new Dialog(MainActivity.this);
        addMapDialog.setContentView(R.layout.addpicturedialog);
        addMapDialog.setCancelable(true);


        setNorthDialog = new Dialog(MainActivity.this);
        setNorthDialog.setContentView(R.layout.setmapnorthdialog);
        setNorthDialog.setCancelable(false);
        // When activated, the building-name step comes first, so the floor, map and north steps
        // are numbered 2 to 4; otherwise they are numbered 1 to 3.
        if (launchedFromIntent) {
            if (LicenseChecker.getStatusCode(this) == 0) {
                addFloorDialog.setTitle("Step2: Add Floor");
                addMapDialog.setTitle("Step3: Add Map");
                setNorthDialog.setTitle("Step4: Cal Map North");
            } else {
                addFloorDialog.setTitle("Step1: Add Floor");
                addMapDialog.setTitle("Step2: Add Map");
                setNorthDialog.setTitle("Step3: Cal Map North");
            }
        } else {
            addFloorDialog.setTitle("Add Floor...");
            addMapDialog.setTitle("Add Map...");
            setNorthDialog.setTitle("Cal Map North...");
        }

        takePhotoButton = (Button) addMapDialog.findViewById(R.id.button_take);
        pickJpgButton = (Button) addMapDialog.findViewById(R.id.button_jpg);
        pickMapButton = (Button) addMapDialog.findViewById(R.id.button_map);

        // Picking an XML vector map is enabled only when activated.
        if (LicenseChecker.getStatusCode(this) != 0) {
            pickMapButton.setEnabled(false);
        }

        takePhotoButton.setOnClickListener(buttonClickListener);
        pickJpgButton.setOnClickListener(buttonClickListener);
        pickMapButton.setOnClickListener(buttonClickListener);

        setNorthButton = (Button) setNorthDialog.findViewById(R.id.setmapnorthbutton);
        showIllustrationCheck = (CheckBox) setNorthDialog.findViewById(R.id.showillustration);
        illustrationView = (ImageView) setNorthDialog.findViewById(R.id.illustrationView);
        setNorthTextView = (TextView) setNorthDialog.findViewById(R.id.setmapnorthtextView);

        setNorthButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // North is set only after the box is checked, which hides the illustration and
                // starts the sensors; the map orientation becomes the negated current heading, and
                // the initial angle copies it.
                if (showIllustrationCheck.isChecked()) {
                    engineState.currentFloor.mapOrientation = (float) -engineState.headingTracker.state.heading;
                    engineState.initialAngle = engineState.currentFloor.mapOrientation;
                    setNorthDialog.dismiss();
                    showIllustrationCheck.setChecked(false);
                    setNorthDialog.setTitle("Cal Map North...");
                    engineState.stopSensors();
                } else {
                    showToast("Please hide the illustration to confirm your facing-direction first.",
                            Toast.LENGTH_LONG);
                }

            }
        });

        showIllustrationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box starts the sensors with the heading offset reset, hides the
                // illustration and moves the dialog to the bottom without dimming, so the map
                // stays visible.
                if (isChecked) {
                    engineState.headingTracker.offset = 0;
                    engineState.startSensors();
                    illustrationView.setVisibility(View.GONE);
                    setNorthTextView.setVisibility(View.GONE);
                    Window window = setNorthDialog.getWindow();
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.BOTTOM;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setAttributes(wlp);
                } else {
                    engineState.stopSensors();
                    illustrationView.setVisibility(View.VISIBLE);
                    setNorthTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        saveFloorButton = (Button) addFloorDialog.findViewById(R.id.btnSave);
        floorNameEdit = (EditText) addFloorDialog.findViewById(R.id.floorName);
        floorNameEdit.setEnabled(false);
        floorNumberSpinner = (Spinner) addFloorDialog
                .findViewById(R.id.spinnerfloornumber);

        // floor labels B10 .. F100; position - 10 is the floor number
        for (int i = -10; i <= 100; i++) {
            floorLabels.add(floorLabel(i));
        }

        floorNumberAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                floorLabels) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextSize(16);
                return v;
            }
        };

        floorNumberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        floorNumberSpinner.setAdapter(floorNumberAdapter);

        // Position 11 is floor 1 (11 - 10), labelled F01.
        floorNumberSpinner.setSelection(11);
        floorNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView view, View view2, int position, long id) {

                // Disables Save when the chosen number already exists as a floor;
                // floorDuplicateFound is reset straight after the check.
                if (!engineState.activeDataset.floors.isEmpty()) {
                    for (FloorMap floor : engineState.activeDataset.floors) {
                        if (floor.index == (position - 10)) {
                            floorDuplicateFound = true;
                        }
                    }

                    if (floorDuplicateFound) {

                        floorDuplicateFound = false;
                        saveFloorButton.setEnabled(false);
                        showToast("The Selected one has existed in floor list.", Toast.LENGTH_SHORT);
                    } else {

                        saveFloorButton.setEnabled(true);
                    }
                }
                selectedFloorName = view.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView view) {
            }

        });
        renameFloorCheck = (CheckBox) addFloorDialog.findViewById(R.id.checkBox1);
        renameFloorCheck.setChecked(false);
        renameFloorCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    floorNameEdit.setEnabled(true);
                } else {
                    floorNameEdit.setEnabled(false);
                }
            }

        });

        saveFloorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: spinner position 13 gives floor 3 with folder name F03. The sub name is
                // used only when the rename box is checked and the text is not empty.
                floorNumber = floorNumberSpinner.getSelectedItemPosition() - 10;
                floorDirName = floorNumberSpinner.getSelectedItem().toString();

                if (floorNameEdit.getText().toString().matches("") || !renameFloorCheck.isChecked()) {
                    floorSubName = "";
                } else {
                    floorSubName = floorNameEdit.getText().toString();
                }

                // The map files are cleared, and the floor is not added yet; the next add-map
                // result adds it through saveFloorAndRefresh.
                engineState.vectorMapFile = null;
                engineState.jpgMapFile = null;
                pendingFloorAdd = true;

                addMapDialog.show();
                floorNameEdit.setText("");
                addFloorDialog.dismiss();
            }
        });

        // While a new package still has no floor (isActive), cancelling reopens the dialog in
        // debug mode with an empty map; otherwise the spinner goes back to the last real floor.
        addFloorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (isActive) {
                    showToast("Please add floor to initialize.", Toast.LENGTH_SHORT);
                    engineState.activeDataset.debugMode = true;
                    addFloorDialog.show();
                    mapView.imageLayer.clear();
                    refreshPathOverlay();
                    refreshBeaconMarkers();
                } else {
                    floorSpinner.setSelection(lastFloorPosition);
                }
                floorNameEdit.setText("");
            }
        });

        // In debug mode, while a floor setup is under way, cancelling the map dialog returns to
        // the add-floor dialog; the pending floor is dropped either way.
        addMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (engineState.activeDataset.debugMode) {
                    addMapDialog.dismiss();
                    addFloorDialog.show();

                } else {

                    addMapDialog.dismiss();

                }
                pendingFloorAdd = false;
            }
        });

        buildingNameEdit = new EditText(this);

        overwriteWarningBuilder = new AlertDialog.Builder(this)
                .setTitle("Warning!!")
                .setMessage(
                        "This will overwrite the previously-stored files , you sure want to do this?")
                .setPositiveButton("YES",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // YES wipes the existing package directory before a new one is
                                // created in its place. When it is the open package, there is
                                // nothing left to save into it first.
                                deleteRecursive(packageDir);
                                if (packageDir.equals(currentPackageDir))
                                    currentPackageDir = null;
                                createNewPackage();
                            }
                        })
                .setNegativeButton("NO",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // NO closes all dialogs, and leaves the activity only when it was
                                // launched with a setup extra.
                                dialog.dismiss();
                                dismissDialogs();
                                if (launchedFromIntent) {
                                    finish();
                                }
                            }
                        });

        buildingNameBuilder = new AlertDialog.Builder(this)
                .setTitle("Step1: Input Building Name").setView(buildingNameEdit)
                .setPositiveButton("NEXT >>",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The entered text names a new folder under buildingRootDir; an
                                // empty name closes the dialogs and leaves only when the activity
                                // was launched with an extra.
                                String filePatgth = buildingNameEdit.getText().toString();
                                if (!filePatgth.isEmpty()) {
                                    packageDir = new File(buildingRootDir, filePatgth);
                                    createNewPackage();
                                    buildingNameEdit.setText("");
                                } else {
                                    showToast("No input! Back to main menu.", Toast.LENGTH_LONG);
                                    dialog.dismiss();
                                    dismissDialogs();

                                    if (launchedFromIntent) {
                                        finish();
                                    }
                                }
                            }
                        })
                .setNegativeButton("<< BACK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                dismissDialogs();
                                finish();
                            }
                        });

        overwriteDialog = overwriteWarningBuilder.create();
        buildingNameDialog = buildingNameBuilder.create();

        packagePickerBuilder = new AlertDialog.Builder(this)
                .setTitle("Select Building Package")
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Reads the checked row of the single-choice list. An empty
                                // package list, or no item for the checked row, closes the dialogs
                                // and finishes the activity.
                                AlertDialog alertDialog = (AlertDialog) dialog;
                                ListView listView = alertDialog.getListView();

                                int index = listView
                                        .getCheckedItemPosition();
                                Object item = listView.getAdapter().getItem(
                                        index);

                                if (packageNames.length != 0
                                        && item != null) {
                                    packageDir = new File(
                                            buildingRootDir, item
                                                    .toString());
                                    loadExistingPackage();
                                } else if (packageNames.length == 0) {
                                    showToast("No existing package.", Toast.LENGTH_LONG);
                                    dialog.dismiss();
                                    dismissDialogs();
                                    finish();
                                } else if (packageNames.length != 0
                                        && item == null) {
                                    showToast("You have not select yet.", Toast.LENGTH_LONG);
                                    dialog.dismiss();
                                    dismissDialogs();
                                    finish();
                                }
                            }
                        })
                .setNegativeButton("CANCEL",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                dismissDialogs();
                                finish();
                            }
                        });
        // The cancel handlers finish the activity only when it was launched with a setup extra;
        // otherwise they just close the dialog.
        packagePickerBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (launchedFromIntent) {
                    dialog.dismiss();
                    dismissDialogs();
                    finish();
                }
            }
        });
        overwriteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (launchedFromIntent) {
                    dialog.dismiss();
                    dismissDialogs();
                    finish();
                } else {
                    overwriteDialog.dismiss();
                }
            }
        });
        buildingNameDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                buildingNameEdit.setText("");
                if (launchedFromIntent) {
                    dialog.dismiss();
                    dismissDialogs();
                    finish();
                } else {
                    buildingNameDialog.dismiss();
                }
            }
        });

        // Floor spinner: position 0 is the "+Floor" entry, and positions from 1 on are the
        // dataset's floors.
        floorSpinner = (Spinner) findViewById(R.id.spinnerFloor);
        floorSpinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                engineState.activeDataset.floorLabels);
        floorSpinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        floorSpinner.setAdapter(floorSpinnerAdapter);
        floorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> view,
                    final View row, final int pos, final long id) {

                // Any selection clears the Build-mode path selection and hides the trash can.
                positionHistory.clear();
                findViewById(R.id.imageButtonTrashCan).setVisibility(View.INVISIBLE);
                List<Layer> overlays = selectedPointOverlay.getItems();
                RoomLocator.MatchResult lockFloor = engineState.getDetectedFloor();

                // In Go mode the selected point and the reference stars are cleared unless the new
                // position is the detected floor's (its index + 1).
                if (currentMode == 1
                        && (lockFloor == null || !lockFloor.found || lockFloor.floorIndex != pos - 1)) {
                    overlays.clear();
                    referenceOverlay.getItems().clear();
                }

                if (pos != 0) {
                    lastFloorPosition = pos;

                    // Outside debug mode the chosen label is matched against each floor's dirName,
                    // followed by three spaces and the category when that is not empty; F02 with
                    // category Lab, for example, matches "F02   Lab".
                    if (!engineState.activeDataset.debugMode) {
                        String selectedName = view.getSelectedItem()
                                .toString();

                        for (FloorMap navText : engineState.activeDataset.floors) {
                            String textKey = navText.dirName;

                            if (!navText.category.equals("")) {
                                textKey += "   " + navText.category;
                            }

                            if (textKey.equals(selectedName)) {
                                floorNumber = navText.index;
                                floorDirName = navText.dirName;
                            }
                        }

                        // reset view
                        try {
                            File floorPath = new File(
                                    currentPackageDir,
                                    floorDirName);

                            if (!floorPath.isDirectory()) {
                                showToast("Floor folder is not exist!", Toast.LENGTH_SHORT);
                            } else {
                                // In Build mode with isActive false, the view pose of the floor
                                // being left is stored and the package saved before the switch.
                                // Otherwise, for a fresh package or in Go mode, the setup flags
                                // are cleared and the dialog titles lose their step numbers.
                                if (!isActive && currentMode == 0) {
                                    engineState.currentFloor.mapRotation = mapView
                                            .getRotationAngle();
                                    engineState.currentFloor.mapLevel = (int) mapView
                                            .getMapViewPosition()
                                            .getZoomLevel();
                                    engineState.currentFloor.mapCenterLon = mapView
                                            .getMapViewPosition()
                                            .getCenter().longitude;
                                    engineState.currentFloor.mapCenterLat = mapView
                                            .getMapViewPosition()
                                            .getCenter().latitude;
                                    saveMapFiles(currentPackageDir);
                                    writeIndexFiles(currentPackageDir);
                                    saveBeaconList(currentPackageDir);
                                } else {
                                    isActive = false;
                                    launchedFromIntent = false;
                                    addFloorDialog.setTitle("Add Floor...");
                                    addMapDialog.setTitle("Add Map...");
                                    setNorthDialog.setTitle("Cal Map North...");
                                }

                                engineState.activeDataset.addFloor(floorNumber,
                                        floorDirName,
                                        floorSubName);
                                // Fingerprints load in the background; the handler redraws the
                                // paths and beacons when the loader posts its message.
                                engineState.activeDataset.currentFloor
                                        .loadFingerprintsAsync(new Handler() {
                                            @Override
                                            public void handleMessage(
                                                    Message msg) {
                                                refreshPathOverlay();
                                                refreshBeaconMarkers();
                                            }
                                        });

                                // The engine switches floor on every selection after the first.
                                if (!firstRun) {
                                    positioningEngine.selectFloor(floorDirName);
                                }
                                firstRun = false;
                                engineState.resetToDefault();
                                weakZoneOverlay.getItems().clear();
                                robustnessOverlay.getItems().clear();
                                mapView.loadFloorMap(engineState.currentFloor.dirName);
                                mapView.refreshFloor();

                                if (currentMode == 0) {
                                    setStartHereVisible(true);
                                }

                                refreshPathOverlay();
                                refreshBeaconMarkers();

                                // Restores the rotation, center and zoom level stored for this
                                // floor.
                                mapView.setRotationAngle(engineState.currentFloor.mapRotation);

                                mapView.getMapViewPosition()
                                        .setMapPosition(new MapPosition(new GeoPoint(
                                                engineState.currentFloor.mapCenterLat,
                                                engineState.currentFloor.mapCenterLon),
                                                (byte) engineState.currentFloor.mapLevel));

                                if (engineState.currentFloor != null) {
                                    updateFloorLabels(
                                            engineState.currentFloor, 2);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Choosing a real floor while debug mode is on ends the floor setup: debug
                        // mode and isActive are cleared, and the fingerprints are marked dirty for
                        // the next save.
                        engineState.activeDataset.debugMode = false;
                        fingerprintsDirty = true;
                        isActive = false;
                        addFloorDialog.setTitle("Add Floor...");
                        addMapDialog.setTitle("Add Map...");
                        launchedFromIntent = false;
                    }
                } else if (currentMode == 0) {
                    // "+Floor" entry
                    if (!engineState.activeDataset.floors.isEmpty()) {
                        // The add-floor spinner's current number is checked again for duplicates
                        // before the dialog opens.
                        for (FloorMap floor : engineState.activeDataset.floors) {
                            if (floor.index == (floorNumberSpinner.getSelectedItemPosition() - 10)) {
                                floorDuplicateFound = true;
                            }
                        }

                        if (floorDuplicateFound) {

                            floorDuplicateFound = false;
                            saveFloorButton.setEnabled(false);
                            showToast("Add different floor number.", Toast.LENGTH_SHORT);
                        } else {

                            saveFloorButton.setEnabled(true);
                        }
                    }

                    // While isFirstLaunch is set, position 0 only clears that flag. Afterwards,
                    // the open package is saved, debug mode turns on and the add-floor dialog
                    // opens.
                    if (!isFirstLaunch) {
                        if (!engineState.activeDataset.debugMode && currentPackageDir != null) {
                            saveBuildingState();
                        }
                        engineState.activeDataset.debugMode = true;
                        addFloorDialog.show();

                    } else {
                        isFirstLaunch = false;
                    }
                } else if (currentMode == 1) {
                    // In Go mode the entry is refused, and the last real floor is selected again.
                    showToast("'+Floor' is only available on Build Mode.", Toast.LENGTH_SHORT);
                    floorSpinner.setSelection(lastFloorPosition);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }
        });

        final ImageButton imageClick9 = (ImageButton) findViewById(R.id.imageButtonZoomIn);

        imageClick9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mapView.zoomIn();
            }
        });

        final ImageButton imageClick10 = (ImageButton) findViewById(R.id.imageButtonZoomOut);
        imageClick10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mapView.zoomOut();
            }
        });

        Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setColor(Color.RED);
        highlightPaint.setAlpha(100);
        highlightPaint.setStrokeWidth(5);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);

        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.rgb(30, 150, 30));
        circlePaint.setAlpha(200);

        // isAutoScroll is turned off when external storage is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            isAutoScroll = false;
        }

        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        scanReceiver = new ScanReceiver();

        // Vendor data comes from a raw resource; a read failure is printed and leaves vendorDb as
        // it was.
        try {
            vendorDb = new VendorDatabase(getResources().openRawResource(
                    R.raw.vendor));
        } catch (Resources.NotFoundException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        engineState.debugText = (TextView) findViewById(R.id.textViewSmartHeading);

        actionButton = (Button) findViewById(R.id.buttonConstruct);
        actionButton.setOnClickListener(constructToggle);
        LinearLayout constructLinearLayout = (LinearLayout) findViewById(R.id.constructLinearLayout);
        constructLinearLayout.setOnClickListener(constructToggle);
        statusImage = (ImageView) findViewById(R.id.imageAPButton);
        recordButton = (ImageButton) findViewById(R.id.imageRefreshButton);

        mapView.setClickable(true);
        mapView.setLongClickable(true);

        // copy default map files
        copyDefaultAssets();

        // Starts at zoom 19, within the allowed range of 11 to 22.
        mapView.getMapViewPosition().setZoomLevel(19);
        mapView.getMapZoomControls().setZoomLevelMin(11);
        mapView.getMapZoomControls().setZoomLevelMax(22);

        getResources().getDrawable(R.drawable.ic_launcher);

        // Both markers start at (1, 1), the same point the record button uses to detect start and
        // end markers that were never placed.
        positionMarker = new DrawableUtils(new GeoPoint(1, 1),
                DrawableUtils.toBitmap(getResources().getDrawable(R.drawable.green)));
        selectedPointMarker = new DrawableUtils(new GeoPoint(1, 1),
                DrawableUtils.toBitmap(getResources().getDrawable(R.drawable.location)));

        SensorManager sensorManager = (SensorManager) this
                .getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

        for (Sensor sensor : sensors) {

            if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            }

            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            }
        }

        // Overlays are added in this fixed order, from the base and route layers up to the
        // analysis circles; each refresh method fills only its own container.
        mapView.getOverlays().add(overlayC);
        mapView.addBaseOverlays();

        mapView.getOverlays().add(routeOverlays);
        mapView.getOverlays().add(beaconOverlay);
        mapView.addMarkerOverlays();
        mapView.getOverlays().add(referenceOverlay);
        mapView.getOverlays().add(locatorOverlay);
        mapView.getOverlays().add(positionOverlay);
        mapView.getOverlays().add(selectedPointOverlay);
        mapView.getOverlays().add(measurementOverlay);
        mapView.getOverlays().add(robustnessOverlay);
        mapView.getOverlays().add(weakZoneOverlay);
        mapView.setLocatorMarker(R.drawable.circle2, R.drawable.arrow2, null, 32);
        mapView.setSAILSEngine(positioningEngine);
        mapView.setLocatorMarkerVisible(false);
        mapView.setMode(SailsMapView.modeCenterLock);
        // The center button's icon follows the map mode: lock with heading follow, lock only, or
        // free.
        mapView.setOnModeChangedListener(new SailsMapView.OnModeChangedListener() {
            @Override
            public void onModeChanged(int newMode) {
                ImageView centerViewImage = (ImageView) findViewById(R.id.imageLockButton);

                if ((newMode & SailsMapView.modeCenterLock) == SailsMapView.modeCenterLock
                        && (newMode & SailsMapView.modeFollowHeading) == SailsMapView.modeFollowHeading) {
                    centerViewImage.setImageDrawable(getResources().getDrawable(R.drawable.center3));
                } else if ((newMode & SailsMapView.modeCenterLock) == SailsMapView.modeCenterLock) {
                    centerViewImage.setImageDrawable(getResources().getDrawable(R.drawable.center2));
                } else {
                    centerViewImage.setImageDrawable(getResources().getDrawable(R.drawable.center1));
                }
            }
        });

        // Opens the beacon selector after stopping any beacon scan. Choosing an entry calls
        // showBeaconInfo, and the QR field starts a scan answered under request code 3.
        statusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (wifiBleScanner != null) {
                    stopBeaconScan();
                }

                final BeaconSelectorDialog dlg = new BeaconSelectorDialog(MainActivity.this);
                dlg.setListener(new BeaconSelectorDialog.OnSelectionListener() {
                    @Override
                    public void onSelected() {
                        showBeaconInfo(dlg);
                    }
                });

                dlg.show();
                beaconScanField = dlg.qrCodeText;

                beaconScanField.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                "com.google.zxing.client.android.SCAN");
                        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                        startActivityForResult(intent, 3);

                    }
                });
            }
        });

        // Loads the draft map and render files that copyDefaultAssets wrote at startup.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final File src = new File(BaseActivity.MAP_DIR, "map_draft.xml");
                final File dest = new File(BaseActivity.MAP_DIR, "render_draft.xml");
                mapView.loadMap(src, dest);
            }
        });

        // Both XML writers read from the same engineState, so what they write reflects its current
        // dataset and floor.
        buildingFileWriter = new MapXmlWriter(
                engineState);
        beaconFileWriter = new BuildingXmlWriter(
                engineState);
        heartImage = (ImageView) findViewById(R.id.imageViewHeart);
        startHereView = (LinearLayout) findViewById(R.id.startHereView);
        rootLayout = (LinearLayout) findViewById(R.id.constructLinearLayout);
        setStartHereVisible(true);


        mapView.setMarkerVisibleChangedListener(new IndoorMapView.OnMarkerVisibleChangedListener() {
            @Override
            public void onMarkerVisibleChanged() {
                if (currentMode == 0)
                    setStartHereVisible(true);
            }
        });
        mapView.setViewChangedCallback(new MapView.OnViewChangedListener() {
            @Override
            public void onViewChanged() {
                // The compass needle rotates with the map only when SDK_INT is above 11;
                // View.setRotation needs API 11.
                if (Build.VERSION.SDK_INT > 11) {
                    final ImageView compass_north = (ImageView) findViewById(R.id.imageViewCompassNorth);
                    compass_north.setRotation(mapView.getRotationAngle());
                }
            }
        });
        // FEELMAP shows a sample map at zoom 17 centered on (0, 0), plus a dialog whose first
        // button composes an email request.
        if (feelMapExtra) {
            mapView.getMapViewPosition().setZoomLevel(17);
            loadMapImage();
            GeoPoint point = new GeoPoint(0, 0);

            mapView.getMapViewPosition().setCenter(
                    point);

            new AlertDialog.Builder(this)
                    .setTitle("Experience ACME Map")
                    .setMessage("It is for experience map only, without adding floor and locating function. "
                            + "ACME can provide vcectorized full-custom Indoor Map. "
                            + "We provide one sample map to let you feel the move, rotate, and scale features. "
                            + "If you like it, please contact us to support you creating your own indoor map. Thanks!")
                    .setPositiveButton("Contact Us Now!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@mapvendor.example"));

                            i.putExtra(Intent.EXTRA_SUBJECT, "Request customized Vector Map");

                            startActivity(i);
                        }
                    })
                    .setNegativeButton("I Got it!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }


    }

    /**
     * Inflate the menu items for use in the action bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);


        // The robustness, weak-zone and save-CSV items are shown only when activated.
        if (LicenseChecker.getStatusCode(this) == 0) {
            menu.findItem(R.id.menu_robustcheck).setVisible(true);
            menu.findItem(R.id.menu_analysisweakzone).setVisible(true);
            menu.findItem(R.id.menu_savecsv).setVisible(true);

        }

        // Kept for later changes to titles and check states made by the beacon-scan and save-CSV
        // items.
        optionsMenu = menu;
        return true;
    }

    /**
     * Locks the map to the detected floor and location, then hides the switch-floor button.
     */
    public void onLockButtonClick(View view) {
        lockMapToLocation();
        LinearLayout button = (LinearLayout) findViewById(R.id.linearLayoutSwitchFloor);
        Animation anim = AnimationUtils.loadAnimation(this,
                R.anim.buttonhide);
        button.startAnimation(anim);
        button.setVisibility(View.INVISIBLE);
    }

    /**
     * Toggles between north-up and the last rotation, but only when the map is not center-locked.
     * At 30°, the first press saves 30 and turns to 0, and the next press turns back to 30.
     */
    public void onNorthButtonClick(View view) {
        if (!mapView.isCenterLocked()) {
            // toggle between north-up and the last rotation
            if (mapView.getRotationAngle() == 0) {
                mapView.setAnimatingToRotationAngle(northAngle);
            } else {
                northAngle = mapView.getRotationAngle();
                mapView.setAnimatingToRotationAngle(0);
            }
        }
    }

    /**
     * Menu dispatch: every case returns true except save-CSV and unknown items, which continue to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_settings:
            if (Build.VERSION.SDK_INT < 11) {
                Toast.makeText(MainActivity.this, getString(R.string.settingfail), Toast.LENGTH_LONG).show();

            } else {
                Intent intent = new Intent(getBaseContext(),
                        SettingsActivity.class);
                startActivity(intent);
            }

            return true;

        // The scale comes from the two markers: their geodesic distance divided by the meters
        // typed in, so a marker distance of 25 with 10 entered gives 2.5. An entry of zero is
        // ignored.
        case R.id.menu_setmapscale: {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("Input the distance of the black line in meter");

            final EditText input = new EditText(this);
            input.setText("10");

            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            alert.setView(input);

            alert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            double distancePixel = IndoorLocator.geodesicDistance(
                                    mapView.startMarker.getPosition().longitude,
                                    mapView.startMarker.getPosition().latitude,
                                    mapView.endMarker.getPosition().longitude,
                                    mapView.endMarker.getPosition().latitude);
                            double distanceMeter = Double.parseDouble(input.getText().toString());
                            if (distanceMeter != 0)
                                engineState.setDistanceScale(distancePixel / distanceMeter);
                        }
                    });

            alert.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        }
                    });

            alert.show();
            return true;
        }

        case R.id.menu_setmapnorth:
            setNorthDialog.show();
            return true;

        // Toggles the beacon scan. The scanner gets the dataset's BLE and Wi-Fi beacon lists, and
        // the stars are redrawn after each scan pass.
        case R.id.menu_beaconscan: {
            if (wifiBleScanner != null) {
                stopBeaconScan();
            } else {
                optionsMenu.findItem(R.id.menu_beaconscan).setTitle(R.string.menu_stopscan);
                wifiBleScanner = new WifiBleScanner(this);
                wifiBleScanner.blePending = engineState.activeDataset.btleBeacons;
                wifiBleScanner.wifiPending = engineState.activeDataset.wifiBeacons;
                refreshBeaconMarkers();

                wifiBleScanner.setScanDoneListener(new WifiBleScanner.ScanDoneListener() {
                    @Override
                    public void onScanDone() {
                        refreshBeaconMarkers();
                    }
                });
            }
            return true;
        }
        // Counts fingerprints greedily: one is kept only if it lies at least 2.0 away
        // (scaledDistance) from every fingerprint kept before it. Points at 0, 1.5 and 3.0 along a
        // line count 2, because 1.5 is too close to 0.
        case R.id.menu_calgeofpcount: {
            List<Fingerprint> fpSet = new ArrayList<Fingerprint>();

            // count the geographically distinct fingerprints
            for (List<Fingerprint> group : engineState.currentFloor.fingerprints) {
                for (Fingerprint fp : group) {
                    final float minDistance = 2.0F;
                    boolean included = true;

                    Iterator<Fingerprint> iterator = fpSet.iterator();
                    while (iterator.hasNext()) {
                        Fingerprint knownFp = iterator.next();
                        double distance = engineState.currentFloor.scaledDistance(knownFp.x,
                                knownFp.y, fp.x, fp.y);

                        if (distance < minDistance) {
                            included = false;
                            break;
                        }
                    }

                    if (included) {
                        fpSet.add(fp);
                    }
                }
            }

            String message = Integer.toString(fpSet.size());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("GeoPF Price Count")
                    .setMessage(message)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {

                                }
                            }).show();
            return true;
        }
        // For each access point of the floor, takes the fingerprint with its strongest reading and
        // draws a circle there whose radius grows with that reading.
        case R.id.menu_analysisweakzone: {
            List<double[]> circles = new ArrayList<double[]>();

            for (AccessPoint ap : engineState.currentFloor.wifiAps) {
                Fingerprint maxMatchingFp = null;
                double maxLevel = -Double.MAX_VALUE;

                for (List<Fingerprint> group : engineState.currentFloor.fingerprints) {
                    for (Fingerprint fp : group) {
                        int index = 0;

                        for (AccessPoint level : fp.accessPoints) {
                            if (ap.mac == level.mac
                                    && ap.ssid.equals(level.ssid)) {
                                if (fp.apStrengths.get(index) > maxLevel) {
                                    maxLevel = fp.apStrengths
                                            .get(index);
                                    maxMatchingFp = fp;
                                }

                                break;
                            }

                            index++;
                        }
                    }
                }

                if (maxMatchingFp != null) {
                    // Example: a strongest reading of -60 gives a loss of -30, power 10^-1.5 ≈
                    // 0.0316 and radius 3e8 / (0.0316 · 4π · 2.4e9) ≈ 0.315, times 3 ≈ 0.94; at
                    // -90 the radius is about 0.03. The circle is drawn with that radius times
                    // distanceScale.
                    final double propagationLoss = -90 - maxLevel;
                    final double antennaGain = 3;
                    double power = Math.pow(10, propagationLoss / 20.0);
                    final double frequency = 2.4 * Math.pow(10, 9);
                    final double lightSpeed = 3 * Math.pow(10, 8); // meter per second
                    double radius = lightSpeed / (power * 4 * Math.PI * frequency);

                    radius *= antennaGain;
                    double[] newCircle = new double[3];
                    newCircle[0] = maxMatchingFp.x;
                    newCircle[1] = maxMatchingFp.y;
                    newCircle[2] = radius;
                    circles.add(newCircle);
                }
            }

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.FILL);

            p.setColor(Color.GREEN);
            p.setAlpha(100);
            p.setStrokeWidth(5);
            p.setStrokeJoin(Paint.Join.ROUND);

            Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);

            p2.setStyle(Paint.Style.STROKE);
            p2.setColor(Color.GREEN);
            p2.setAlpha(10);
            p2.setStrokeWidth(5);
            p2.setStrokeJoin(Paint.Join.ROUND);

            weakZoneOverlay.getItems().clear();
            for (double[] newCircle : circles) {
                CircleOverlay cir = new CircleOverlay(
                        new GeoPoint(newCircle[1], newCircle[0]),
                        (float) (newCircle[2] * engineState.distanceScale),
                        p, p2);

                weakZoneOverlay.getItems().add(cir);
            }
            mapView.redraw();
            return true;
        }
        // For each fingerprint, matches its readings against every fingerprint of the floor and
        // keeps the five best candidates. It then draws a fixed-size circle at the fingerprint,
        // more opaque the larger the RMS distance of candidates 2 to 5 from the best one.
        // pathPoints ends up holding the last fingerprint's candidates.
        case R.id.menu_robustcheck: {
            List<double[]> circles = new ArrayList<double[]>();

            for (List<Fingerprint> group : engineState.currentFloor.fingerprints) {
                for (Fingerprint fp : group) {
                    List<Fingerprint.Candidate> candidates = new ArrayList<Fingerprint.Candidate>();
                    List<Fingerprint.Candidate> candidates2 = new ArrayList<Fingerprint.Candidate>();

                    for (List<Fingerprint> group2 : engineState.currentFloor.fingerprints) {
                        for (Fingerprint fp2 : group2) {
                            Fingerprint.Candidate candidate = fp2.matchAccessPoints(fp.accessPoints,
                                    fp.apStrengths);

                            if (candidate.distance != Double.MAX_VALUE) {
                                // Candidates stay sorted by inserting at the binary-search point;
                                // a candidate that compares equal to one already present is
                                // dropped.
                                int index = Collections.binarySearch(candidates, candidate);

                                if (index < 0) {
                                    candidates.add(-index - 1, candidate);
                                }
                            }
                        }
                    }

                    engineState.pathPoints.clear();
                    int progress = 0;
                    for (Fingerprint.Candidate c : candidates) {
                        engineState.pathPoints
                                .add(new MapEngine.RoutePoint(c.lon, c.lat));

                        candidates2.add(c);

                        progress++;
                        if (progress == 5) {
                            break;
                        }
                    }

                    // Needs at least two candidates. Distances of 3 and 4 from the best, for
                    // example, give sqrt((9 + 16) / 2) ≈ 3.54, which falls in the 3 to 6 band.
                    if (candidates2.size() >= 2) {
                        double baseX = candidates2.get(0).lon;
                        double baseY = candidates2.get(0).lat;
                        int count = 0;
                        double sumOfErrorSq = 0;
                        for (Fingerprint.Candidate c : candidates2) {
                            if (count != 0) {
                                double error = engineState.scaledDistance(baseX,
                                        baseY, c.lon, c.lat);
                                sumOfErrorSq += Math.pow(error, 2);
                            }

                            count++;
                        }

                        double rmsError = Math.sqrt(sumOfErrorSq / (candidates2.size() - 1));
                        double[] newCircle = new double[3];
                        newCircle[0] = fp.x;
                        newCircle[1] = fp.y;
                        newCircle[2] = rmsError;
                        circles.add(newCircle);
                    }
                }
            }

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.FILL);

            p.setAlpha(20);
            p.setColor(Color.RED);

            p.setStrokeWidth(5);
            p.setStrokeJoin(Paint.Join.ROUND);

            Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            p2.setStyle(Paint.Style.STROKE);
            p2.setColor(Color.GREEN);
            p2.setAlpha(10);
            p2.setStrokeWidth(5);
            p2.setStrokeJoin(Paint.Join.ROUND);

            robustnessOverlay.getItems().clear();
            for (double[] newCircle : circles) {
                Paint p3 = new Paint(p);

                // the larger the RMS error, the more opaque the circle
                if (newCircle[2] >= 0 && newCircle[2] < 3)
                    p3.setAlpha(0);
                else if (newCircle[2] >= 3 && newCircle[2] < 6)
                    p3.setAlpha(10);
                else if (newCircle[2] >= 6 && newCircle[2] < 10)
                    p3.setAlpha(50);
                else if (newCircle[2] >= 10 && newCircle[2] < 15)
                    p3.setAlpha(100);
                else if (newCircle[2] >= 15 && newCircle[2] < 20)
                    p3.setAlpha(150);
                else if (newCircle[2] >= 20 && newCircle[2] < 40)
                    p3.setAlpha(250);
                else if (newCircle[2] >= 40)
                    p3.setAlpha(255);
                CircleOverlay cir = new CircleOverlay(
                        new GeoPoint(newCircle[1], newCircle[0]),
                        (float) (2 * engineState.distanceScale),
                        p3, p2);

                robustnessOverlay.getItems().add(cir);
            }
            mapView.redraw();
            return true;
        }

        // Toggles CSV logging for Go mode through isMapLoaded; it breaks instead of returning, so
        // the item also reaches the superclass.
        case R.id.menu_savecsv: {
            final MenuItem item_2 = optionsMenu.findItem(R.id.menu_savecsv);
            if (item_2.isChecked()) {
                isMapLoaded = false;
                item_2.setChecked(false);
            } else {
                isMapLoaded = true;
                item_2.setChecked(true);
            }

            break;
        }
        case R.id.menu_aboutus:
            // With showDebugLog set, the about screen is not opened.
            if (BaseActivity.showDebugLog) {
                return true;
            } else {
                startActivity(new Intent(getBaseContext(), AboutUsActivity.class));
                return true;
            }
        // Tells the filter screen whether activation is valid through the installationclient
        // extra.
        case R.id.menu_apfilter: {
            Intent intent = new Intent(getBaseContext(), APFilterActivity.class);
            if (LicenseChecker.getStatusCode(this) == 0)
                intent.putExtra("installationclient", "keyvalid");
            else
                intent.putExtra("installationclient", "keyinvalid");
            startActivity(intent);
            return true;
        }

        // Saving needs activation and at least one measurement. The picker starts in the open
        // package folder, or else in a fixed start path, and its result is handled under this menu
        // id.
        case R.id.menu_savemeas: {
            if (!checkActivation()) {
                return true;
            }

            if (measurements.size() == 0) {
                showToast("no measurement data", Toast.LENGTH_SHORT);
                return true;
            }
            Intent intent2 = new Intent(getBaseContext(), FileDialog.class);

            if (currentPackageDir != null) {
                intent2.putExtra("START_PATH", currentPackageDir.getAbsolutePath());
            } else {
                intent2.putExtra("START_PATH", "/sdcard");
            }

            intent2.putExtra("CAN_SELECT_DIR", false);
            intent2.putExtra("FORMAT_FILTER", new String[] { "csv" });
            if (LicenseChecker.activated)
                startActivityForResult(intent2, R.id.menu_savemeas);
            return true;
        }

        case R.id.menu_loadmap:
            addMapDialog.show();
            return true;

        case R.id.menu_saveas:
            startPackageSetup();
            return true;

        case R.id.menu_loadmappack:

            // Opening a package is allowed only in Build mode.
            if (currentMode != 0) {

                new AlertDialog.Builder(this)
                        .setTitle("Go to Build Mode!")
                        .setMessage(
                                "Open building package is only available in the build mode, please go to build mode first!")
                        .setPositiveButton("OK", null).show();
                return true;
            }
            showPackagePicker();
            return true;

        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops what the screen started: the beacon scanner, a changed Wi-Fi band (restored to
     * stateCode), the sound player, any recording, the scan receiver and the engine's sensing; it
     * then asks Wi-Fi to reconnect.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (wifiBleScanner != null) {
            wifiBleScanner.shutdown();
            wifiBleScanner = null;
        }

        if (isRunning) {
            isRunning = false;
            try {
                // restore the previous Wi-Fi band
                Method isTSupported = wifiManager.getClass().getMethod(
                        "setFrequencyBand", int.class, boolean.class);
                isTSupported.invoke(wifiManager, stateCode, false);

            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // The sound player is released here and recreated in onResume.
        soundPlayer.release();
        constructToggle.stopRecording();
        if (isLogging) {
            unregisterReceiver(scanReceiver);
            isLogging = false;
        }
        positioningEngine.stopSensing();

        if (wifiManager != null)
            wifiManager.reconnect();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Recreates the sound player and reads the preferences, then re-enters the current mode, which
     * registers the scan receiver again and restarts sensing in Go mode. mapFile is set before the
     * START or LOAD extras are handled, since both paths read it when not activated.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        soundPlayer = new SoundPlayer(this);
        loadPreferences();
        restoreWifiBand();
        // In Go mode isCalibrating follows the alternate-scan option.
        if (currentMode == 1) {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            if (!BaseActivity.enableAlternateScan) {
                isCalibrating = false;
            } else {
                isCalibrating = true;
            }

            enterGoMode();

        } else {
            enterBuildMode();

        }
        mapFile = getFilesDir();

        if (startExtra) {
            startExtra = false;
            startPackageSetup();
        }

        if (loadExtra) {
            loadExtra = false;
            showPackagePicker();
        }
    }

    /**
     * Places the start and end markers. The tutorial is shown until the user checks its box, which
     * is saved in the activity's preferences.
     */
    public void onStartHereButtonClick(View view) {
        mapView.placeStartMarkers();
        if (!tutorialShown) {
            final LayoutInflater li = getLayoutInflater();
            final LinearLayout tutorialView = (LinearLayout) li.inflate(R.layout.tutorial, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Tutorial");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CheckBox checkBox = (CheckBox) tutorialView.findViewById(R.id.checkBoxTutorial);
                    if (checkBox.isChecked()) {
                        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                        preferences.edit().putBoolean("tutorial_is_shown", true).commit();
                    }
                }
            });
            builder.setView(tutorialView);
            builder.show();

        }
        // Set even without the box checked, so the tutorial appears at most once per activity
        // instance unless it was saved as shown.
        tutorialShown = true;

    }

    /**
     * After confirmation, removes the paths selected by tapping from the current floor and marks
     * the fingerprints dirty, so the next save rebuilds the AP list.
     */
    public void onTrashCanClick(View view) {
        new AlertDialog.Builder(this).setTitle("Are you sure to delete " + positionHistory.size() + " fingerprint path(s)?")
                .setNegativeButton("No", null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (List<Fingerprint> group : positionHistory) {
                            engineState.currentFloor.fingerprints.remove(group);
                        }
                        findViewById(R.id.imageButtonTrashCan).setVisibility(View.INVISIBLE);
                        positionHistory.clear();
                        refreshPathOverlay();
                        refreshBeaconMarkers();
                        mapView.redraw();
                        fingerprintsDirty = true;
                    }
                }).show();
    }

    /**
     * Handles scan-result broadcasts. In Build mode it groups scans into points of scanSamples + 1
     * scans each, appending each point's lists, mean heading, moving flag and time to parallel
     * lists for finishScanPath. In Go mode each broadcast updates the track, the floor and the
     * position marker, and feeds a running measurement.
     */
    class ScanReceiver extends BroadcastReceiver {

        /**
         * scanLists, averageLevels, anyStrongFlags and pendingTimestamps grow together, one entry
         * per completed point.
         */
        public List<List<List<ScanResult>>> scanLists;
        public List<List<ScanResult>> currentScanList;
        public List<Float> averageLevels;
        public List<Boolean> anyStrongFlags;
        public List<Float> headings;
        private List<Boolean> strongFlags;
        private int sampleIndex = 0;
        private int completedScans = 0;
        private boolean waiting = false;
        private boolean firstScan = true;

        public int getScanCount() {
            return completedScans;
        }

        /**
         * Clears all per-recording lists and starts a scan; the first broadcast after this is
         * skipped and only triggers another scan.
         */
        public void resetScan() {
            firstScan = true;
            sampleIndex = 0;
            completedScans = 0;

            currentScanList = new ArrayList<List<ScanResult>>();
            scanLists = new ArrayList<List<List<ScanResult>>>();
            averageLevels = new ArrayList<Float>();
            anyStrongFlags = new ArrayList<Boolean>();
            headings = new ArrayList<Float>();
            strongFlags = new ArrayList<Boolean>();
            pendingTimestamps = new ArrayList<Long>();

            if (wifiManager != null) {
                wifiManager.startScan();
            }
        }

        @Override
        public void onReceive(Context c, Intent i) {
            // Broadcasts that arrive during the pause after a point are ignored.
            if (!waiting) {
                if (firstScan) {
                    firstScan = false;

                    if (wifiManager != null) {
                        wifiManager.startScan();
                    }
                } else {
                    if (!engineState.isLevel()) {
                        showToast(getString(R.string.do_not_rotate), Toast.LENGTH_SHORT);
                    }

                    switch (currentMode) {
                    case 0: {
                        List<ScanResult> filteredApList = apFilterScan
                                .filterVendors(wifiManager.getScanResults(), vendorDb);

                        updateApStats(filteredApList);
                        currentScanList.add(filteredApList);

                        headings.add((float) engineState.headingTracker.state.heading);
                        strongFlags.add(engineState.headingTracker.state.moving);

                        // With scanSamples 2, the scans at sampleIndex 0 and 1 only count up, and
                        // the scan at index 2 completes the point, so each point holds 3 scans.
                        if (sampleIndex == scanSamples) {
                            scanLists.add(currentScanList);
                            float headingSum = 0;
                            for (Float heading : headings) {
                                headingSum = heading + headingSum;
                            }
                            // averageLevels receives the mean of the headings recorded for this
                            // point; anyStrong is true if any sample had the moving flag set.
                            averageLevels.add(headingSum / headings.size());
                            boolean anyStrong = false;

                            for (Boolean strong : strongFlags) {
                                anyStrong = strong ? true : anyStrong;
                            }
                            anyStrongFlags.add(anyStrong);
                            // The timestamp is appended together with scanLists, so finishScanPath
                            // can pair them by index.
                            pendingTimestamps.add(System.currentTimeMillis());

                            sampleIndex = 0;
                            completedScans++;
                            if (soundEnabled) {
                                soundPlayer.play(R.raw.bloop3);
                            }

                            if (scanWaitMillis > 1000L) {
                                showToast("Move to next location", Toast.LENGTH_SHORT);

                            }
                            headings = new ArrayList<Float>();
                            strongFlags = new ArrayList<Boolean>();
                            currentScanList = new ArrayList<List<ScanResult>>();

                            // wait before the next scan so the user can move on
                            new Thread() {
                                @Override
                                public void run() {
                                    // The sleep runs on its own thread, so the broadcast handler
                                    // returns at once; waiting is set inside that thread and
                                    // cleared after the next scan is requested.
                                    waiting = true;
                                    try {
                                        Thread.sleep(scanWaitMillis);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (wifiManager != null) {
                                        wifiManager.startScan();
                                    }

                                    waiting = false;
                                }
                            }.start();
                            break;
                        }
                        sampleIndex++;
                        if (wifiManager != null) {
                            wifiManager.startScan();
                        }

                        break;
                    }
                    case 1: {
                        // With CSV logging on, each broadcast adds the engine's position to the
                        // track and appends it to the record file when there is one.
                        if (isMapLoaded) {
                            trackWriter.addPoint(
                                    positioningEngine.getLongitude(),
                                    positioningEngine.getLatitude());
                            if (recordCsvFile != null) {
                                trackWriter.appendLastPoint(recordCsvFile);
                            }
                        }
                        // The first Go-mode broadcast sets center lock and locks the map to the
                        // location.
                        if (!isScanning) {
                            mapView.setMode(SailsMapView.modeCenterLock);
                            lockMapToLocation();
                            isScanning = true;
                        }

                        ((TextView) findViewById(R.id.textViewFloorDetermine)).setText(RoomLocator.statusText);

                        RoomLocator.MatchResult mapFloor = engineState.getDetectedFloor();

                        // When the detected floor is the one shown and the tracker's variance is a
                        // number, the position marker is shown. Otherwise a center-locked map
                        // jumps to the detected floor, a free map with a valid variance offers the
                        // switch-floor button, and the position and reference markers are removed.
                        if (mapFloor != null && mapFloor.found) {
                            if (mapFloor.floorIndex + 1 == floorSpinner
                                    .getSelectedItemPosition()
                                    && !Double.isNaN(engineState.positionTracker.getVariance())) {

                                setFloorSwitchVisible(false);
                                if (!positionOverlay.getItems().contains(positionMarker))
                                    positionOverlay.getItems().add(positionMarker);
                            } else {
                                if (mapView.isCenterLocked()) {
                                    floorSpinner
                                            .setSelection(mapFloor.floorIndex + 1);
                                } else if (!Double.isNaN(engineState.positionTracker.getVariance())) {
                                    setFloorSwitchVisible(true);
                                }

                                positionOverlay.getItems().clear();
                                referenceOverlay.getItems().clear();
                            }


                            double lat = positioningEngine.getLatitude();
                            double lon = positioningEngine.getLongitude();

                            // NaN or out-of-range coordinates fail this check, so the marker keeps
                            // its last position.
                            if (Math.abs(lat) < 90 && Math.abs(lon) < 180) {
                                positionMarker.setGeoPoint(new GeoPoint(lat, lon));
                            }

                            refreshReferenceMarkers();
                            refreshLocatorMarkers();

                            if (isCalibrating)
                                mapView.redraw();


                        }
                        // While a measurement runs, each broadcast adds the marker's point; after
                        // measurementPoints samples, calling the record handler stops the
                        // measurement.
                        if (!constructToggle.isStopped) {
                            currentMeasurement.addSample(positionMarker.getGeoPoint());
                            measurementPointsCount++;
                            if (measurementPointsCount == measurementPoints) {
                                constructToggle.onClick(null);
                            }
                            break;
                        }

                        engineState.scaledDistance(positioningEngine.getLongitude(), positioningEngine.getLatitude(),
                                selectedPointMarker.getGeoPoint().longitude,
                                selectedPointMarker.getGeoPoint().latitude);
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Blinks the heart icon every 500 ms while blinkEnabled is set. It holds the activity only
     * weakly, and scheduleBlink removes any queued message first so that only one blink chain
     * runs; clearing blinkEnabled ends the chain at the next message.
     */
    static class BlinkHandler extends Handler {
        public boolean blinkEnabled = true;
        WeakReference<MainActivity> activityRef;

        BlinkHandler(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        public void scheduleBlink(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        @Override
        public void handleMessage(Message msg) {
            if (blinkEnabled) {
                if (activityRef.get() != null) {
                    if (activityRef.get().heartImage.isShown()) {
                        activityRef.get().heartImage.setVisibility(View.INVISIBLE);
                    } else {
                        activityRef.get().heartImage.setVisibility(View.VISIBLE);
                    }
                }

                scheduleBlink(500);
            }
        }

    }

    /**
     * Record/stop button. In Build mode it records a path between the start and end markers and
     * turns it into fingerprints; in Go mode it collects position samples at the selected point
     * into a measurement.
     */
    class RecordClickListener implements View.OnClickListener {
        public boolean isStartPending;
        long startTimeMillis, stopTimeMillis;
        boolean isStopped = true;
        double distanceMeters = 0.0, elapsedFactor = 0.0;

        /**
         * Forces the Wi-Fi band, starts the heading sensors and the heart blinking, resets and
         * registers the scan receiver, and stores the two markers' positions and their geodesic
         * distance for finishScanPath and the scale.
         */
        private void startRecording() {
            setWifiBand();
            engineState.headingTracker.offset = 0.0;
            engineState.startSensors();
            Toast.makeText(MainActivity.this, R.string.keep_one_step_per_second, Toast.LENGTH_LONG).show();
            blinkHandler.blinkEnabled = true;
            blinkHandler.scheduleBlink(1000);
            scanReceiver.resetScan();
            registerReceiver(scanReceiver, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            isLogging = true;
            startTimeMillis = System.currentTimeMillis();
            originPoint = new GeoPoint(mapView.startMarker.getPosition().latitude,
                    mapView.startMarker.getPosition().longitude);
            scalePoint = new GeoPoint(mapView.endMarker.getPosition().latitude,
                    mapView.endMarker.getPosition().longitude);
            distanceMeters = IndoorLocator.geodesicDistance(originPoint.longitude,
                    originPoint.latitude, scalePoint.longitude, scalePoint.latitude);
            isStopped = false;
            isStartPending = false;
            actionButton.setText(R.string.stop);
        }

        /**
         * Hides the Wi-Fi note, resets the button text, unregisters the receiver if registered and
         * shows the start-here panel again in Build mode. onPause calls it even when nothing is
         * recording; the isLogging guard then skips the unregister.
         */
        public void stopRecording() {
            final View noteView = findViewById(R.id.linearLayoutWiFiNote);

            if (noteView.getVisibility() == View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.wifihide);
                noteView.startAnimation(anim);
                noteView.setVisibility(View.INVISIBLE);
            }

            actionButton.setText(R.string.rec);
            isStopped = true;
            // Publishes the receiver's sample index for the unfinished point.
            BaseActivity.sActiveCount = scanReceiver.sampleIndex;
            if (isLogging) {
                unregisterReceiver(scanReceiver);
                isLogging = false;
            }
            heartImage.setVisibility(View.VISIBLE);
            if (currentMode == 0)
                setStartHereVisible(true);
        }

        @Override
        public void onClick(View v) {
            // Nothing happens while Wi-Fi cannot be enabled.
            if (!ensureWifiEnabled()) {
                return;
            }

            if (isStopped) {
                if (wifiBleScanner != null) {
                    stopBeaconScan();
                }

                // (1, 1) is the markers' starting point and means "not placed".
                if (!mapView.startMarker.getPosition().equals(new GeoPoint(1, 1))
                        && !mapView.endMarker.getPosition().equals(new GeoPoint(1, 1))) {
                    if (currentMode == 0) {
                        // Equal start and end positions are refused with a warning.
                        if (mapView.startMarker.getPosition().latitude == mapView.endMarker.getPosition().latitude
                                && mapView.startMarker.getPosition().longitude == mapView.endMarker.getPosition().longitude) {
                            new AlertDialog.Builder(MainActivity.this).setTitle("Warning!!")
                                    .setMessage("Please move the end point to the next location!")
                                    .setPositiveButton("OK", null).show();
                        } else {
                            beaconRecordList = new ArrayList<Fingerprint>();
                            startRecording();
                        }
                    } else if (currentMode == 1) {
                        currentMeasurement = new PositionTrack(engineState, selectedPointMarker.getGeoPoint());
                        measurementPointsCount = 0;
                        isStopped = false;
                        isStartPending = false;
                        actionButton.setText(R.string.stop);
                    }
                } else {
                    showToast("please locate start and stop point!", Toast.LENGTH_SHORT);
                }
            } else {
                stopTimeMillis = System.currentTimeMillis();
                // elapsedFactor is the elapsed seconds times 0.58: a 20 s recording gives 11.6,
                // and a marker distance of 23.2 then sets the scale to 2.0. This runs only while
                // the current floor has no fingerprints.
                elapsedFactor = (stopTimeMillis - startTimeMillis) * 0.001 * 0.58;

                if (engineState.currentFloor.fingerprints.isEmpty() && elapsedFactor != 0) {
                    engineState.setDistanceScale(distanceMeters / elapsedFactor);
                }

                if (currentMode == 0) {
                    blinkHandler.blinkEnabled = false;
                    // Zero completed points would leave finishScanPath without timestamps, so only
                    // a toast is shown.
                    if (scanReceiver.getScanCount() == 0) {
                        Toast.makeText(v.getContext(), "insufficent scan times", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(v.getContext(),
                                getString(R.string.scan_times, scanReceiver.getScanCount()), Toast.LENGTH_SHORT).show();
                        isStartPending = true;
                        finishScanPath();

                        // The first path on a floor also brings up a congratulation dialog.
                        if (engineState.currentFloor.fingerprints.size() == 1) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.good_job_title)
                                    .setMessage(R.string.good_job_msg)
                                    .setPositiveButton(R.string.ok, null).show();
                        }

                        // The markers advance for the next segment only after the path has been
                        // stored.
                        mapView.advanceMarkers();
                    }
                    engineState.stopSensors();
                    stopRecording();

                } else if (currentMode == 1) {
                    // A measurement with at least one sample is kept; a star marks the selected
                    // point either way.
                    if (currentMeasurement != null && currentMeasurement.samples.size() >= 1) {
                        measurements.add(currentMeasurement);
                        currentMeasurement = null;
                        showToast(Integer.toString(measurements.size()) + getString(R.string.measurement_points), Toast.LENGTH_LONG);
                    }
                    actionButton.setText(R.string.rec);
                    measurementOverlay.getItems().add(new DrawableUtils(selectedPointMarker.getGeoPoint(),
                            DrawableUtils.toBitmap(getResources().getDrawable(R.drawable.yellowstar))));
                    isStopped = true;
                }
            }
        }
    }
}
