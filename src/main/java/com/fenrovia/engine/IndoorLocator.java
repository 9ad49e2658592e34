/*
 * Runs an Android indoor-positioning engine. It loads building and beacon data from XML, turns
 * WiFi scan broadcasts and BLE scanner callbacks into floor matches, and feeds filtered readings
 * into the position tracker, while accelerometer, gyroscope and magnetometer events drive the
 * heading tracker. Many fields alias collections of activeDataset.currentFloor, so resetToDefault
 * must rebind them whenever the dataset or floor object changes. startTracking registers sensors
 * and starts WiFi scanning, beacon scanning or both, depending on the bit flags in enabledModes;
 * stopTracking undoes these steps and restores the WiFi band. Floor switches reset the trackers,
 * and a main-thread timeout reports when no position arrives in time.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Root engine class for indoor location. Use instances of this class to feed
 * responses from WiFi and other sources to the indoor location algorithm.
 */
public class IndoorLocator implements SensorEventListener
{
  private static final String TAG = IndoorLocator.class.getSimpleName();

  /** Minimum time in milliseconds before the same nearest beacon is reported again. */
  static long switchIntervalMillis = 60000L;

  /** Bit flags of the enabled location modes. */
  int enabledModes;

  /**
   * One entry per whole degree of the tilt direction computed in updateHeading, recreated when
   * magnetometer accuracy falls below 2: 0 means not yet covered, 1 means tilted past 20 degrees,
   * 2 means tilted past 45 degrees.
   */
  private Integer[] headingBins;

  /** The current WiFi location match result. */
  private WifiLocator.WifiResult wifiResult;
  /** The current BLE beacon location match result. */
  private RoomLocator.MatchResult beaconResult;
  /**
   * Set only when startTracking changed the WiFi band through reflection; stopTracking restores
   * savedBand and clears it only in that case.
   */
  private boolean bandChanged;

  private SensorManager sensorManager;
  private WifiManager wifiManager;
  /**
   * Copy of the latest accelerometer values; updateHeading and isLevel read it too, and it stays
   * null until the first accelerometer event.
   */
  private float[] accelValues;
  /**
   * hasAccel, gyroReady and magReady mark which sensors have reported since the last fused set;
   * onSensorChanged clears all three after a successful fusion step.
   */
  private boolean hasAccel;
  private float[] gyroValues;
  private boolean gyroReady;
  private float[] magValues;
  /**
   * Set by updatePathHeading when it took a calibration angle from a fingerprint, or when flag
   * 2048 forces the angle to 0.
   */
  boolean magCalibrated;
  private boolean magReady;

  public double prevLatitude;
  public double prevLongitude;
  public double rawLatitude;
  public double rawLongitude;

  /**
   * When set, a failed WiFi or beacon match falls back to fallbackFloor instead of clearing
   * matchedFloor.
   */
  boolean keepLastFix = false;
  /**
   * Route used by locateByBeacons to place the tracker after a beacon-detected floor change; null
   * skips that placement.
   */
  List<MapEngine.RoutePoint> routeNodes = null;
  /**
   * With lastResetTime, makes updateHeading wait until 180000 ms have passed since the previous
   * reset before it restarts the calibration display.
   */
  boolean resetPending = false;
  long lastResetTime = 0L;
  MapEngine.ProgressListener progressListener = null;

  public GpsLocator gpsLocator = null;
  public boolean ready = false;
  /**
   * Time of the last beacon-driven switch between two known floors; onBeaconScan ignores readings
   * for 2000 ms after it.
   */
  private long lastSwitchTime = 0L;
  FloorTransition floorTransition = FloorTransition.NO_FLOOR_CHANGE;

  public List<MapEngine.RoutePoint> pathPoints = new ArrayList<>();
  public List<AccessPoint> ignoredAccessPoints = new ArrayList<>();
  public Fingerprint.Candidate closestCandidate;
  public double referenceLatitude, referenceLongitude;
  public Fingerprint.FingerprintListener positionListener = null;
  private int savedBand = 0;
  FloorMap fallbackFloor = null;
  boolean nearbyFloorFound = false;
  public boolean running = false;
  public Navigator activeDataset = new Navigator("0", "Initialize");
  /**
   * These fields alias collections and values of activeDataset.currentFloor taken at construction;
   * replacing activeDataset or its floor leaves them pointing at the old objects until
   * resetToDefault rebinds them.
   */
  public FloorMap currentFloor = activeDataset.currentFloor;
  TreeSet<WifiNetwork> networks = currentFloor.networks;
  List<WifiNetwork> networkList = currentFloor.networkList;
  public List<AccessPoint> accessPoints = currentFloor.wifiAps;
  public List<Beacon> beacons = currentFloor.btAps;
  List<Station> areas = currentFloor.features;
  List<SignalEstimator> candidates = new ArrayList<>();
  TreeSet<SignalEstimator> estimatesByName = currentFloor.estimatesByName;
  TreeSet<SignalEstimator> estimatesByMac = currentFloor.estimatesByMac;
  List<Graph.GraphNode> nodes = currentFloor.nodes;
  /**
   * Floor picked by the latest WiFi or beacon match, or null after a miss unless keepLastFix is
   * set; feedWifiScans and onBeaconScan feed the tracker only while it is non-null and loaded.
   */
  FloorMap matchedFloor = null;
  /**
   * Divisor applied by scaledDistance; on a floor switch it takes matchedFloor.mapScale when
   * autoSwitch is set.
   */
  public double distanceScale = currentFloor.mapScale;
  MapEngine.BeaconStatus beaconStatus = MapEngine.BeaconStatus.STRONG_BEACON_SIGNAL;
  MapEngine.StatusListener statusListener = null;
  public float initialAngle = currentFloor.mapOrientation;
  int zoomLevel = 19;
  double offsetX = 0.0;
  double offsetY = 0.0;
  float offsetHeading = 0.0F;
  boolean dataLoaded = false;

  /** Parameter estimator for the trace heading and radius. */
  TraceEstimator traceEstimator = new TraceEstimator(this);

  /** Parameter estimator for location targeting. */
  public TargetPlanner targetPlanner = new TargetPlanner(this);

  /**
   * The map matching engine. This maintains the estimated location and adjusts
   * it for each of the available input streams.
   */
  public PositionTracker positionTracker = new PositionTracker(this);

  public HeadingTracker headingTracker = new HeadingTracker(this);

  public TriLateration triLateration = new TriLateration(this);

  public TargetPlanner.PlanResult planResult = null;

  private Graph.GraphNode pendingResult = null;
  private List<MapEngine.RoutePoint> pendingEntries = null;
  private boolean firstRun = true;
  private float[] rotationMatrix = new float[9];
  private float[] inclinationMatrix = new float[9];
  boolean flagPending = false;
  /**
   * magAccuracy and prevAccuracy both start at Integer.MAX_VALUE, so updateHeading sees no
   * accuracy change until a magnetometer event stores a real value.
   */
  private int magAccuracy = Integer.MAX_VALUE;
  private int prevAccuracy = Integer.MAX_VALUE;
  private float[] orientation = new float[3];
  boolean hasGyroscope = false;
  boolean hasMagnetometer = false;
  /**
   * When set, a floor switch also adopts the new floor's scale, and readings are fed even when
   * matchedFloor differs from currentFloor.
   */
  boolean autoSwitch = true;
  public File vectorMapFile = null;
  public File jpgMapFile = null;
  /**
   * Guards against registering or unregistering scanReceiver twice; feedWifiScans also requires
   * it, so WiFi results stop reaching the tracker once scanning stops.
   */
  private boolean receiverRegistered = false;
  /**
   * Set by startTracking and cleared by stopTracking; both return at once when it already has the
   * wanted value.
   */
  boolean tracking = false;
  /**
   * Passed to RoomLocator.locate with each beacon scan.
   */
  ArrayList<Station> candidateAreas = new ArrayList<>();
  ArrayList<Station> visibleAreas = new ArrayList<>();
  ArrayList<Station> currentAreas = new ArrayList<>();
  ArrayList<Station> enteredAreas = new ArrayList<>();
  ArrayList<Station> leftAreas = new ArrayList<>();
  MapEngine.BuildingListener buildingListener = null;
  MapEngine.MessageListener messageListener = null;
  MapEngine.ReadyListener readyListener = null;
  /** Areas that reset the camera zoom, and the camera and zone state of RoomLocator's rules. */
  List<Station> geofences = new ArrayList<>();
  Camera camera = new Camera();
  boolean zoneStarting = false;
  boolean zoneEnding = false;
  /** Set while MapEngine runs the simulated position (mode 8192). */
  boolean autoUpdate = false;
  /** While set, MapEngine's snapped position is the plain position. */
  boolean suppressUpdates = false;

  static class Camera
  {
    float zoomValue;
    double bearingValue;
  }
  /**
   * isReady compares these two counts; both start at 0, so a fresh locator reports ready.
   */
  int readyCount = 0;
  int totalCount = 0;
  boolean sensorsOn = false;
  MapEngine.EngineListener locationCallback = null;
  /**
   * timeoutEnabled turns the locating timeout on; timeoutFired is set once a position is found so
   * timeoutTask does nothing; lastTimeoutStart is added to the 5000 ms delay.
   */
  boolean timeoutEnabled = false;
  boolean timeoutFired = false;
  long lastTimeoutStart = 0L;
  /**
   * Created with the looper of the constructing thread, so timeoutTask runs on that thread.
   */
  Handler mainHandler = new Handler();

  /**
   * Posted by startLocating; if no position arrived before it runs, it notifies locationCallback
   * and may stop tracking.
   */
  Runnable timeoutTask = new Runnable() {
    @Override
    public void run() {
      if(!timeoutFired){ // beacon/wifi unavailable
        if(locationCallback != null) locationCallback.onLocationTimeout();

        // Removes any other pending copy of this task so the timeout fires at most once per start.
        mainHandler.removeCallbacks(timeoutTask);
        // Tracking is stopped only when neither flag 256 nor flag 2048 is set in enabledModes.
        if(!hasFlag(256) && !hasFlag(2048))
          stopTracking();
      }
    }
  };

  /**
   * Bridges BeaconScanner callbacks to this locator; startLocating installs it and stopLocating
   * removes it. Timeouts from the scanner are ignored.
   */
  BeaconScanner.ScanListener scanListener = new BeaconScanner.ScanListener()
  {
    @Override
    public void onTimeout()
    {
    }

    @Override
    public void onBeaconsUpdated(List<SmoothedValue> readings)
    {
      IndoorLocator.this.onBeaconScan(readings);
    }

    @Override
    public void onResultsReady(List<Beacon> readings)
    {
      updateBeacons(readings);
    }

    @Override
    public void onGroupsReady(List<List<SmoothedValue>> readings)
    {
      onTrilateration(readings);
    }
  };

  /**
   * Beacon last reported to buildingListener; updateBeacons uses it to suppress repeated reports
   * of the same beacon.
   */
  Beacon lastBeacon = null;
  MapEngine.RouteListener headingListener = null;
  boolean headingReady = false;
  /**
   * Low-pass filtered components of the normalized accelerometer vector, kept across calls of
   * updateHeading.
   */
  double smoothX = 0.0;
  double smoothY = 0.0;
  double smoothZ = 0.0;

  /**
   * Holds only a weak reference back to this locator, so pending scan messages do not keep it
   * alive.
   */
  private ScanScheduler scanScheduler = new ScanScheduler(this);

  /** The receiver for WiFi scanner results. */
  private WifiScanReceiver scanReceiver = new WifiScanReceiver();

  public List<MapEngine.Bounds> nearbyNodes = null;
  public TextView debugText = null;
  /**
   * Counts fused sensor sets so debugText is refreshed on every sixth one.
   */
  private int displayCounter = 0;
  /**
   * Complete sensor sets are skipped until warmupCounter exceeds warmupThreshold.
   */
  public int warmupCounter = 0;
  public int warmupThreshold = 0;

  /**
   * While true, sensor events are ignored by the location engine.
   */
  boolean sensorPaused = false;

  public MapEngine.NavigationListener navigationListener = null;
  /**
   * Used for system services and receiver registration; if it is an Activity it is also published
   * to RoomLocator.
   */
  final Context context;
  public BeaconScanner wifiScanner;

  public IndoorLocator(Context context)
  {
    this.context = context;
    // Fingerprint.locator and RoomLocator.activity are static, so the most recently constructed
    // locator replaces any earlier one there.
    Fingerprint.locator = this;
    wifiScanner = new BeaconScanner(this);
    if(this.context instanceof Activity)
    {
      RoomLocator.activity = (Activity) context;
    }
  }

  public static double bearing(double startLon, double startLat, double endLon,
      double endLat)
  {
    // Planar approximation in degrees, clockwise from north: the longitude difference is scaled by
    // cos(endLat) and the latitude difference is the other leg. Example: from (lon 0, lat 0) to
    // (lon 1, lat 0) gives atan2(1, 0) = 90.
    return Math.toDegrees(Math.atan2((endLon - startLon) * Math.cos(Math.toRadians(endLat)),
        endLat - startLat));
  }

  /**
   * Skips unknown XML elements.
   *
   * @param parser
   *            the reader for the XML source
   * @throws IOException
   *             in case of an error in reading the source
   * @throws XmlPullParserException
   *             in case of an error in processing the XML
   */
  private void skipElement(XmlPullParser parser)
      throws IOException, XmlPullParserException
  {
    // Must be called on a START_TAG; it counts nesting and returns on the matching END_TAG.
    // Example: for <a><b/></a>, depth goes 1, 2 at b's start, 1 at b's end, 0 at a's end.
    if (parser.getEventType() != XmlPullParser.START_TAG)
    {
      throw new IllegalStateException();
    }
    int depth = 1;
    while (depth != 0)
    {
      switch (parser.next())
      {
        case XmlPullParser.END_TAG:
          --depth;
          break;
        case XmlPullParser.START_TAG:
          ++depth;
          break;
      }
    }
  }

  /**
   * Distance in meters on the WGS 84 ellipsoid (Vincenty's inverse formula).
   */
  public static float geodesicDistance(double startLon, double startLat, double endLon, double endLat){
    double a = 6378137, b = 6356752.3142; // WGS 84 major and minor axis
    // Flattening of the ellipsoid, from the two axes.
    double f = (a - b) / a;
    // Second eccentricity squared; multiplied by cos^2(alpha) it gives uSq for the series
    // coefficients A and B.
    double ePrimeSq = (a * a - b * b) / (b * b);
    double lambdaBase = 0.017453292519943295 * endLon - 0.017453292519943295 * startLon;
    // Reduced latitudes on the auxiliary sphere, shrinking tan(latitude) by (1 - f).
    double u1 = Math.atan(Math.tan(0.017453292519943295 * startLat) * (1.0 - f));
    double u2 = Math.atan(Math.tan(0.017453292519943295 * endLat) * (1.0 - f));
    double cosU1 = Math.cos(u1);
    double cosU2 = Math.cos(u2);
    double sinU1 = Math.sin(u1);
    double sinU2 = Math.sin(u2);
    double cosU1cosU2 = cosU1 * cosU2;
    double sinU1sinU2 = sinU1 * sinU2;

    double lambda = lambdaBase;
    double deltaSigma = 0;
    double sigma = 0;
    double A = 0;
    // Iterates the longitude difference on the auxiliary sphere at most 20 times; without
    // convergence the last sigma and deltaSigma are used.
    for(int i=0; i<20; i++){
      double cosLambda = Math.cos(lambda);
      double sinLambda = Math.sin(lambda);
      double term1 = cosU2 * sinLambda;
      double term2 = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
      double sinSigma = Math.sqrt(term1 * term1 + term2 * term2);
      double cosSigma = sinU1sinU2 + cosLambda * cosU1cosU2;
      sigma = Math.atan2(sinSigma, cosSigma);

      double sinAlpha;
      // Coincident points give sinSigma 0; sinAlpha is set to 0 to avoid dividing by zero.
      if (sinSigma == 0.0) sinAlpha = 0.0;
      else sinAlpha = cosU1cosU2 * sinLambda / sinSigma;
      double cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
      double cos2SigmaM;
      // cosSqAlpha is 0 for lines along the equator, where the cos2SigmaM term is taken as 0.
      if (cosSqAlpha == 0.0) cos2SigmaM = 0.0;
      else cos2SigmaM = cosSigma - 2.0 * sinU1sinU2 / cosSqAlpha;
      double uSq = cosSqAlpha * ePrimeSq;
      A = 1.0 + uSq / 16384.0 * (4096.0 + (-768.0 + (320.0 - 175.0 * uSq) * uSq) * uSq);
      double B = (uSq * (-128.0 + (74.0 - 47.0 * uSq) * uSq) + 256.0) * (uSq / 1024.0);
      double C = f / 16.0 * cosSqAlpha * ((4.0 - cosSqAlpha * 3.0) * f + 4.0);
      double cos2SM2 = cos2SigmaM * cos2SigmaM;
      deltaSigma = (((-1.0 + 2.0 * cos2SM2) * cosSigma - (cos2SM2 * 4.0 + -3.0)
          * (B / 6.0 * cos2SigmaM * (-3.0 + 4.0 * sinSigma * sinSigma)))
          * (B / 4.0) + cos2SigmaM) * (B * sinSigma);
      double lambdaNext = lambdaBase
          + ((cos2SigmaM + cosSigma * C * (-1.0 + 2.0 * cos2SigmaM * cos2SigmaM)) * (sinSigma * C) + sigma)
          * (sinAlpha * ((1.0 - C) * f));
      // Stops once the relative change of lambda is below 1e-12.
      if(Math.abs((lambdaNext - lambda) / lambdaNext) < 1e-12){
        break;
      }
      lambda = lambdaNext;
    }

    // Distance = b * A * (sigma - deltaSigma); a and b are in meters, so the result is meters,
    // narrowed to float.
    return (float)((sigma - deltaSigma) * (A * b));
  }

  private WifiLocator.WifiResult locateByWifi(List<ScanResult> wifis)
  {
    // Matches the scan against the whole dataset; the result is also cached in wifiResult for
    // getWifiResult and getDetectedFloor.
    wifiResult = WifiLocator.locate(activeDataset, wifis);
    if(wifiResult.found){ //was found
      // Only a change of floor triggers the announcement, fingerprint loading, scale update and
      // tracker resets; repeated matches on the same floor do nothing here.
      if(matchedFloor != wifiResult.floor){ //and is different building
        matchedFloor = wifiResult.floor;
        if(messageListener != null) messageListener.onMessage(matchedFloor.dirName);

        //this building is not used before
        if(!matchedFloor.isLoaded()) try{
          // Loading is asynchronous, so feedWifiScans keeps skipping this floor until isLoaded
          // reports true.
          matchedFloor.loadFingerprintsAsync((Handler) null);
        }catch(Exception e){
          e.printStackTrace();
        }
        if(autoSwitch) distanceScale = matchedFloor.mapScale;
        // With nearbyFloorFound set, the trackers keep their state across the switch.
        if(!nearbyFloorFound){
          targetPlanner.reset();
          positionTracker.reset();
          headingTracker.reset();
        }
      }
    }
    else{ //not found
      // A miss keeps fallbackFloor only when keepLastFix is set. A null match stops
      // feedWifiScans and onBeaconScan from feeding the tracker.
      if(keepLastFix) matchedFloor = fallbackFloor;
      else matchedFloor = null;
    }
    return wifiResult;
  }

  private RoomLocator.MatchResult locateByBeacons(List<SmoothedValue> readings)
  {
    // Besides the match result, RoomLocator.locate receives candidateAreas.
    beaconResult = RoomLocator.locate(activeDataset, readings, candidateAreas);
    if(beaconResult.found){ //was found
      if(matchedFloor != beaconResult.target){ //and is different building
        // lastSwitchTime is not set on the first match from no floor, so that first fix is not
        // held back by onBeaconScan's 2000 ms pause.
        if(matchedFloor != null) lastSwitchTime = System.currentTimeMillis();

        matchedFloor = beaconResult.target;

        if(messageListener != null) messageListener.onMessage(matchedFloor.dirName);

        //this building is not used before
        if(!matchedFloor.isLoaded()) try{
          matchedFloor.loadFingerprintsAsync((Handler) null);
        }catch(Exception e){
          e.printStackTrace();
        }
        if(autoSwitch) distanceScale = matchedFloor.mapScale;
        if(!nearbyFloorFound){
          // Start from the route point following the one on the new floor.
          boolean findFlag = false;
          if(routeNodes != null){
            for (int i=0; i<routeNodes.size(); i++){
              if(routeNodes.get(i).floorId == matchedFloor.index){
                MapEngine.RoutePoint pt = routeNodes.get(i);
                if(i < routeNodes.size() - 1){
                  pt = routeNodes.get(i + 1);
                }
                positionTracker.setPosition(pt.lat, pt.lon);
                // Only a reset request is made here, so the planner resets later, while the
                // position just set is kept.
                targetPlanner.requestReset();
                findFlag = true;
                break;
              }
            }
          }
          // Without a route point on the new floor, planner and tracker start over; headingTracker
          // is not reset on this path.
          if(!findFlag){
            targetPlanner.reset();
            positionTracker.reset();
          }
        }
      }
    }
    else{ //not found
      if(keepLastFix) matchedFloor = fallbackFloor;
      else matchedFloor = null;
    }
    return beaconResult;
  }

  // Feeding WiFi input.
  private void feedWifiScans(List<List<ScanResult>> scans)
  {
    // Feeds only when a floor is matched, the receiver is registered, the floor's fingerprints are
    // loaded, and either autoSwitch is set or the match is the current floor.
    if(matchedFloor != null && receiverRegistered
        && matchedFloor.isLoaded()
        && matchedFloor.hasFingerprints()
        && (autoSwitch || currentFloor == matchedFloor)){

      List<List<ScanResult>> filtered = new ArrayList<>();
      for(List<ScanResult> wifis: scans){
        // Each scan is filtered through the matched floor's WiFi index with 20 as the filter
        // argument before it reaches the tracker.
        filtered.add(matchedFloor.wifiIndex.filter(wifis, 20));
      }

      // The Wifi-specific update method.
      positionTracker.updateFromWifi(filtered);
    }
  }

  /* ================================================================================ *
   * Methods: debugging
   * ================================================================================ */

  private String buildDebugText()
  {
    // Builds a multi-line snapshot of heading-fusion, planner and tracker values for debugText;
    // most values are rounded, while the magnetic total and inclination are shown unrounded.
    String text = "compassDegree:" + Double.toString(Math.round(headingTracker.gyroFusion.compassDegree)) + "\r\n";
    text += "CalCompassDegree:" + Double.toString(Math.round(headingTracker.gyroFusion.calCompassDegree)) + "\r\n";
    text += "complementaryDegree:" + Double.toString(Math.round(headingTracker.gyroFusion.complementaryDegree)) + "\r\n";
    text += "gyroDegree:" + Double.toString(Math.round(headingTracker.gyroFusion.gyroDegree)) + "\r\n";
    text += "MagCalAngle:" + Double.toString(Math.round(headingTracker.magCalAngle)) + "\r\n";
    text += "TraceAngle:" + Double.toString(Math.round(traceEstimator.traceAngle)) + "\r\n";
    text += "TriLaterationWiFiDegree:" + Double.toString(Math.round(headingTracker.wifiHeading)) + "\r\n";
    text += "gyroOmaga:" + Double.toString(Math.round(headingTracker.gyroFusion.gyroOmega)) + "\r\n";
    text += "MagOmaga:" + Double.toString(Math.round(headingTracker.gyroFusion.magOmega)) + "\r\n";
    text += "OmagaDifference:" + Double.toString(Math.round(headingTracker.gyroFusion.omegaDifference)) + "\r\n";
    text += "TotalMag(15~85):" + Double.toString(headingTracker.gyroFusion.totalMag) + "\r\n";
    text += "InclinationAngle(5~65):" + Double.toString(headingTracker.gyroFusion.inclinationAngle) + "\r\n";

    if(headingTracker.gyroFusion.interference) text += "InterferenceBoolean:True\r\n";
    else text += "InterferenceBoolean:False\r\n";

    if(headingTracker.outOfPhase) text += "out of phase cheek:True\r\n";
    else text += "out of phase cheek:False\r\n";

    if(triLateration.enabled) text += "enableTriLocation:True\r\n";
    else text += "enableTriLocation:False\r\n";

    text += "DifferentAngle:" + Double.toString(Math.round(headingTracker.differentAngle)) + "\r\n";

    if(headingTracker.complementaryUse)  text += "NowUse:Complementary\r\n";
    else text += "NowUse:Gyro\r\n";

    text += "CheckBoundary:" + Double.toString(Math.round(headingTracker.boundaryCheck)) + "\r\n";

    text += "TimeDifference:" + Double.toString(Math.round(headingTracker.currentTime - headingTracker.previousTime)) + "\r\n";

    text += "GyroCalCount:" + Integer.toString(headingTracker.gyroCalCount) + "\r\n";
    text += "WiFicount:" + Integer.toString(targetPlanner.getPhase()) + "\r\n";
    text += "ObserveRadius:" + Double.toString(targetPlanner.getRange()) + "\r\n";
    text += "DispersionCoff:" + Double.toString(targetPlanner.getDistance()) + "\r\n";
    text += "Covariance:" + Double.toString(positionTracker.getVariance()) + "\r\n";
    // planResult exists only after planning has run, so the error distance line is omitted until
    // then.
    if(planResult != null) text += "ErrorDistance:" + Double.toString(planResult.segment) + "\r\n";
    text += "mSSP_Output:" + Double.toString(traceEstimator.getSspOutput()) + "\r\n";
    if(targetPlanner.locationSource != null) text += "Cluster_Eps:" + Float.toString(targetPlanner.locationSource.getValue()) + "\r\n";
    return text;
  }

  public AccessPoint addAccessPoint(AccessPoint ap)
  {
    // accessPoints must stay sorted in the natural order of AccessPoint. An equal element already
    // present is returned instead of inserting; otherwise the insertion point -idx - 1 is used,
    // e.g. idx = -3 inserts at index 2.
    int idx = Collections.binarySearch(accessPoints, ap);
    if (idx >= 0) ap = accessPoints.get(idx);
    else if (idx < 0) accessPoints.add(-idx - 1, ap);
    return ap;
  }

  public Beacon addBeacon(Beacon station)
  {
    // beacons must stay sorted by Beacon.ApGroup. A duplicate key returns the stored instance
    // instead of inserting.
    int idx = Collections.binarySearch(beacons, station,
        new Beacon.ApGroup());
    if (idx >= 0)
    {
      station = beacons.get(idx);
    }
    else if (idx < 0)
    {
      beacons.add(-idx - 1, station);
    }

    return station;
  }

  public void resetToDefault()
  {
    // Rebinds every alias field to the current floor of activeDataset and reloads its scale,
    // orientation and map files, then resets the heading tracker.
    currentFloor = activeDataset.currentFloor;
    networks = currentFloor.networks;
    networkList = currentFloor.networkList;
    accessPoints = currentFloor.wifiAps;
    beacons = currentFloor.btAps;
    areas = currentFloor.features;
    estimatesByName = currentFloor.estimatesByName;
    estimatesByMac = currentFloor.estimatesByMac;
    nodes = currentFloor.nodes;
    distanceScale = currentFloor.mapScale;
    initialAngle = currentFloor.mapOrientation;
    jpgMapFile = currentFloor.jpgMapFile;
    vectorMapFile = currentFloor.vectorMapFile;
    headingTracker.reset();
  }

  /**
   * Sets the distance scale of the current floor.
   *
   * @param scale
   *            the new distance scale
   */
  public void setDistanceScale(double scale)
  {
    // Writes the floor's scale as well, so a later resetToDefault keeps the value.
    distanceScale = scale;
    currentFloor.mapScale = scale;
  }

  void setHeadingNoise(float noise){
    // The value is stored in positionTracker.offsetX, which getHeadingNoise reads back.
    positionTracker.offsetX = noise;
  }

  void feedAcceleration(float x, float y, float z) {
    traceEstimator.feedAcceleration(x, y, z);
  }

  void updateBeacons(List<Beacon> readings)
  {
    // Keeps fresh beacons that are listed in the dataset, sorted by Beacon.SignalComparator; a
    // reading that compares equal to one already kept is dropped.
    List<Beacon> range = new ArrayList<>();
    for (Beacon beac : readings)
    {
      // Drop too-old beacons.
      if (System.currentTimeMillis() - beac.timestamp > 7000L)
      {
        if (lastBeacon != null && beac.mac.equals(lastBeacon.mac))
        {
          lastBeacon = null;
        }
        continue;
      }
      // Only beacons listed in activeDataset.btleBeacons count. That list must be sorted by
      // Beacon.ApGroup, as loadBeaconList leaves it.
      boolean found = Collections.binarySearch(activeDataset.btleBeacons, beac,
          new Beacon.ApGroup()) >= 0;

      if (found)
      {
        int index = Collections.binarySearch(range, beac,
            new Beacon.SignalComparator());

        if (index < 0)
        {
          range.add(-index - 1, beac);
        }
      }
    }
    if (!range.isEmpty())
    {
      // The first beacon in SignalComparator order is the only one considered from here on.
      Beacon beacon = range.get(0);

      // Then, drop beacons that are too weak.
      if (beacon.rssi >= -68.0)
      {
        int idx = Collections.binarySearch(activeDataset.btleBeacons, beacon,
            new Beacon.ApGroup());

        if (idx >= 0)
        {
          Beacon known = activeDataset.btleBeacons.get(idx);
          // Only beacons with geofences, a zone, a station or a device are reported.
          if (known.geofences.size() > 0 || known.zone != null
              || known.station != null || known.device != null)
          {
            // If we moved to a new beacon.
            if (lastBeacon != null && beacon.mac.equals(lastBeacon.mac))
            {
              if (beacon.mac.equals(lastBeacon.mac)
                  && beacon.timestamp - lastBeacon.timestamp > switchIntervalMillis)
              {
                lastBeacon = beacon;

                if(buildingListener != null) buildingListener.onBuildingEntered(known);
              }
            }
            else
            {
              lastBeacon = beacon;
              if(buildingListener != null) buildingListener.onBuildingEntered(known);
            }
          }
        }
        else
        {
          lastBeacon = null;
        }
      }
      // If the closest beacon is too far, reset.
      if (beacon.rssi < -75.0)
      {
        lastBeacon = null;
        if(buildingListener != null) buildingListener.onReset();
      }
    }
  }

  public boolean hasFlag(int modes)
  {
    // All bits of modes must be set. Example: enabledModes 10 gives hasFlag(2) true (10 & 2 = 2)
    // but hasFlag(6) false (10 & 6 = 2).
    return (enabledModes & modes) == modes;
  }

  /**
   * Loads the building index from the specified directory.
   *
   * @param baseDir
   *            the base directory
   * @throws XmlPullParserException
   *             in case of a parse error in the data
   * @throws IOException
   *             in case of an error in reading the data
   */
  public boolean loadBuildingIndex(File baseDir)
      throws IOException, XmlPullParserException
  {
    // Starts from a fresh dataset and clears both match results before reading; the alias fields
    // still point at the old floor until resetToDefault.
    dataLoaded = false;
    activeDataset = new Navigator("0", "Initialize");
    activeDataset.backingFile = baseDir;
    wifiResult = null;
    beaconResult = null;

    // Returns false for an unreadable or non-directory path, a missing index.xml, or a building
    // element without a name or with id "0".
    if (baseDir.isDirectory() && baseDir.canRead())
    {
      final File indexFile = new File(baseDir, "index.xml");

      if (!indexFile.exists()) return false;

      final FileInputStream inputStream = new FileInputStream(indexFile);
      final InputStreamReader reader = new InputStreamReader(inputStream);
      final XmlPullParser parser = Xml.newPullParser();

      parser.setInput(reader);
      parser.nextTag();
      parser.require(XmlPullParser.START_TAG, "", "sailsbuilding");

      // The loop ends at the first END_TAG it meets; skipElement and the nextTag call for "read"
      // consume the end tags of their elements so parsing continues.
      while (true)
      {
        if (parser.next() == XmlPullParser.END_TAG)
        {
          break;
        }

        if (parser.getEventType() != XmlPullParser.START_TAG)
        {
          continue;
        }

        final String tag = parser.getName();
        if (tag.equals("building"))
        {
          String id = "0", name = null;
          for (int i = 0; i < parser.getAttributeCount(); i++)
          {

            if (parser.getAttributeName(i).equals("id"))
            {
              id = parser.getAttributeValue(i);
            }
            else if (parser.getAttributeName(i).equals("name"))
            {
              name = parser.getAttributeValue(i);
            }
          }
          if (id.equals("0") || name == null)
          {
            return false;
          }

          activeDataset.name = id;
          activeDataset.description = name;

        }
        else if (tag.equals("read"))
        {
          if (activeDataset == null)
          {
            throw new IOException();
          }
          String type = null;
          for (int i = 0; i < parser.getAttributeCount(); i++)
          {
            if (parser.getAttributeName(i).equals("filepath"))
            {
              parser.getAttributeValue(i);
            }
            else if (parser.getAttributeName(i).equals("type"))
            {
              type = parser.getAttributeValue(i);
            }
          }

          // Only type "floorlist" leads to loading floors, from baseDir.
          if (type.equals("floorlist"))
          {
            activeDataset.loadFloors(baseDir);
          }

          // Moves past the end tag of the "read" element so the outer loop does not stop on it.
          parser.nextTag();

        }
        else
        {
          skipElement(parser);
        }
      }

      // dataLoaded is set only after a complete parse; every early return leaves it false.
      reader.close();
      dataLoaded = true;
    }
    else
    {
      return false;
    }

    return true;
  }

  public WifiLocator.WifiResult getWifiResult() {
    return wifiResult;
  }

  /** The floor found by the last scan: the Wi-Fi match in the Wi-Fi modes, else the beacons'. */
  public RoomLocator.MatchResult getDetectedFloor() {
    // When none of flags 1, 2, 4 or 8 is set, the beacon result is returned as is; otherwise a
    // result is built from the WiFi match, with -1 as index if its floor is not in the dataset.
    if (!hasFlag(8) && !hasFlag(4) && !hasFlag(2) && !hasFlag(1)) return beaconResult;
    if (wifiResult == null) return null;
    return new RoomLocator.MatchResult(activeDataset.floors.indexOf(wifiResult.floor), wifiResult.floor, 0f, wifiResult.found);
  }

  void setOffsetHeading(float value){
    // The value is stored in positionTracker.bearing, which getPositionNoise reads back.
    positionTracker.bearing = value;
  }

  void setEnabledModes(int mode){
    enabledModes = mode;
  }

  public void onTrilateration(List<List<SmoothedValue>> estimationBeacons)
  {
    // Counts floors before the one chosen by trilateration. Example: three floors with bestOne
    // equal to floor 1 give bestId 1; a null or unlisted floor gives bestId 3, the size, and a
    // not-found result.
    FloorMap bestOne = triLateration.locate(estimationBeacons);
    int bestId = 0;
    for(FloorMap floor : activeDataset.floors){
      if(floor == bestOne) break;
      bestId++;
    }
    if(bestId == activeDataset.floors.size()){
      beaconResult = new RoomLocator.MatchResult(0, null, 0.0F, false);
    }
    else{
      beaconResult = new RoomLocator.MatchResult(bestId, bestOne, 10.0F, true);
    }

    // The first valid position after startLocating notifies locationCallback, cancels timeoutTask
    // and sets timeoutFired so it is reported once.
    if(!Double.isNaN(getLatitude()) && !Double.isNaN(getLongitude()) && !timeoutFired && timeoutEnabled){
      if(locationCallback != null) locationCallback.onLocationFound();

      mainHandler.removeCallbacks(timeoutTask);

      timeoutFired = true;
    }

    triLateration.update(estimationBeacons);
  }

  /**
   * Loads the beacon list from the specified directory.
   *
   * @param baseDir
   *            the base directory
   * @throws XmlPullParserException
   *             in case of a parse error in the data
   * @throws IOException
   *             in case of an error in reading the data
   */
  public boolean loadBeaconList(File baseDir) throws IOException, XmlPullParserException
  {
    // Appends to activeDataset's WiFi and BLE beacon lists without clearing them.
    activeDataset.backingFile = baseDir;
    wifiResult = null;
    beaconResult = null;

    if (baseDir.isDirectory() && baseDir.canRead())
    {
      final File indexFile = new File(baseDir, "beaconlist.xml");

      if (!indexFile.exists()) return false;

      final FileInputStream inputStream = new FileInputStream(indexFile);
      final InputStreamReader reader = new InputStreamReader(inputStream);
      final XmlPullParser parser = Xml.newPullParser();

      parser.setInput(reader);
      parser.nextTag();
      parser.require(XmlPullParser.START_TAG, "", "osm");

      while (true)
      {
        if (parser.next() == XmlPullParser.END_TAG)
        {
          break;
        }

        if (parser.getEventType() != XmlPullParser.START_TAG)
        {
          continue;
        }

        final String tag = parser.getName();
        if (tag.equals("node"))
        {
          Beacon beacon = activeDataset.parseBeacon(parser);
          if(beacon != null){
            // Type 1 goes to the WiFi list only, type 2 to the BLE list only, and type 3 to both.
            if(beacon.type == 1 || beacon.type == 3){
              activeDataset.wifiBeacons.add(beacon);
            }
            if(beacon.type == 2 || beacon.type == 3){
              activeDataset.btleBeacons.add(beacon);
            }
          }

        }
        else
        {
          skipElement(parser);
        }
      }

      // The BLE list must be sorted by Beacon.ApGroup, because updateBeacons and addBeacon
      // binary-search it with that comparator.
      Collections.sort(activeDataset.wifiBeacons, new Beacon.WifiComparator());
      Collections.sort(activeDataset.btleBeacons, new Beacon.ApGroup());

      reader.close();
      // Runs after sorting, once every beacon is known, to attach each beacon to the areas
      // containing it.
      linkAreas();
    }
    else
    {
      return false;
    }

    return true;
  }

  public double scaledDistance(double lat1, double lng1, double lat2, double lng2){
    // Returns meters divided by distanceScale, or raw meters when flag 2048 is set. Example: 30 m
    // with a scale of 1.5 gives 20.
    double dist = geodesicDistance(lat1, lng1, lat2, lng2);
    return !hasFlag(2048) ? dist / distanceScale : dist;
  }

  public RoomLocator.MatchResult getFingerprintResult() {
    return beaconResult;
  }

  public void setPositionNoise(float noise)
  {
    // The value is stored in positionTracker.offsetY, which getStepNoise reads back.
    positionTracker.offsetY = noise;
  }

  public void setDataDir(File dir)
  {
    activeDataset.backingFile = dir;
  }

  public void onBeaconScan(List<SmoothedValue> readings){
    // The match runs on every scan, even during the 2000 ms pause after a floor switch, so floor
    // detection stays current while tracker input is held back.
    beaconResult = locateByBeacons(readings);
    // Ignore readings shortly after a floor switch.
    if(System.currentTimeMillis() - lastSwitchTime < 2000L) return;

    if(matchedFloor != null
        && matchedFloor.isLoaded()
        && matchedFloor.hasFingerprints()
        && (autoSwitch || currentFloor == matchedFloor))
    {
      if(!Double.isNaN(getLatitude()) && !Double.isNaN(getLongitude()) && !timeoutFired && timeoutEnabled){
        if(locationCallback != null) locationCallback.onLocationFound();

        mainHandler.removeCallbacks(timeoutTask);

        timeoutFired = true;
      }

      // Readings are filtered through the matched floor's BLE index with this threshold before
      // reaching the tracker.
      int threshold = 40;
      List<SmoothedValue> filtered = matchedFloor.btIndex.filter(readings, threshold);

      positionTracker.updateFromReadings(filtered);
    }
  }

  /**
   * Links each beacon to the geofences of its floor that contain it.
   */
  void linkAreas()
  {
    // Every BLE beacon needs a non-null floor. If several beacons lie in one area, that area's
    // stationInfo ends up holding the last one checked.
    for (Beacon beacon : activeDataset.btleBeacons)
    {
      for (Station area : beacon.floor.features)
      {
        if(area.containsPoint(beacon.longitude, beacon.latitude))
        {
          area.stationInfo = beacon;
          beacon.geofences.add(area);
        }
      }
    }
  }

  public boolean isReady()
  {
    // True while the two counters are equal, including when both are 0.
    return readyCount == totalCount;
  }

  public double getDistanceScale()
  {
    return distanceScale;
  }

  /**
   * Takes the magnetic calibration angle from the nearest fingerprint of the
   * current trace, or of the WiFi estimate if no trace is available.
   */
  void updatePathHeading()
  {
    // With flag 2048 set, the calibration angle is fixed at 0 and marked calibrated without
    // searching fingerprints.
    if (hasFlag(2048))
    {
      headingTracker.magCalAngle = 0.0;
      magCalibrated = true;
    }
    else
    {
      // Starts far above any expected distance so the first fingerprint found becomes nearest;
      // with no candidate, magCalibrated stays false.
      double nearestDistance = 100000.0;
      Fingerprint nearest = null;
      magCalibrated = false;
      if (traceEstimator.isReady())
      {
        if (traceEstimator.pathFingerprints != null)
        {
          for (Fingerprint fp : traceEstimator.pathFingerprints)
          {
            double distance = scaledDistance(getLatitude(), getLongitude(), fp.x, fp.y);
            // Fingerprints marked excluded are skipped for calibration on the trace, but the route
            // branch below does not check this mark.
            if (distance < nearestDistance && !fp.excluded)
            {
              nearest = fp;
              nearestDistance = distance;
            }
          }
          if (nearest != null)
          {
            headingTracker.magCalAngle = nearest.heading;
            magCalibrated = true;
          }
          // Reads the first and last fingerprints, so pathFingerprints must be non-empty here.
          double startX = traceEstimator.pathFingerprints.get(0).x;
          double startY = traceEstimator.pathFingerprints.get(0).y;
          double endX = traceEstimator.pathFingerprints.get(traceEstimator.pathFingerprints.size() - 1).x;
          double endY = traceEstimator.pathFingerprints.get(traceEstimator.pathFingerprints.size() - 1).y;
          // On a long trace, reaching either end stops the trace.
          if (Math.round(scaledDistance(startX, startY, endX, endY) / 2.0) > 10L)
          {
            if (scaledDistance(getLatitude(), getLongitude(), startX, startY) < 2.0)
            {
              traceEstimator.active = false;
              if (planResult != null)
              {
                planResult.segment = 3000.0;
              }
            }
            else if (scaledDistance(getLatitude(), getLongitude(), endX, endY) < 2.0)
            {
              traceEstimator.active = false;
              if (planResult != null)
              {
                planResult.segment = 3000.0;
              }
            }
          }
        }
      }
      else if (targetPlanner.routeSegments != null)
      {
        for (Fingerprint fp : targetPlanner.routeSegments)
        {
          double distance = scaledDistance(getLatitude(), getLongitude(), fp.x, fp.y);
          if (distance < nearestDistance)
          {
            nearest = fp;
            nearestDistance = distance;
          }
        }
        if (nearest != null)
        {
          headingTracker.magCalAngle = nearest.heading;
          magCalibrated = true;
        }
      }
    }
  }

  public boolean isSensorsOn()
  {
    return sensorsOn;
  }

  public void startSensors()
  {
    // Registers the uncalibrated gyroscope; onSensorChanged accepts it alongside the calibrated
    // type.
    sensorsOn = true;
    sensorManager = (SensorManager) context
        .getSystemService(Context.SENSOR_SERVICE);
    sensorManager.registerListener(this,
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        SensorManager.SENSOR_DELAY_FASTEST);
    sensorManager.registerListener(this,
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
        SensorManager.SENSOR_DELAY_FASTEST);
    sensorManager.registerListener(this,
        sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED),
        SensorManager.SENSOR_DELAY_FASTEST);
    // Records which sensors exist; onSensorChanged waits for gyroscope data only when hasGyroscope
    // is set.
    for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL))
    {
      if (sensor.getType() == Sensor.TYPE_GYROSCOPE)
      {
        hasGyroscope = true;
      }
      if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
      {
        hasMagnetometer = true;
      }
    }

    headingTracker.reset();
  }

  public void stopSensors() {
    // Unregisters every sensor of this listener, including those registered by startTracking.
    sensorManager.unregisterListener(this);
    sensorsOn = false;
  }

  @TargetApi(18)
  void startTracking()
  {
    // tracking makes repeated calls do nothing until stopTracking clears it.
    if (!tracking)
    {
      // Set first so a nested or repeated call cannot register listeners twice.
      tracking = true;

      sensorManager = (SensorManager) context
          .getSystemService(Context.SENSOR_SERVICE);
      for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL))
      {
        if (sensor.getType() == Sensor.TYPE_GYROSCOPE)
        {
          hasGyroscope = true;
        }

        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
          hasMagnetometer = true;
        }
      }

      sensorManager.registerListener(this,
          sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
          SensorManager.SENSOR_DELAY_FASTEST);
      sensorManager.registerListener(this,
          sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
          SensorManager.SENSOR_DELAY_FASTEST);
      sensorManager.registerListener(this,
          sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
          SensorManager.SENSOR_DELAY_FASTEST);

      // Starts heading from the floor's map orientation and resets both trackers so no state from
      // an earlier session remains.
      headingTracker.gyroCalCount = 0;
      headingTracker.wifiHeading = 1000.0;
      headingTracker.magCalAngle = initialAngle;
      headingTracker.reset();
      positionTracker.reset();
      positionTracker.setSmoothing(0.94);

      // When none of flags 32, 128, 2 or 8 is set, the tracker's timer runs with 10 ms; otherwise
      // the trace estimator gets a 100 period.
      if (!hasFlag(32) && !hasFlag(128) && !hasFlag(2) && !hasFlag(8))
      {
        positionTracker.timer.start(10L);
      }
      else
      {
        traceEstimator.setPeriod(100);
      }

      // Start Wi-Fi scanning.
      if (hasFlag(2) || hasFlag(1) || hasFlag(8) || hasFlag(4))
      {
        wifiManager = (WifiManager) context
            .getSystemService(Context.WIFI_SERVICE);

        // Preserve the Wifi scanning band and switch to 2.4 GHz.
        try
        {
          // Uses reflection because the band methods are looked up by name at run time; if they
          // cannot be found or invoked, the error is printed and scanning continues on the current
          // band.
          Method method = wifiManager.getClass().getMethod(
              "getFrequencyBand");
          int band = (Integer) method.invoke(wifiManager);

          // The band is 0 for AUTO, 1 for 5 GHz, 2 for 2.4 GHz.
          if (band != 2)
          {
            bandChanged = true;
            savedBand = band;
            method = wifiManager.getClass().getMethod(
                "setFrequencyBand", int.class, boolean.class);
            method.invoke(wifiManager, 2, false);
          }
        }
        catch (NoSuchMethodException e)
        {
          e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
          e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
          e.printStackTrace();
        }

        // This starts the WiFi scan scheduler.
        startWifiScan();
      }

      // Start BTLE scanning.
      if (hasFlag(256) || hasFlag(32) || hasFlag(16) || hasFlag(128) || hasFlag(64))
      {
        // Starts BLE scanning and, when enabled, the locating timeout.
        startLocating();
      }
    }
  }

  /**
   * Stops the sensors, scanning and estimation started by startTracking().
   */
  void stopTracking()
  {
    // Does nothing unless tracking was started; the steps mirror startTracking in reverse and
    // clear both match results.
    if (tracking)
    {
      tracking = false;
      traceEstimator.reset();

      // Remove sensor listeners.
      if (sensorManager != null)
      {
        sensorManager.unregisterListener(this);
      }

      stopWifiScan();
      stopLocating();

      wifiResult = null;
      beaconResult = null;

      positionTracker.reset();
      // The tracker is reset before its timer stops, so no later tick sees the old state.
      positionTracker.timer.stop();

      // Reset the WiFi scanning band setting.
      try
      {
        if (bandChanged)
        {
          // Restores the band saved by startTracking, using the wifiManager obtained there.
          Method method = wifiManager.getClass().getMethod(
              "setFrequencyBand", int.class, boolean.class);
          method.invoke(wifiManager, savedBand, false);
          bandChanged = false;
        }
      }
      catch (NoSuchMethodException e)
      {
        e.printStackTrace();
      }
      catch (InvocationTargetException e)
      {
        e.printStackTrace();
      }
      catch (IllegalAccessException e)
      {
        e.printStackTrace();
      }
    }
  }

  public double getLatitude()
  {
    return positionTracker.lon;
  }

  public double getLongitude()
  {
    return positionTracker.lat;
  }

  public float getHeadingNoise()
  {
    return positionTracker.offsetX;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }

  @Override
  public void onSensorChanged(SensorEvent event)
  {
    // While sensorPaused is set, events are dropped entirely, including the readiness flags.
    if (!sensorPaused)
    {
      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
      {
        // Values are cloned because the framework may reuse the event's arrays after this call
        // returns.
        accelValues = event.values.clone();
        hasAccel = true;
        feedAcceleration(event.values[0], event.values[1], event.values[2]);
      }
      if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE
          || event.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED)
      {
        gyroValues = event.values.clone();
        gyroReady = true;
      }
      if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
      {
        magValues = event.values.clone();
        magAccuracy = event.accuracy;
        magReady = true;
      }
      // Process once accelerometer, magnetometer and (if present) gyroscope have reported.
      if (hasAccel && magReady && (!hasGyroscope || gyroReady))
      {
        if (warmupCounter > warmupThreshold)
        {
          if (!hasGyroscope)
          {
            // Without a gyroscope, zeros stand in for the rates passed to the fusion.
            gyroValues = new float[3];
          }
          // getRotationMatrix returns false for unusable readings such as free fall; the flags
          // then stay set and the next event retries.
          if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magValues))
          {
            SensorManager.getOrientation(rotationMatrix, orientation);
            headingTracker.gyroFusion.setSensorData(accelValues, magValues, gyroValues, orientation[0]);
            headingTracker.gyroFusion.updateCompass();
            headingTracker.gyroFusion.updateGyro();
            headingTracker.gyroFusion.inclination = (float) Math.toDegrees(SensorManager.getInclination(inclinationMatrix));
            // Low-pass filter keeping 98% of the previous inclination angle and adding 2% of the
            // new one.
            headingTracker.gyroFusion.inclinationAngle = (float) (0.98 * headingTracker.gyroFusion.inclinationAngle
                + 0.02 * headingTracker.gyroFusion.inclination);
            headingTracker.update();
            // The fused heading is written both to offsetX and to bearing of the position tracker.
            setHeadingNoise((float) headingTracker.heading);
            setOffsetHeading((float) headingTracker.heading);
            displayCounter++;
            if (debugText != null && displayCounter > 5)
            {
              displayCounter = 0;
              debugText.setText(buildDebugText());
            }
            // Cleared only after a successful step, so each fusion uses a fresh reading of every
            // sensor.
            hasAccel = false;
            magReady = false;
            gyroReady = false;
          }
        }
        else
        {
          // During warmup the flags stay set, so every later event counts. Example: threshold 0
          // lets the first complete set raise the counter to 1 and the next event fuse.
          warmupCounter++;
        }
      }
    }
  }

  public float getPositionNoise()
  {
    return positionTracker.bearing;
  }

  public float getStepNoise()
  {
    return positionTracker.offsetY;
  }

  public void stopWifiScan()
  {
    // Disabling the scheduler first drops pending scan requests before the receiver goes away.
    scanScheduler.disable();

    // Unregister the WiFi receiver.
    if (receiverRegistered)
    {
      context.unregisterReceiver(scanReceiver);
      receiverRegistered = false;
    }
  }

  public void startWifiScan()
  {
    // The receiver's reset also clears its buffers, restarts the scheduler with no delay and
    // resets the planner.
    if (!receiverRegistered)
    {
      receiverRegistered = true;
      context.registerReceiver(scanReceiver,
          new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
      scanReceiver.reset();
    }
  }

  public void stopLocating()
  {
    // Removing the listener stops beacon results from reaching this locator even if the scanner
    // still delivers.
    wifiScanner.stopScanning();
    wifiScanner.setListener((BeaconScanner.ScanListener) null);
    if(timeoutEnabled) mainHandler.removeCallbacks(timeoutTask);
  }

  public void startLocating()
  {
    // The planner is reset so a new beacon session starts without old state.
    wifiScanner.startScanning();
    wifiScanner.setListener(scanListener);
    targetPlanner.reset();

    // Give up on locating if no position arrives in time.
    if((hasFlag(32) || hasFlag(16) || hasFlag(128) || hasFlag(64))
        && timeoutEnabled) {
      timeoutFired = false;
      if(locationCallback != null) locationCallback.onLocatingStarted();

      mainHandler.removeCallbacks(timeoutTask);
      // The delay is lastTimeoutStart plus 5000 ms, counted from now.
      mainHandler.postDelayed(timeoutTask, lastTimeoutStart + 5000L);
    }
  }

  public boolean isTraceReady() {
    return traceEstimator.isReady();
  }

  /**
   * Tracks the device tilt while the magnetometer is being calibrated and
   * reports the covered directions to the heading listener.
   */
  void updateHeading()
  {
    // Nothing happens without a heading listener.
    if (headingListener != null)
    {
      if (resetPending)
      {
        // Within 180000 ms of the last reset the pending reset waits and the whole update is
        // skipped.
        if (System.currentTimeMillis() - lastResetTime < 180000L)
          return;

        lastResetTime = System.currentTimeMillis();
        resetPending = false;
        headingReady = false;
        prevAccuracy = Integer.MAX_VALUE;
      }
      if (headingReady && accelValues != null)
      {
        // Normalizes the accelerometer vector, then low-pass filters each component with 92% old
        // and 8% new; x is negated.
        double norm = Math.pow(accelValues[0] * accelValues[0] + accelValues[1] * accelValues[1]
            + accelValues[2] * accelValues[2], 0.5);
        smoothX = smoothX * 0.92 + -accelValues[0] / norm * 0.08;
        smoothY = smoothY * 0.92 + accelValues[1] / norm * 0.08;
        smoothZ = accelValues[2] / norm * 0.08 + smoothZ * 0.92;

        // angle is the tilt direction in degrees from -180 to 180; tilt is the angle between the
        // filtered vector and the z axis.
        double angle = 180.0 * (Math.atan2(smoothY, smoothX) / Math.PI);
        double tilt = 180.0 * (Math.atan2(Math.pow(smoothX * smoothX + smoothY * smoothY, 0.5), Math.abs(smoothZ)) / Math.PI);
        // Shifts the angle into 0..359 and clamps to 1..358 so bin - 1 and bin + 1 stay inside the
        // 360 entries. Example: -180 gives 0, clamped to 1; 179.5 gives 359, clamped to 358.
        int bin = (int) Math.floor(angle) + 180;

        if (bin > 358)
          bin = 358;

        if (bin < 1)
          bin = 1;

        // A bin and its neighbors turn 1 the first time tilt passes 20 degrees, and 2 whenever
        // tilt passes 45 degrees.
        if (tilt > 20.0 && headingBins[bin] == 0)
        {
          headingBins[bin] = 1;
          headingBins[bin + 1] = 1;
          headingBins[bin - 1] = 1;
        }
        if (tilt > 45.0)
        {
          headingBins[bin] = 2;
          headingBins[bin + 1] = 2;
          headingBins[bin - 1] = 2;
        }
        headingListener.onRouteUpdated((float) angle, (float) tilt, Arrays.asList(headingBins), magAccuracy);
      }

      // Accuracy 2 or more ends a running display and resets heading; below 2 starts a new display
      // with empty bins. Example: 3 then 1 clears the bins and calls onStepChanged(1).
      if (magAccuracy != prevAccuracy)
      {
        prevAccuracy = magAccuracy;
        if(headingReady && magAccuracy >= 2) {
          headingReady = false;
          headingTracker.reset();
          headingListener.onRouteCleared();
        }

        if(magAccuracy < 2 && !headingReady) {
          headingReady = true;
          headingBins = new Integer[360];
          for (int i = 0; i < 360; i++)
          {
            headingBins[i] = 0;
          }
          headingListener.onStepChanged(magAccuracy);
        }
      }
    }
  }

  /**
   * Determines if the device is held level along its x axis.
   *
   * @return true if no accelerometer reading exists yet or the x acceleration
   *         is at most 2
   */
  public boolean isLevel()
  {
    if (accelValues == null)
    {
      return true;
    }
    if (Math.abs(accelValues[0]) > 2.0)
    {
      return false;
    }
    return true;
  }

  /**
   * Handles Wi-Fi scan results and feeds them into the position tracker.
   */
  class WifiScanReceiver extends BroadcastReceiver
  {
    /** The WiFi scan results waiting to be fed. */
    public List<List<ScanResult>> scanBuffer;
    /** All WiFi scan results since the last reset. */
    public List<List<ScanResult>> scanHistory;
    public int scanBuffered = -70;
    /**
     * Counts results since reset; from the second result on, the buffered previous result is fed.
     */
    private int receivedScans = 0;

    public void reset()
    {
      // Replaces both lists, so results buffered before reset are never fed.
      receivedScans = 0;
      scanHistory = new ArrayList<>();
      scanBuffer = new ArrayList<>();
      scanScheduler.restart(0);
      targetPlanner.reset();
    }

    @Override
    public void onReceive(Context c, Intent intent)
    {
      // Results arriving while the scheduler is disabled are ignored.
      if (scanScheduler.enabled)
      {
        List<ScanResult> unfiltered = wifiManager.getScanResults();
        // Floor matching uses the newest results at once, while tracker input lags one result
        // behind.
        wifiResult = locateByWifi(unfiltered);
        if (receivedScans >= 1)
        {
          // The buffer holds only the previous result here: each call after the first feeds it and
          // removes it before the new one is added.
          feedWifiScans(scanBuffer);
          scanBuffer.remove(0);
        }
        else if (receivedScans >= 1 && receivedScans < 1)
        {
          // Fill the observation queue with duplicates of the last response.
          List<ScanResult> filtered = scanHistory
              .get(scanHistory.size() - 1);
          for (int i = receivedScans; i < 1; i++)
          {
            scanHistory.add(filtered);
          }
          feedWifiScans(scanHistory);
          for (int i = receivedScans; i < 1; i++)
          {
            scanHistory.remove(receivedScans);
          }
        }
        scanBuffer.add(unfiltered);
        // scanHistory keeps every result until the next reset.
        scanHistory.add(unfiltered);
        ++receivedScans;
        scanScheduler.scanInProgress = false;
        // Request another scan as soon as possible.
        if (scanScheduler.enabled)
        {
          // Replaces the 3000 ms request queued by handleMessage with an immediate one, so the
          // next scan starts as soon as results arrive.
          scanScheduler.scheduleScan(0L);
        }
      }
    }
  }

  /** Schedules WiFi scans. */
  static class ScanScheduler extends Handler
  {
    /** True if this scan scheduler is enabled. */
    public boolean enabled = true;
    /** The scanning interval in milliseconds. */
    public int scanIntervalMs = 500;
    /** The time of the last scan. */
    public long lastScanTime = 0L;
    /**
     * Set when a scan is requested and cleared when its results arrive.
     */
    boolean scanInProgress = false;
    WeakReference<IndoorLocator> owner;

    ScanScheduler(IndoorLocator owner)
    {
      this.owner = new WeakReference<>(owner);
    }

    /**
     * Stops scheduling of scans on this scheduler.
     */
    public void disable()
    {
      // Removes pending scan messages; handleMessage would otherwise keep rescheduling itself.
      enabled = false;
      removeMessages(0);
    }

    /**
     * Restarts the scheduler, starting with a scan after the specified delay.
     *
     * @param millis
     *            the initial scan delay
     */
    public void restart(int millis)
    {
      enabled = true;
      scheduleScan((long) millis);
    }

    /**
     * Request a scan after a specified delay.
     *
     * @param delayMs
     *            milliseconds until execution of the scan
     */
    public void scheduleScan(long delayMs)
    {
      // At most one scan message is pending; a new request replaces the earlier one.
      removeMessages(0);
      sendMessageDelayed(obtainMessage(0), delayMs);
    }

    @Override
    public void handleMessage(Message msg)
    {
      // Each message starts a scan and queues the next one in 3000 ms as a fallback when no
      // results arrive; if the locator has been collected, it requeues in 100 ms without scanning.
      if(owner.get() != null)
      {
        if (owner.get().wifiManager != null)
        {
          owner.get().wifiManager.startScan();
        }
        lastScanTime = System.currentTimeMillis();
        scanInProgress = true;
        scheduleScan(3000L);
      }
      else
      {
        scheduleScan(100L);
      }
    }
  }

  /**
   * Kind of floor change in progress.
   */
  public enum FloorTransition
  {
    /** Currently on or near an escalator in the upward direction. */
    ON_ESCALATOR_UP,
    /** Currently on or near an escalator in the downward direction. */
    ON_ESCALATOR_DOWN,
    /** Currently on or near a stairway in the upward direction. */
    ON_STAIR_UP,
    /** Currently on or near a stairway in the downward direction. */
    ON_STAIR_DOWN,
    /** Currently on or near an elevator in the upward direction. */
    ON_ELEVATOR_UP,
    /** Currently on or near an elevator in the downward direction. */
    ON_ELEVATOR_DOWN,
    /** No floor change. */
    NO_FLOOR_CHANGE
  }
}
