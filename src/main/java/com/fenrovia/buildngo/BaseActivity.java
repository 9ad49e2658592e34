/*
 * Base Android activity for a map-based indoor positioning screen: it holds a MapEngine plus the
 * UI, sensor-buffer and setting fields that subclasses work with. onCreate inflates the layout,
 * builds the engine and links engineState to it, applies the static visibility flags, and then
 * picks WiFi (engine mode 2) or BLE (mode 32) from a saved preference. A radio-group listener
 * keeps technologyIndex, the saved preference, the engine mode and technologyListener in step
 * whenever the user switches technology. ensureWifiEnabled and ensureBluetoothEnabled report
 * whether a radio is on, and show a dialog leading to system settings when it is off. The map and
 * sensor callbacks do nothing here, so subclasses can override only what they need.
 */
package com.fenrovia.buildngo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovia.apfilter.VendorDatabase;
import com.fenrovia.sensor.SensorSource;
import com.fenrovia.engine.IndoorLocator;
import com.fenrovia.engine.Fingerprint;
import com.fenrovia.engine.MapEngine;
import com.fenrovia.engine.TrackWriter;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.DrawableUtils;
import com.fenrovia.engine.overlay.OverlayContainer;
import com.fenrovia.engine.overlay.ScreenScale;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity{	
	/** positioning engine */
    public MapEngine positioningEngine;
    
    /** debug log */
    public static boolean showDebugLog = false;
    
    public static boolean keepScreenOn = false;
    
    /** alternate scan enabled */
    public static boolean enableAlternateScan = false;

    /** floor estimation view */
    public static boolean showFloorDetermine = false;

    /** smart heading */
    public static boolean showSmartHeading = false;
    
    /** show technology selector */
    public static boolean showTechSelector = true;
    
    /** BLE beacon log view */
    public static boolean showBeaconLog = false;

    /** enable log service */
    public static boolean logEnabled = false;
    
    /** the engine's state: building, floor and position */
    public IndoorLocator engineState;


    /** default map directory on external storage */
    final static String MAP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SAILSMap";
    /** default map data file */
    final static String MAP_FILE_PATH = MAP_DIR + "/fet1f.map";
    /** default rendering config file */
    final static String RENDER_XML_PATH = MAP_DIR + "/render.xml";

    /**
     * Always returns true in this class.
     */
    public boolean isAvailable() {
        return true;
    }
    
    /**
     * Returns 0, the value that currentMode uses for Build mode according to its field comment.
     */
    public int getDefaultMode() {
        return 0;
    }

    /** toast for displaying message */
    public Toast toast = null;
    
    boolean isActive;
    
    int statusIndex;
    
    /**
     * Static, so these counters are shared by every instance of this class and its subclasses in
     * the process.
     */
    static int sInstanceCount = 0;
    static int sActiveCount;
    
    boolean isFirstLaunch = true;
    
    boolean isFirstUpdate = true;
    
    /** mapdata file */
    File mapFile = null;
    
    /** scanner that finds the map's beacons */
    WifiBleScanner wifiBleScanner = null;
    
    /** writer of the located track */
    TrackWriter trackWriter = new TrackWriter();

    /** measurements taken in Go mode */
    List<PositionTrack> measurements = new ArrayList<PositionTrack>();
    
    /** access point vendors */
    VendorDatabase vendorDb = null;
    
    DrawableUtils positionMarker;
    DrawableUtils selectedPointMarker;
    
    /** indicate whether scan is running */
    boolean isScanning = false;

    /** indicate whether update is paused */
    boolean isPaused = false;
    
    /** interval between sensor scans */
    int scanIntervalSec = 2;
    
    /** interval between sensor reports */
    int reportIntervalSec = 2;
    
    /** milliseconds interval for scan result timeout */
    long scanTimeoutMs = 3500;
    
    /** indicate whether user is manually calibrating the map */
    boolean isCalibrating = false;
    
    /** indicate whether to center map on current position */
    boolean isAutoScroll = true;
    
    /** history of fingerprint samples */
    List<List<Fingerprint>> positionHistory = new ArrayList<List<Fingerprint>>(); 

    /** 0 in Build mode, 1 in Go mode */
    int currentMode = 0;
    
    /** max history to store */
    int maxHistory = 5;
    
    /** number of samples received */
    int sampleCount = 0;
    
    /** origin geopoint */
    GeoPoint originPoint = new GeoPoint(1.0, 1.0);
    
    /** scale geopoint */
    GeoPoint scalePoint = new GeoPoint(1.0, 1.0);
    
    /** wifi scan */
    OverlayContainer wifiBuffer = new OverlayContainer();
    
    /** ble scan */
    public OverlayContainer bleBuffer = new OverlayContainer();
    
    /** azimuth bearing */
    OverlayContainer rotationBuffer = new OverlayContainer();
    
    /** magnetometer */
    OverlayContainer magnetBuffer = new OverlayContainer();
    
    /** barometer */
    OverlayContainer pressureBuffer = new OverlayContainer();
    
    OverlayContainer gyroBuffer = new OverlayContainer();
    
    /**
     * Not assigned in this class; it must be set before ensureWifiEnabled runs, because that
     * method dereferences it.
     */
    public WifiManager wifiManager;
    
    /*******************************************************
     * View Element
     *******************************************************/
    /** buttons and views */
    Button actionButton;    
    RadioButton radioOptionA;
    RadioButton radioOptionB; 
    ImageButton menuButton;
    Menu optionsMenu;
    ImageButton recordButton;
    boolean isRecording;
    boolean isMapChanged = false;
    LinearLayout rootLayout;
    /** status display */
    Toast statusToast;
    /** light for sensor status */
    ImageView statusImage;
    /** beacon log display */
    TextView beaconLogView;
    public RadioGroup technologyRadioGroup;
    RadioButton wifiRadioButton;
    RadioButton bleRadioButton;
    /** sound player */
    MediaPlayer soundPlayer;
    List<Long> pendingTimestamps;
    List<Long> completedTimestamps;
    
    
    /** map directory */
    File mapDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SAILSMap");
    
    Toast infoToast = null;
    boolean isLogging = false;
    boolean isCompassOn = false;
    boolean isSmoothing = true;
    boolean isMapLoaded = false;
    
    OverlayContainer accelBuffer = new OverlayContainer();
    OverlayContainer orientationBuffer = new OverlayContainer();
    
    /** map long-press callback, no-op by default */
    public void onMapLongPress(int x, int y) {
    }

    /** map tap callback, no-op by default */
    public void onMapTap(int x, int y) {
    }

    /** sensor accuracy callback, no-op by default */
    public void onSensorAccuracy(int sensorType, int accuracy) {
    }
        
        /**
         * Receives technologyIndex after the user changes the selection: 0 for WiFi, 1 for BLE.
         */
        interface TechnologyListener {
        	void onTechnologySelected(int techIndex);
        }
         /**
          * Must be set before the user changes the radio selection, since the change handler calls
          * it without a null check.
          */
         TechnologyListener technologyListener = null;
         void setTechnologyListener(TechnologyListener l) {
             technologyListener = l;
         }
       
        /**
         * 0 when WiFi is selected and 1 for BLE; set from the saved preference in onCreate and
         * again on each radio change.
         */
        int technologyIndex;
        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            
            // Stored in a static field so ScreenScale users can read the display density (for
            // example 2.0 on an xhdpi screen) without a Context.
            ScreenScale.scale = getResources().getDisplayMetrics().density;
            // Must come before the findViewById calls below, which would otherwise return null.
            setContentView(R.layout.activity_main);
            
            // The engine is given this activity, so it is tied to this activity's lifetime.
            positioningEngine = new MapEngine(this);
            // engineState points to the engine's own locator, so this must run after
            // positioningEngine is created. Changes made through engineState apply to that
            // engine.
            engineState = positioningEngine.engineState;
            
            beaconLogView = (TextView) findViewById(R.id.beaconLog);
            
            wifiRadioButton = (RadioButton) findViewById(R.id.WiFi_radioButton);
            bleRadioButton = (RadioButton) findViewById(R.id.BTLE_radioButton);
            
            technologyRadioGroup = (RadioGroup) findViewById(R.id.technologyRadioGroup);
            
            // The static flags are read only here, so changing them later has no effect until the
            // activity is created again.
            if (showFloorDetermine) {
                findViewById(R.id.textViewFloorDetermine).
                setVisibility(View.VISIBLE);
            }
            
            if (showSmartHeading) {
                // The engine's locator gets this TextView, so engine-side code can write heading
                // text into it.
                engineState.debugText = (TextView) findViewById(R.id.textViewSmartHeading);
                engineState.debugText.setVisibility(View.VISIBLE);
            }
            
            if (!showTechSelector) {
                technologyRadioGroup.setVisibility(View.GONE);
            }
            
            if (!showBeaconLog) {
                // INVISIBLE keeps the log's space in the layout, whereas GONE, used for the radio
                // group, removes it.
                beaconLogView.setVisibility(View.INVISIBLE);
            } 
            
            /** Bluetooth LE needs API level 18; below that only WiFi is offered. */
            boolean bluetoothIssue = android.os.Build.VERSION.SDK_INT < 18;
            // BLE needs API 18, so on older devices BLE cannot be chosen and the selector is
            // hidden; the default below then falls to WiFi.
            if (bluetoothIssue) {
                bleRadioButton.setClickable(false);
                technologyRadioGroup.setVisibility(View.GONE);
            }
            
            // getPreferences is private to this activity class, so the choice survives restarts
            // but is not shared with other activities.
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            // The default is bluetoothIssue: with nothing saved, API 17 or lower gives true (WiFi)
            // and API 18 or higher gives false (BLE). A stored true always means WiFi.
            if (prefs.getBoolean("technologyRadioGroup", bluetoothIssue)) {
                // check() runs before the listener is registered, so this initial selection does
                // not fire the handler or reach the unset technologyListener.
                technologyRadioGroup.check(wifiRadioButton.getId());
                technologyIndex = 0;
                /** use WIFI to locate */
                positioningEngine.setMode(2);
                Log.i("BaseActivity","WIFI_GFP_IMU");
                
            } else {
                technologyRadioGroup.check(bleRadioButton.getId());
                technologyIndex = 1;
                /** use BLE Beacons to locate */
                positioningEngine.setMode(32);
                Log.i("BaseActivity","BLE_GFP_IMU");
            }
            
         // register handler for technology radio button
            technologyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                // Each branch updates the index, then the engine mode, then the preference, then
                // notifies the listener; the listener therefore sees the new mode already applied.
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    switch (checkedId) {
                        case R.id.WiFi_radioButton:
                            technologyIndex = 0;
                            /** set to WiFi */
                            positioningEngine.setMode(2);
                            // commit() writes synchronously; true here matches the value read in
                            // onCreate as meaning WiFi.
                            prefs.edit().putBoolean("technologyRadioGroup", true).commit();
                            technologyListener.onTechnologySelected(technologyIndex);
                            Log.i("BaseActivity","WIFI_GFP_IMU");
                            break;
                        case R.id.BTLE_radioButton:
                            technologyIndex = 1;
                            /** set to BTLE */
                            positioningEngine.setMode(32);
                            // false is stored for BLE, so the next onCreate selects BLE.
                            prefs.edit().putBoolean("technologyRadioGroup", false).commit();
                            technologyListener.onTechnologySelected(technologyIndex);
                            Log.i("BaseActivity","BLE_GFP_IMU");
                            break;
                    }
                }
            });
            
            // Logs the device's identity, which helps link positioning behaviour to particular
            // hardware.
            Log.i("Model",Build.MODEL);
            Log.i("Manufacturer",Build.MANUFACTURER);
            Log.i("Product",Build.PRODUCT);

            	            
        }
   
        @Override
        protected void onPause() {
        	super.onPause();
        	// A released MediaPlayer cannot be used again, so any code that plays sounds after
        	// resume needs a new player.
        	if (soundPlayer != null) {
        		soundPlayer.release();;
        	}
        	}
	   
	    /** check WIFI availability */
		boolean ensureWifiEnabled() {
			    // When WiFi is already on, the dialog is skipped and the final return gives true.
			    if (!wifiManager.isWifiEnabled()) {

			        new AlertDialog.Builder(this)
			        .setTitle("Warning!!")
			        .setMessage("Please turn on WiFi.")
			        .setPositiveButton("Go WiFi Setting",
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int whichButton) {
			                        // Opens the system WiFi settings page; the app does not wait
			                        // for a result.
			                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			                    }
			                })
			        .setNegativeButton("Cancel",
			                new DialogInterface.OnClickListener() {
			                    // Cancel only dismisses the dialog; the caller sees false from the
			                    // return below.
			                    public void onClick(DialogInterface dialog, int whichButton) {
			                    }
			                })
			            .show();
			        // show() does not block, so this runs at once and normally returns false; a
			        // change the user makes in settings is only seen by a later call.
			        return wifiManager.isWifiEnabled();
			    }

			    return wifiManager.isWifiEnabled();
			}

	    /** check Bluetooth availability **/
	    @TargetApi(18) 
	    boolean ensureBluetoothEnabled() {
			// BluetoothManager exists from API 18, which is why the method is annotated for that
			// level; callers below 18 must not reach it.
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		    // Uses the default adapter from the manager; the dialog below mirrors the WiFi prompt.
		    if (!bluetoothManager.getAdapter().isEnabled()) {
		        new AlertDialog.Builder(this)
		        .setTitle("Warning!!")
		        .setMessage("Please turn on Bluetooth.")
		        .setPositiveButton("Go BT Setting",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                        // Opens the system Bluetooth settings page without waiting for the
		                        // user's choice.
		                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
		                    }
		                })
		        .setNegativeButton("Cancel",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    }
		                })
		            .show();
		        // As with WiFi, this returns immediately after the non-blocking dialog opens, so
		        // it normally gives false.
		        return bluetoothManager.getAdapter().isEnabled();
		    }

		    // Reached only when the adapter was already enabled at the check above.
		    return bluetoothManager.getAdapter().isEnabled();
		}
	    
	  
	    /** sensor source */
	    SensorSource sensorSource;
	    
	 }
