/*
 * Central location and routing engine. It owns an IndoorLocator that holds the shared sensing
 * state and a BuildingClient that fetches map data from the network. It loads a building's floor
 * maps from a directory and answers position, floor, bearing and accuracy queries from one of
 * three sources: a simulated value under mode 8192, the GpsLocator while indoorMode is set, or the
 * locator's own estimate. downloadMap brings maps in on a background thread, unpacks their zip
 * archives with ZipExtractor and then calls loadMapFile. Route planning hands path search to the
 * active dataset and re-anchors existing routes at the current position, while UpdateHandler ticks
 * to smooth that position and refresh beacon status.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParserException;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ScreenScale;

public class MapEngine implements Serializable {
	/**
	 * Set by setSelectedFloor to the last non-null directory name passed in, even when no floor
	 * matches it.
	 */
	String selectedName = "";
	/**
	 * Exponentially smoothed copy of rawLat, kept by UpdateHandler.smoothPosition while
	 * auto-refreshed routing runs; 0 means not yet seeded, and the snapped getters then fall back
	 * to the live position.
	 */
	private double smoothedLat = 0;
	/**
	 * Raw input to the smoothing, written by setRawPosition; start() clears it together with the
	 * smoothed values.
	 */
	private double rawLat = 0;
	private double smoothedLon = 0;
	private double rawLon = 0;
	private double simBearing = 0;
	/**
	 * Scale factor pushed to every floor and to the locator's distanceScale by setZoom;
	 * loadMapFile reapplies it under mode 2048.
	 */
	private double zoomLevel = 1;
	/**
	 * Hysteresis flag for getTargetBearing: it is set once the heading comes within the narrow
	 * threshold of the route bearing and cleared when the heading drifts past the wide one.
	 */
	private boolean headingLocked = false;
	private double simLatitude;
	/**
	 * Millisecond timestamp that limits the indoor entry and exit checks in updateIndoorState to
	 * at most one every 500 ms.
	 */
	private long lastUpdateTime = 0L;
	/**
	 * Guard between downloadMap threads: a new download spins until the previous one clears it.
	 */
	private boolean busy = false;
	/**
	 * Last status passed to the StatusListener; comparing it with engineState.beaconStatus means
	 * the listener hears only changes.
	 */
	private BeaconStatus beaconStatus = BeaconStatus.STRONG_BEACON_SIGNAL;
	private double simLongitude;
	/**
	 * Created lazily under mode 2048 and shared with engineState.gpsLocator; setMode and
	 * stopSensing set both back to null together.
	 */
	private GpsLocator locationSensor = null;
	/**
	 * False while loadMapFile runs, and true only after it finishes without throwing.
	 */
	private boolean mapLoaded = false;
	/**
	 * Set once updateIndoorState has seen enough consecutive good GPS fixes inside a building. It
	 * is only ever true while locationSensor is non-null, which lets getLatitude and getLongitude
	 * dereference the sensor without a check.
	 */
	private boolean indoorMode = false;
	private boolean listReversed = false;
	public boolean hasPositioning = false;
	private String prefsName = "sails_cloud";
	/**
	 * Static and overwritten by every constructor, so the static helpers use the context of the
	 * most recently built engine.
	 */
	private static Context appContext;
	/**
	 * Evaluated once at class load from external storage. The download and extraction code in this
	 * class writes under the app's files directory instead.
	 */
	public static final String mapDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SAILSMap";
	static final String versionString = Float.toString(5.2f);
	SailsMapView mapView = null;
	/**
	 * Target and RouteNavigator.generation seen by the previous replanFromList call; a change in
	 * either makes that call discard the passed path and plan afresh.
	 */
	private Station lastTarget = null;
	private int lastRouteVersion = 0;
	boolean routeActive = false;
	/**
	 * Counts consecutive indoor checks with good enough GPS accuracy; a poor fix, leaving the
	 * building or startSensing resets it to 0.
	 */
	int stableCount = 0;
	private MapEngine.BluetoothOffListener bluetoothOffCallback;
	private SampleBuffer.Callback noopListener = new SampleBuffer.Callback() {
	};
	public IndoorLocator engineState;
	private final BuildingClient mapLoader;
	boolean bypassSensor = false;
	SampleBuffer routeTracker = new SampleBuffer();
	/**
	 * Holds this engine only through a weak reference, so queued tick messages do not keep the
	 * engine reachable.
	 */
	UpdateHandler updateHandler = new UpdateHandler(this);

	/**
	 * Outcome of a route query. found is false with length 0 when no path exists. length and
	 * timeCost are pathDistance and strictPathDistance truncated to int, deviation is the distance
	 * from the current position to its snapped point on the route, and pathBehind holds the part
	 * already passed.
	 */
	public static class RouteResult {
		List<MapEngine.RoutePoint> path;
		List<MapEngine.RoutePoint> pathBehind;
		final int length;
		int timeCost = 0;
		public int deviation = 0;
		public final boolean found;

		public int getLength() {
			return this.length;
		}

		public List<MapEngine.RoutePoint> getPath() {
			return this.path;
		}

		RouteResult(boolean found, int length) {
			this.found = found;
			this.length = length;
		}
	}

	/**
	 * Chosen by updateBeaconStatus. Both NO_BEACON values are used only while the locator keeps
	 * its last GPS fix, and STATUS_UNAVAILABLE when no beacons are matched.
	 */
	public static enum BeaconStatus {
		STRONG_BEACON_SIGNAL,
		WEAK_BEACON_SIGNAL,
		NO_BEACON_GPS_IN_MAP,
		NO_BEACON_GPS_OUT_MAP,
		STATUS_UNAVAILABLE
	}

	public static interface MessageListener {
		public void onMessage(String message);
	}

	public static interface NavigationListener {
	}

	public static interface EngineListener {
		public void onLocatingStarted();

		public void onLocationTimeout();

		public void onLocationFound();
	}

	public static interface BluetoothOffListener {
		public void onBluetoothOff();
	}

	public interface TickListener {
		void onTick();
	}

	public static interface StatusListener {
		public void onStatusChanged(MapEngine.BeaconStatus status);
	}

	public static interface ReadyListener {
		public void onReady();
	}

	public interface ProgressListener {
		public void onProgress(int progress);
	}

	public static interface ResultListener {
		public void onResponse(String result);

		public void onRequestError(String error);
	}

	public static interface RouteListener {
		public void onRouteCleared();

		public void onRouteUpdated(float bearing, float remaining, List<Integer> nodeIds, int stepCount);

		public void onStepChanged(int newStep);
	}

	public static interface BuildingListener {
		public void onReset();

		public void onBuildingEntered(Beacon info);
	}

	public static interface DownloadListener {
		public void onDone();

		public void onFailure(String message);

		public void onResult(boolean success, int progress);
	}

	public static interface DeviceFoundListener {
		public void onDeviceFound(BluetoothDevice device, int rssi);
	}

	/**
	 * The constructor takes longitude before latitude, the reverse of the field order, so check
	 * argument order at each call.
	 */
	public static class RoutePoint {
		public final double lat;
		public final double lon;
		public int floorId = -1;
		public String floorName = null;
		public String floorLabel = null;
		public Station building = null;

		public RoutePoint(double lon, double lat) {
			this.lat = lat;
			this.lon = lon;
		}
	}

	static class BeaconInfo {
		public final int beaconId;
		public final int beaconType;
		public final double lat;
		public final double lon;
		public final String beaconName;
		public final float txPower;
		public final float rssiAt1m;

		/**
		 * The type becomes 1 or 2 when name equals one of the two model strings, ignoring case,
		 * and 0 otherwise; the two double signal values are narrowed to float.
		 */
		BeaconInfo(int id, String name, double lat, double lon, String beaconName, double txPower, double rssiAt1m) {
			this.beaconId = id;
			if (name.equalsIgnoreCase("MN-S01")) {
				this.beaconType = 1;
			} else if (name.equalsIgnoreCase("MN-P01")) {
				this.beaconType = 2;
			} else {
				this.beaconType = 0;
			}

			this.lat = lat;
			this.lon = lon;
			this.beaconName = beaconName;
			this.txPower = (float) txPower;
			this.rssiAt1m = (float) rssiAt1m;
		}
	}

	static class Bounds {
		public final double minLon;
		public final double minLat;
		public final double maxLon;
		public final double maxLat;

		Bounds(double minLon, double minLat, double maxLon, double maxLat) {
			this.minLon = minLon;
			this.minLat = minLat;
			this.maxLon = maxLon;
			this.maxLat = maxLat;
		}
	}

	/**
	 * Registers this instance with RoomLocator before the locator and loader are built, and stores
	 * the display density in ScreenScale for the overlay code.
	 */
	public MapEngine(Context context) {
		appContext = context;
		RoomLocator.setSession(this);
		engineState = new IndoorLocator(context);
		mapLoader = new BuildingClient(context);
		ScreenScale.scale = context.getResources().getDisplayMetrics().density;
		Log.e("SAILS", "only complementary");
	}

	/**
	 * Does nothing when no map view is attached.
	 */
	private void stopRouting() {
		if (this.mapView != null) {
			this.mapView.getRoutingManager().stop();
		}
	}

	/**
	 * Rebuilds the locator's five area lists from the status string of every feature on every
	 * floor; a feature with a null or unrecognised status goes into no list. Features marked
	 * "lock_gps" join the same list as "lock" ones but also get highlighted set. loadMapFile calls
	 * this last, once the dataset and floors are in place.
	 */
	private void categorizeBuildings() {
		this.engineState.candidateAreas.clear();
		this.engineState.visibleAreas.clear();
		this.engineState.currentAreas.clear();
		this.engineState.enteredAreas.clear();
		this.engineState.leftAreas.clear();
		Iterator floorIterator = this.engineState.activeDataset.floors.iterator();

		while (floorIterator.hasNext()) {
			Station feature;
			Iterator featureIterator = ((FloorMap) floorIterator.next()).features.iterator();

			while (featureIterator.hasNext()) {
				feature = (Station) featureIterator.next();
				if (feature.status != null && feature.status.equals("lock")) {
					this.engineState.candidateAreas.add(feature);
				} else if (feature.status != null && feature.status.equals("lock_gps")) {
					feature.highlighted = true;
					this.engineState.candidateAreas.add(feature);
				} else if (feature.status != null && feature.status.equals("plaza")) {
					this.engineState.visibleAreas.add(feature);
				} else if (feature.status != null && feature.status.equals("boundary")) {
					this.engineState.enteredAreas.add(feature);
				} else if (feature.status != null && feature.status.equals("freedom")) {
					this.engineState.currentAreas.add(feature);
				} else if (feature.status != null && feature.status.equals("parking")) {
					this.engineState.leftAreas.add(feature);
				}
			}
		}

	}

	/**
	 * Decides whether to switch to GPS-backed indoor mode. It does anything only under mode 2048,
	 * creates the GpsLocator on first use, and runs its entry and exit check at most once every
	 * 500 ms, and only when mode 32 or 16 is also on. Because getLongitude calls this, reading a
	 * longitude can change indoorMode.
	 */
	private void updateIndoorState() {
		if (this.isModeEnabled(2048)) {
			if (this.locationSensor == null) {
				this.locationSensor = new GpsLocator(appContext);
				this.engineState.gpsLocator = this.locationSensor;
			}

			// While a flag is pending in indoor mode, the GPS position is fed to the position
			// tracker on every call, not just on the throttled checks.
			if (this.engineState.flagPending && this.indoorMode) {
				this.engineState.positionTracker.setPosition(this.engineState.gpsLocator.getSmoothedLat(), this.engineState.gpsLocator.getSmoothedLon());
			}

			if (System.currentTimeMillis() - this.lastUpdateTime >= 500L) {
				this.lastUpdateTime = System.currentTimeMillis();
				if (!this.isModeEnabled(32) && !this.isModeEnabled(16) || !this.isModeEnabled(2048)) {
					return;
				}

				if (RoomLocator.isInBuilding() && !this.indoorMode) {
					this.locationSensor.start();

					// Thresholds tighten while flagPending is set: accuracy must be at most 5 and
					// more than 30 consecutive hits are needed, against at most 20 and more than 3
					// otherwise. For example, with flagPending false, four checks in a row at
					// accuracy 12 give stableCount 4 > 3 and indoor mode starts. A NaN latitude
					// allows entry at once.
					boolean haveStableFixForEntry = false;
					if (this.engineState.flagPending) {
						if (this.locationSensor.isValid() && this.locationSensor.getAccuracy() <= 5.0D) {
							++this.stableCount;
						} else {
							this.stableCount = 0;
						}
					} else if (this.locationSensor.isValid() && this.locationSensor.getAccuracy() <= 20.0D) {
						++this.stableCount;
					} else {
						this.stableCount = 0;
					}

					if (this.engineState.flagPending) {
						if (this.stableCount > 30 || Double.isNaN(this.getLatitude())) {
							haveStableFixForEntry = true;
						}
					} else if (this.stableCount > 3 || Double.isNaN(this.getLatitude())) {
						haveStableFixForEntry = true;
					}

					// keepLastFix makes updateBeaconStatus report a GPS status instead of beacon
					// strength; resetting the tracker drops beacon estimates gathered before the
					// switch.
					if (haveStableFixForEntry) {
						this.indoorMode = true;
						this.engineState.keepLastFix = true;
						this.engineState.positionTracker.reset();
					}
				} else if (!RoomLocator.isInBuilding()) {
					this.stableCount = 0;
					this.locationSensor.stop();
					if (this.indoorMode) {
						this.resetSensors();
						this.indoorMode = false;
						this.engineState.keepLastFix = false;
						this.engineState.positionTracker.reset();
					}
				}
			}
		}
	}

	/**
	 * Returns false when no context has been stored yet, and counts a network that is still
	 * connecting as connected.
	 */
	private boolean isNetworkConnected() {
		boolean connected = false;
		if (appContext == null) {
			return connected;
		} else {
			ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
			return connected;
		}
	}

	/**
	 * Grades signal quality from the tracker's matched beacons, looking only at the first two
	 * levels. Three beacons at -78 and -82 give STRONG; any match list shorter than 3 gives WEAK.
	 * With three beacons and a first level of -82, neither rule fires, so the previous status is
	 * kept unless it was a GPS or unavailable status, which then becomes WEAK.
	 */
	private void updateBeaconStatus() {
		List<Beacon> beacons = this.engineState.positionTracker.matchedPoints != null ? this.engineState.positionTracker.matchedPoints : new ArrayList<Beacon>();
		List<Double> levels = this.engineState.positionTracker.matchedDistances != null ? this.engineState.positionTracker.matchedDistances : new ArrayList<Double>();
		double longitude = this.getLongitude();
		double latitude = this.getLatitude();
		if (this.engineState.keepLastFix) {
			if (this.mapView != null && this.mapView.isInsideBounds(new GeoPoint(latitude, longitude))) {
				this.engineState.beaconStatus = MapEngine.BeaconStatus.NO_BEACON_GPS_IN_MAP;
			} else {
				this.engineState.beaconStatus = MapEngine.BeaconStatus.NO_BEACON_GPS_OUT_MAP;
			}
		} else if (beacons.size() > 0) {
			if (levels.get(0).doubleValue() < -85.0D || beacons.size() < 3 || beacons.size() > 1 && levels.get(1).doubleValue() < -90.0D) {
				this.engineState.beaconStatus = MapEngine.BeaconStatus.WEAK_BEACON_SIGNAL;
			} else if (beacons.size() >= 3 && levels.get(0).doubleValue() > -80.0D) {
				this.engineState.beaconStatus = MapEngine.BeaconStatus.STRONG_BEACON_SIGNAL;
			}

			if (beacons.size() > 1 && this.engineState.beaconStatus != MapEngine.BeaconStatus.WEAK_BEACON_SIGNAL && this.engineState.beaconStatus != MapEngine.BeaconStatus.STRONG_BEACON_SIGNAL) {
				this.engineState.beaconStatus = MapEngine.BeaconStatus.WEAK_BEACON_SIGNAL;
			}
		} else {
			this.engineState.beaconStatus = MapEngine.BeaconStatus.STATUS_UNAVAILABLE;
		}

		// this.beaconStatus advances only while a listener is set, so the first difference seen
		// after a listener is attached is still reported to it.
		if (this.engineState.statusListener != null && this.beaconStatus != this.engineState.beaconStatus) {
			this.engineState.statusListener.onStatusChanged(this.engineState.beaconStatus);
			this.beaconStatus = this.engineState.beaconStatus;
		}

	}

	/**
	 * Decodes with the platform default charset and ends every line, the last one included, with a
	 * newline; downloadMap relies on that newline when it compares version files.
	 */
	private static String readStream(InputStream is) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line;
		while ((line = bufferedReader.readLine()) != null) {
			sb.append(line).append("\n");
		}

		bufferedReader.close();
		return sb.toString();
	}

	/**
	 * Wipes the named folder under the app's files directory, then unpacks zipFile into it.
	 * Failures, a missing zip included, are only printed, so callers cannot tell whether
	 * extraction happened.
	 */
	public static void extractMapZip(File zipFile, String localDirName) {
		File targetDir = new File(appContext.getFilesDir(), "SAILSMap/" + localDirName);

		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			new MapEngine.ZipExtractor().unzip(zis, targetDir, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true only if the write and the first close succeeded; the close in finally repeats
	 * it, which has no effect on a writer that is already closed.
	 */
	private static boolean writeText(String content, File outFile) {
		FileWriter writer = null;
		boolean success = false;

		try {
			writer = new FileWriter(outFile);
			writer.write(content);
			writer.close();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}

		}

		return success;
	}

	/**
	 * Returns the empty string when the file is missing or unreadable, so a version file that was
	 * never written matches no timestamp.
	 */
	private static String readFileText(File inFile) {
		String result = "";

		try {
			FileInputStream is = new FileInputStream(inFile);
			result = readStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Exact, case-sensitive match on dirName; null when there is no dataset or no floor matches.
	 */
	private FloorMap findFloorByName(String name) {
		if (this.engineState != null && this.engineState.activeDataset != null) {
			Iterator floorIterator = this.engineState.activeDataset.floors.iterator();

			while (floorIterator.hasNext()) {
				FloorMap floor = (FloorMap) floorIterator.next();
				if (floor.dirName.equals(name)) {
					return floor;
				}
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Always true under mode 8192. Otherwise it needs a non-null floor name and non-NaN
	 * coordinates, plus either indoor mode or a non-empty floor name, since getCurrentFloorName
	 * returns "" when no floor is known.
	 */
	public boolean isLocationReady() {
		if (this.isModeEnabled(8192)) {
			return true;
		} else if (this.getCurrentFloorName() == null) {
			return false;
		} else {
			return !Double.isNaN(this.getLongitude()) && !Double.isNaN(this.getLatitude()) ? this.indoorMode || !this.getCurrentFloorName().equals("") : false;
		}
	}

	public double computeDistance(double startLon, double startLat, double endLon, double endLat) {
		return this.engineState.scaledDistance(startLon, startLat, endLon, endLat);
	}

	public MapEngine.RouteResult planRoute(Station target) {
		return this.planRoute(target, false);
	}

	public MapEngine.RouteResult planRouteBetween(Station sourceStation, Station targetStation) {
		return this.planRouteBetween(sourceStation, targetStation, false);
	}

	/**
	 * Starts from the source station's coordinates on its selectedZone floor. Unlike planRoute it
	 * leaves timeCost at 0.
	 */
	public MapEngine.RouteResult planRouteBetween(Station source, Station destination, boolean multiFloor) {
		RouteResult result;
		if (source != null && destination != null) {
			List<RoutePoint> path = this.engineState.activeDataset.findPath(source.getLongitude(), source.getLatitude(), source.selectedZone, destination, multiFloor);
			if (path == null) {
				result = new RouteResult(false, 0);
			} else {
				double totalDist = this.engineState.activeDataset.pathDistance(path);
				result = new RouteResult(true, (int) totalDist);
				result.path = path;
			}
		} else {
			result = new RouteResult(false, 0);
		}

		return result;
	}

	/**
	 * The start floor is RoomLocator.defaultTarget under mode 8192, fallbackFloor in indoor mode
	 * (set through setSelectedFloor or setTargetFloor), and the locator's matchedFloor otherwise.
	 * Both distances are truncated, so a path of 123.9 gives length 123.
	 */
	public MapEngine.RouteResult planRoute(Station target, boolean multiFloor) {
		List<RoutePoint> path;
		if (this.isModeEnabled(8192)) {
			path = this.engineState.activeDataset.findPath(this.getLongitude(), this.getLatitude(), RoomLocator.defaultTarget, target, multiFloor);
		} else if (this.isIndoor()) {
			path = this.engineState.activeDataset.findPath(this.getLongitude(), this.getLatitude(), this.engineState.fallbackFloor, target, multiFloor);
		} else {
			path = this.engineState.activeDataset.findPath(this.getLongitude(), this.getLatitude(), this.engineState.matchedFloor, target, multiFloor);
		}

		RouteResult result;
		if (path == null) {
			result = new RouteResult(false, 0);
		} else {
			double totalDist = this.engineState.activeDataset.pathDistance(path);
			result = new RouteResult(true, (int) totalDist);
			result.path = path;
			totalDist = this.engineState.activeDataset.strictPathDistance(path);
			result.timeCost = (int) totalDist;
		}

		return result;
	}

	/**
	 * Re-anchors an existing route at the current position instead of searching again. It finds
	 * the segment whose nearest point lies closest to the position, inserts that point as a new
	 * start, and splits the route into the part still ahead and the part behind. A changed target,
	 * a newer RouteNavigator.generation or an empty path falls back to a full planRoute.
	 */
	public MapEngine.RouteResult replanFromList(List<MapEngine.RoutePoint> path, Station target) {
		if (this.lastTarget != target || RouteNavigator.generation != this.lastRouteVersion) {
			this.lastRouteVersion = RouteNavigator.generation;
			this.lastTarget = target;
			path = null;
		}

		if (path != null && path.size() != 0) {
			FloorMap referenceFloor;
			if (this.isModeEnabled(8192)) {
				referenceFloor = RoomLocator.defaultTarget;
			} else if (this.isIndoor()) {
				referenceFloor = this.engineState.fallbackFloor;
			} else {
				referenceFloor = this.engineState.matchedFloor;
			}

			double currentLon = this.getLongitude();
			double currentLat = this.getLatitude();
			double bestDistance;
			double bestLat;
			double bestLon;
			int insertIndex;
			if (path != null && path.size() > 1) {
				// with no point on the reference floor, only the first segments are matched
				boolean startFallback = true;
				Iterator<MapEngine.RoutePoint> pointIterator = path.iterator();

				while (pointIterator.hasNext()) {
					if (pointIterator.next().floorId == referenceFloor.index) {
						startFallback = false;
						break;
					}
				}

				insertIndex = 0;
				bestDistance = Double.MAX_VALUE;
				bestLat = currentLat;
				bestLon = currentLon;

				for (int index = 0; index < path.size() - 1; ++index) {
					MapEngine.RoutePoint start = path.get(index);
					MapEngine.RoutePoint end = path.get(index + 1);
					// Only segments starting on the reference floor are scored; without any such
					// point, the segments from points 0 to 1 and 1 to 2 are scored instead.
					if (!(startFallback && index <= 1 || referenceFloor.index == start.floorId)) {
						continue;
					}

					double startLat = start.lat;
					double endLat = end.lat;
					double startLon = start.lon;
					double endLon = end.lon;
					// foot of the perpendicular from the current position onto the segment's line
					double slope = (endLat - startLat) / (endLon - startLon);
					// Worked case: for the segment from (lon 0, lat 0) to (lon 2, lat 2) the slope
					// is 1. From lon 2, lat 0 the intercept is 2, footLat is 2/2 + 0/2 = 1 and
					// footLon is 1 * -(1 - 2) = 1, so the foot is (1, 1).
					double intercept = currentLat + 1.0D / slope * currentLon;
					double footLat = slope * slope * intercept / (slope * slope + 1.0D)
							+ (-(endLat - startLat) / (endLon - startLon) * startLon + startLat) / (slope * slope + 1.0D);
					double footLon = slope * -(footLat - intercept);
					// the slope is 0 or infinite on a level or upright segment: the foot is direct
					if (endLat == startLat) {
						footLat = startLat;
						footLon = currentLon;
					} else if (endLon == startLon) {
						footLat = currentLat;
						footLon = startLon;
					}
					// A segment that changes floor collapses to its start point, so the position
					// can snap only to where the floor change begins.
					if (start.floorId != end.floorId) {
						endLon = startLon;
						endLat = startLat;
					}

					double startDistance = IndoorLocator.geodesicDistance(currentLon, currentLat, startLon, startLat);
					double distance = IndoorLocator.geodesicDistance(currentLon, currentLat, endLon, endLat);
					double nearestLat;
					double nearestLon;
					// First take the nearer endpoint as the candidate, with its distance.
					if (startDistance > distance) {
						nearestLat = endLat;
						nearestLon = endLon;
					} else {
						nearestLat = startLat;
						nearestLon = startLon;
						distance = startDistance;
					}

					// The foot replaces that endpoint only if it lies between the segment's ends
					// on both axes; for a segment spanning lon 0 to 2, a foot at lon 3 is
					// rejected.
					if ((!(footLon > startLon) || !(footLon > endLon)) && (!(footLon < startLon) || !(footLon < endLon))
							&& (!(footLat < startLat) || !(footLat < endLat)) && (!(footLat > startLat) || !(footLat > endLat))) {
						distance = IndoorLocator.geodesicDistance(currentLon, currentLat, footLon, footLat);
						nearestLat = footLat;
						nearestLon = footLon;
					}

					// A strict comparison keeps the earliest of equally near segments; insertIndex
					// points at that segment's end, so its start goes to the part behind.
					if (distance < bestDistance) {
						insertIndex = index + 1;
						bestDistance = distance;
						bestLat = nearestLat;
						bestLon = nearestLon;
					}
				}
			} else {
				// A one-point route has no segment, so the current position is prepended with a
				// deviation of 0.
				bestDistance = 0.0D;
				insertIndex = 0;
				bestLat = currentLat;
				bestLon = currentLon;
			}

			List<MapEngine.RoutePoint> remainingPath = new ArrayList<MapEngine.RoutePoint>();
			List<MapEngine.RoutePoint> behindPath = new ArrayList<MapEngine.RoutePoint>();
			// The new start takes the reference floor's index, name and category, even when the
			// segment it was snapped onto was scored through the fallback for the first two
			// segments.
			MapEngine.RoutePoint createdStart = new MapEngine.RoutePoint(bestLon, bestLat);
			createdStart.floorId = referenceFloor.index;
			createdStart.floorName = referenceFloor.dirName;
			createdStart.floorLabel = referenceFloor.category;
			remainingPath.add(createdStart);

			int i;
			for (i = insertIndex; i < path.size(); ++i) {
				remainingPath.add(path.get(i));
			}

			for (i = 0; i < insertIndex; ++i) {
				behindPath.add(path.get(i));
			}

			// The part behind also ends with the new start, so both halves share that point.
			behindPath.add(createdStart);
			double totalDist = this.engineState.activeDataset.pathDistance(remainingPath);
			MapEngine.RouteResult result = new MapEngine.RouteResult(true, (int) totalDist);
			result.path = remainingPath;
			result.pathBehind = behindPath;
			result.deviation = (int) bestDistance;
			ArrayList<MapEngine.RoutePoint> scaledPath = new ArrayList<MapEngine.RoutePoint>(remainingPath);
			result.timeCost = (int) this.engineState.activeDataset.strictPathDistance(scaledPath);
			return result;
		} else {
			return this.planRoute(target);
		}
	}

	/**
	 * Re-anchors oldPoints through replanFromList, then replaces pathBehind with the prefix of
	 * oldStepPath up to and including the first point that matches pathBehind's second element in
	 * coordinates and floor. That element is the old route's second point, or the new start when
	 * only one old point lies behind. If nothing matches, all of oldStepPath is kept; if
	 * pathBehind holds only the new start, it is left unchanged.
	 */
	public RouteResult replanRoute(List<MapEngine.RoutePoint> oldStepPath, List<MapEngine.RoutePoint> oldPoints, Station target) {
		MapEngine.RouteResult result = this.replanFromList(oldPoints, target);
		if (oldStepPath != null && oldStepPath.size() != 0) {
			List<MapEngine.RoutePoint> keptSteps = new ArrayList<MapEngine.RoutePoint>();
			int i;
			MapEngine.RoutePoint p;
			if (result.pathBehind != null && result.pathBehind.size() > 1) {
				for (i = 0; i < oldStepPath.size(); ++i) {
					p = oldStepPath.get(i);
					keptSteps.add(p);
					MapEngine.RoutePoint secondPoint = result.pathBehind.get(1);
					if (p.lat == secondPoint.lat && p.lon == secondPoint.lon && p.floorId == secondPoint.floorId) {
						break;
					}
				}

				result.pathBehind = keptSteps;
			}
		}

		return result;
	}

	/**
	 * Searches only the "boundary" areas that categorizeBuildings puts in enteredAreas and returns
	 * the first one containing the point with a non-empty name, or null.
	 */
	public Station findBuildingAt(double x, double y) {
		Iterator areaIterator = this.engineState.enteredAreas.iterator();

		Station area;
		do {
			if (!areaIterator.hasNext()) {
				return null;
			}

			area = (Station) areaIterator.next();
		} while (!area.containsPoint(x, y) || area.name == null || area.name.length() == 0);
		return area;
	}

	/**
	 * Without a dataset only the locator's distanceScale changes; floors loaded later get the
	 * value when loadMapFile reapplies it under mode 2048.
	 */
	public void setZoom(double zoomFactor) {
		this.zoomLevel = zoomFactor;
		if (this.engineState.activeDataset != null) {
			Iterator floorIterator = this.engineState.activeDataset.floors.iterator();

			while (floorIterator.hasNext()) {
				FloorMap floor = (FloorMap) floorIterator.next();
				floor.mapScale = this.zoomLevel;
			}
		}

		this.engineState.distanceScale = this.zoomLevel;
	}

	/**
	 * Mode 2048 resets the zoom to 1 and sets the heading sample interval to 2000 ms. Any mode
	 * without it sets the interval to 200 ms, drops the GpsLocator and leaves indoor mode. The new
	 * flags are stored only at the end.
	 */
	public void setMode(int flags) {
		if ((flags & 2048) == 2048) {
			this.setZoom(1.0D);
			this.engineState.headingTracker.state.sampleIntervalMs = 2000.0D;
		} else {
			this.engineState.headingTracker.state.sampleIntervalMs = 200.0D;
			this.locationSensor = null;
			this.engineState.gpsLocator = null;
			this.indoorMode = false;
			this.engineState.keepLastFix = false;
		}

		this.engineState.setEnabledModes(flags);
	}

	/**
	 * Enables the locator's timeout and stores the value as lastTimeoutStart; the locator decides
	 * how it is applied.
	 */
	public void setLocationUpdates(long timeoutMs, MapEngine.EngineListener listener) {
		this.engineState.timeoutEnabled = true;
		this.engineState.lastTimeoutStart = timeoutMs;
		this.engineState.locationCallback = listener;
	}

	public void setBuildingListener(MapEngine.BuildingListener listener) {
		this.engineState.buildingListener = listener;
	}

	public void setStatusListener(MapEngine.StatusListener listener) {
		this.engineState.statusListener = listener;
	}

	public void setReadyListener(MapEngine.ReadyListener listener) {
		this.engineState.readyListener = listener;
	}

	/**
	 * Loads the building index and beacon list, then merges every floor's access points into the
	 * dataset's landmarks and its Bluetooth entries into beacons. Each list is kept sorted by
	 * inserting at the binary-search position, and where the same entry appears on several floors
	 * only the copy with the higher maxLevel or rssi survives. It then selects the first floor,
	 * resets the locator and sorts areas into their lists. If anything throws, mapLoaded stays
	 * false.
	 */
	public void loadMapFile(File mapDirectory) throws IOException, XmlPullParserException {
		this.mapLoaded = false;
		this.engineState.loadBuildingIndex(mapDirectory);
		this.engineState.loadBeaconList(mapDirectory);
		if (this.isModeEnabled(2048)) {
			this.setZoom(this.zoomLevel);
		}

		this.engineState.activeDataset.landmarks.clear();
		this.engineState.activeDataset.beacons.clear();

		Iterator floorIterator;
		FloorMap floor;
		floorIterator = this.engineState.activeDataset.floors.iterator();

		while (floorIterator.hasNext()) {
			floor = (FloorMap) floorIterator.next();
			Iterator apIterator = floor.wifiAps.iterator();

			while (apIterator.hasNext()) {
				AccessPoint ap = (AccessPoint) apIterator.next();
				// binarySearch needs landmarks sorted in AccessPoint's natural order; a result of
				// -3 means "absent, insert at 2", which keeps the list sorted.
				int apIndex = Collections.binarySearch(engineState.activeDataset.landmarks, ap);
				if (apIndex < 0) {
					engineState.activeDataset.landmarks.add(-apIndex - 1, ap);
				}

				if (apIndex >= 0) {
					AccessPoint existing = (AccessPoint) engineState.activeDataset.landmarks.get(apIndex);
					// On equal maxLevel the copy from the earlier floor is kept.
					if (existing.maxLevel < ap.maxLevel) {
						engineState.activeDataset.landmarks.remove(apIndex);
						engineState.activeDataset.landmarks.add(apIndex, ap);
					}
				}
			}
		}

		floorIterator = this.engineState.activeDataset.floors.iterator();

		while (floorIterator.hasNext()) {
			floor = (FloorMap) floorIterator.next();
			Iterator beaconIterator = floor.btAps.iterator();

			while (beaconIterator.hasNext()) {
				Beacon beac = (Beacon) beaconIterator.next();
				Beacon.ApGroup beaconGroup = new Beacon.ApGroup();
				// The beacon list is ordered and matched with Beacon.ApGroup rather than natural
				// order, so every search on it must use that same comparator.
				int beaconIndex = Collections.binarySearch(this.engineState.activeDataset.beacons, beac, beaconGroup);
				if (beaconIndex < 0) {
					this.engineState.activeDataset.beacons.add(-beaconIndex - 1, beac);
				}

				if (beaconIndex >= 0) {
					Beacon beconAp = (Beacon) this.engineState.activeDataset.beacons.get(beaconIndex);
					if (beconAp.rssi < beac.rssi) {
						this.engineState.activeDataset.beacons.remove(beaconIndex);
						this.engineState.activeDataset.beacons.add(beaconIndex, beac);
					}
				}
			}
		}

		if (!this.engineState.activeDataset.floors.isEmpty()) {
			this.engineState.activeDataset.currentFloor = (FloorMap) this.engineState.activeDataset.floors.get(0);
		}

		this.engineState.resetToDefault();
		this.categorizeBuildings();
		this.mapLoaded = true;
	}

	/**
	 * A name that matches no floor leaves the selection unchanged.
	 */
	public void selectFloor(String floorDirName) {
		FloorMap selected = null;
		Iterator floorIterator = this.engineState.activeDataset.floors.iterator();

		while (floorIterator.hasNext()) {
			FloorMap floor = (FloorMap) floorIterator.next();
			if (floor.dirName.equals(floorDirName)) {
				selected = floor;
				break;
			}
		}

		if (selected != null) {
			this.engineState.activeDataset.setSelectedFloor(selected);
		}

	}

	/**
	 * Runs on a maximum-priority background thread, so listener calls made from it happen off the
	 * UI thread. It waits for busy to clear, claims it, resets scanning and stops routing. It
	 * unpacks any zip recorded by an earlier run, loads the local map if present and reports
	 * onDone. Then it fetches building info and downloads the map zip when the local version file
	 * differs from the server timestamp. busy is released when the download finishes or fails, or
	 * when none is needed.
	 */
	public void downloadMap(final String authToken, final String mapIdentifier, final MapEngine.DownloadListener onCompletion) {
		Thread downloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls every 20 ms, so concurrent calls run one after another.
				while (MapEngine.this.busy) {
					try {
						Thread.sleep(20L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				MapEngine.this.busy = true;
				MapEngine.this.register();
				MapEngine.this.stopRouting();
				MapEngine.this.mapLoader.cancelled = false;
				final SharedPreferences prefs = MapEngine.appContext.getSharedPreferences(MapEngine.this.prefsName, 0);
				boolean hasExistingMap = true;
				boolean loadedFromZip = false;
				// A zip downloaded while an older map was in use is only recorded in prefs; it is
				// unpacked here on the next call, and the flag is cleared whether or not
				// extraction worked.
				if (prefs.getBoolean(mapIdentifier + " downloaded", false)) {
					String zipFilePath = prefs.getString(mapIdentifier + " mapzipfile", "");
					MapEngine.extractMapZip(new File(zipFilePath), mapIdentifier);
					prefs.edit().putBoolean(mapIdentifier + " downloaded", false).apply();
					loadedFromZip = true;
				}

				try {
					File mapDir = new File(MapEngine.appContext.getFilesDir(), "SAILSMap/" + mapIdentifier);
					if (mapDir.exists()) {
						MapEngine.this.loadMapFile(mapDir);
						if (loadedFromZip) {
							// The version file gets the timestamp stored with the zip, falling
							// back to the loader's building timestamp, and the map is marked as
							// installed.
							MapEngine.writeText(prefs.getString(mapIdentifier + " mapTimestamp", MapEngine.this.mapLoader.building.mapZipUpdateTime), new File(MapEngine.appContext.getFilesDir(), "SAILSMap/" + mapIdentifier + ".ver"));
							prefs.edit().putBoolean(mapIdentifier, true).apply();
						}
					} else {
						hasExistingMap = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					hasExistingMap = false;
				}

				// onDone fires as soon as a local map is loaded, before any network step; a later
				// onResult may still follow a fresh download.
				if (hasExistingMap) {
					onCompletion.onDone();
				}

				// Only a missing map with no network fails at once. With a local map the fetch is
				// tried even offline, and its errors are then not reported.
				if (!MapEngine.this.isNetworkConnected() && !hasExistingMap) {
					onCompletion.onFailure("no network!");
					MapEngine.this.busy = false;
				} else {
					MapEngine.this.mapLoader.initHeaders(authToken);
					// Once this map has been installed before, both loader timeouts are set to
					// 5000.
					if (prefs.getBoolean(mapIdentifier, false)) {
						MapEngine.this.mapLoader.setTimeouts(5000, 5000);
					}

					final boolean mapAvailable = hasExistingMap;
					MapEngine.this.mapLoader.fetchBuilding(mapIdentifier, new MapEngine.ResultListener() {
						@Override
						public void onResponse(String result) {
							String localVersion = MapEngine.readFileText(new File(MapEngine.appContext.getFilesDir(), "SAILSMap/" + mapIdentifier + ".ver"));
							// readFileText returns the version with a trailing newline, hence the
							// added "\n". A download starts when the versions differ or no local
							// map exists.
							if (!localVersion.equals(MapEngine.this.mapLoader.building.mapZipUpdateTime + "\n") || !mapAvailable) {
								MapEngine.this.mapLoader.downloadMapZip(new MapEngine.DownloadListener() {
									@Override
									public void onDone() {
										MapEngine.this.busy = false;
									}

									@Override
									public void onFailure(String message) {
										// Failures reach the caller only when there is no local
										// map to fall back on.
										if (!mapAvailable) {
											onCompletion.onFailure(message);
										}

										MapEngine.this.busy = false;
									}

									@Override
									public void onResult(boolean completed, int progress) {
										// Without a map in use, the new zip is unpacked and loaded
										// at once. With one, only the zip's path and timestamp are
										// saved in prefs, and the next downloadMap call swaps the
										// map in.
										if (completed) {
											if (!mapAvailable) {
												MapEngine.extractMapZip(MapEngine.this.mapLoader.mapZipFile, mapIdentifier);

												try {
													File mapFolder = new File(MapEngine.appContext.getFilesDir(), "SAILSMap/" + mapIdentifier + "/");
													MapEngine.this.loadMapFile(mapFolder);
												} catch (XmlPullParserException | IOException e) {
													e.printStackTrace();
													onCompletion.onFailure(e.toString());
													MapEngine.this.busy = false;
													return;
												}

												MapEngine.writeText(MapEngine.this.mapLoader.building.mapZipUpdateTime, new File(MapEngine.appContext.getFilesDir(), "SAILSMap/" + mapIdentifier + ".ver"));
												prefs.edit().putBoolean(mapIdentifier, true).apply();
											} else {
												prefs.edit().putBoolean(mapIdentifier + " downloaded", true).apply();
												prefs.edit().putString(mapIdentifier + " mapzipfile", MapEngine.this.mapLoader.mapZipFile.getPath()).apply();
												prefs.edit().putString(mapIdentifier + " mapTimestamp", MapEngine.this.mapLoader.building.mapZipUpdateTime).apply();
											}

											onCompletion.onResult(true, 100);
											// the download is over only when it completes
											MapEngine.this.busy = false;
										} else {
											onCompletion.onResult(false, progress);
										}
									}
								});
							} else {
								// the local map is current: nothing to download
								MapEngine.this.busy = false;
							}

						}

						@Override
						public void onRequestError(String message) {
							MapEngine.this.busy = false;
							if (!mapAvailable) {
								onCompletion.onFailure("failed to get building info on network");
							}

						}
					});
				}
			}
		});
		// 10 is Thread.MAX_PRIORITY.
		downloadThread.setPriority(10);
		downloadThread.start();
	}

	/**
	 * The synchronized wrapper is backed by the caller's list, so changes made directly on that
	 * list bypass its lock.
	 */
	public void setRoutePoints(List<MapEngine.RoutePoint> points) {
		if (points != null) {
			this.engineState.routeNodes = Collections.synchronizedList(points);
		} else {
			this.engineState.routeNodes = null;
		}

	}

	public void setListReversed(boolean reversed) {
		this.listReversed = reversed;
	}

	public boolean isSensorReady() {
		return this.locationSensor == null ? false : this.locationSensor.isValid();
	}

	public int getFlags() {
		return this.engineState.enabledModes;
	}

	/**
	 * A vector file takes precedence over a JPG; VOID is returned when there is no dataset, no
	 * matching floor or no file.
	 */
	public SailsMapView.FloorFileType getFloorFormat(String currentLevel) {
		if (this.engineState != null && this.engineState.activeDataset != null) {
			Iterator floorIterator = this.engineState.activeDataset.floors.iterator();

			FloorMap floor;
			do {
				if (!floorIterator.hasNext()) {
					floor = null;
					break;
				}

				floor = (FloorMap) floorIterator.next();
			} while (!floor.dirName.equals(currentLevel));

			return floor == null ? SailsMapView.FloorFileType.VOID : (floor.vectorMapFile != null ? SailsMapView.FloorFileType.Vector : (floor.jpgMapFile != null ? SailsMapView.FloorFileType.JPG : SailsMapView.FloorFileType.VOID));
		} else {
			return SailsMapView.FloorFileType.VOID;
		}
	}

	/**
	 * A zero in either coordinate clears the smoothed position, so the next smoothPosition tick
	 * reseeds it from the raw value instead of blending from a stale one.
	 */
	void setRawPosition(double lon, double lat) {
		this.rawLon = lon;
		this.rawLat = lat;
		if (this.rawLon == 0.0D || this.rawLat == 0.0D) {
			this.smoothedLat = 0.0D;
			this.smoothedLon = 0.0D;
		}

	}

	/**
	 * Every bit of the mask must be set: with enabledModes 2064 (2048 | 16), masks 2048 and 16
	 * pass but 2080 (2048 | 32) fails.
	 */
	public boolean isModeEnabled(int feasibility) {
		return (this.engineState.enabledModes & feasibility) == feasibility;
	}

	public Context getContext() {
		return appContext;
	}

	/**
	 * The do-while ends with floor null when no dirName matches, so an unknown name returns null.
	 */
	File getVectorFile(String floorName) {
		if (this.engineState != null && this.engineState.activeDataset != null) {
			Iterator floorIterator = this.engineState.activeDataset.floors.iterator();

			FloorMap floor;
			do {
				if (!floorIterator.hasNext()) {
					floor = null;
					break;
				}

				floor = (FloorMap) floorIterator.next();
			} while (!floor.dirName.equals(floorName));

			return floor == null ? null : floor.vectorMapFile;
		} else {
			return null;
		}
	}

	File getImageFile(String floorName) {
		if (this.engineState != null && this.engineState.activeDataset != null) {
			Iterator floorIterator = this.engineState.activeDataset.floors.iterator();

			FloorMap floor;
			do {
				if (!floorIterator.hasNext()) {
					floor = null;
					break;
				}

				floor = (FloorMap) floorIterator.next();
			} while (!floor.dirName.equals(floorName));

			return floor == null ? null : floor.jpgMapFile;
		} else {
			return null;
		}
	}

	/**
	 * Floors whose dirName is "-20" are left out. getFloorCodes applies the same filter and
	 * reversal, so the two lists line up index by index.
	 */
	public List<String> getFloorNames() {
		List<String> names;
		if (this.engineState != null && this.engineState.activeDataset != null) {
			names = new ArrayList<String>();
			Iterator floorIterator = this.engineState.activeDataset.floors.iterator();

			while (floorIterator.hasNext()) {
				FloorMap floor = (FloorMap) floorIterator.next();
				if (!floor.dirName.equals("-20")) {
					names.add(floor.dirName);
				}
			}

			if (this.listReversed) {
				Collections.reverse(names);
			}

			return names;
		} else {
			return null;
		}
	}

	public List<String> getFloorCodes() {
		List<String> codes;
		if (this.engineState != null && this.engineState.activeDataset != null) {
			codes = new ArrayList<String>();
			Iterator floorIterator = this.engineState.activeDataset.floors.iterator();

			while (floorIterator.hasNext()) {
				FloorMap floor = (FloorMap) floorIterator.next();
				if (!floor.dirName.equals("-20")) {
					codes.add(floor.category);
				}
			}

			if (this.listReversed) {
				Collections.reverse(codes);
			}

			return codes;
		} else {
			return null;
		}
	}

	/**
	 * Same effect on fallbackFloor as setTargetFloor, but it also records the name in
	 * selectedName.
	 */
	public void setSelectedFloor(String dirName) {
		if (dirName != null) {
			this.selectedName = dirName;
			Iterator floorIterator = this.engineState.activeDataset.floors.iterator();

			while (floorIterator.hasNext()) {
				FloorMap floor = (FloorMap) floorIterator.next();
				if (floor.dirName.equals(dirName)) {
					this.engineState.fallbackFloor = floor;
					break;
				}
			}
		}

	}

	/**
	 * In indoor mode this is the tracker's heading, otherwise its fallbackBearing.
	 */
	public double getBearing() {
		if (this.isModeEnabled(8192)) {
			return this.simBearing;
		} else {
			return this.indoorMode ? this.engineState.headingTracker.state.heading : this.engineState.headingTracker.fallbackBearing;
		}
	}

	public void setTargetFloor(String dirName) {
		if (dirName != null) {
			Iterator floorIterator = this.engineState.activeDataset.floors.iterator();

			while (floorIterator.hasNext()) {
				FloorMap floor = (FloorMap) floorIterator.next();
				if (floor.dirName.equals(dirName)) {
					this.engineState.fallbackFloor = floor;
					break;
				}
			}
		}

	}

	/**
	 * During a running route with a known target bearing (Float.MAX_VALUE means none), it snaps to
	 * the route direction with hysteresis: it locks when the heading is within 25 degrees (0.436
	 * rad) and stays locked up to 50 degrees (0.873 rad). With heading 100 and target 80, cos 20°
	 * is about 0.94, above cos 25° (about 0.906), so it returns 80 and locks. At 125 it stays
	 * locked; at 135 it unlocks and falls back to getBearing().
	 */
	public double getTargetBearing() {
		if (this.isModeEnabled(8192)) {
			return this.simBearing;
		} else {
			double bearingDiff;
			if (this.mapView != null && this.mapView.getRoutingManager().isRunning() && this.engineState.headingTracker.targetBearing != Float.MAX_VALUE) {
				if (this.headingLocked) {
					bearingDiff = Math.cos((this.engineState.headingTracker.state.heading - this.engineState.headingTracker.targetBearing) * 3.141592653589793D / 180.0D);
					if (bearingDiff > Math.cos(0.8726646259971648D)) {
						return this.engineState.headingTracker.targetBearing;
					}
				} else {
					bearingDiff = Math.cos((this.engineState.headingTracker.state.heading - this.engineState.headingTracker.targetBearing) * 3.141592653589793D / 180.0D);
					if (bearingDiff > Math.cos(0.4363323129985824D)) {
						this.headingLocked = true;
						return this.engineState.headingTracker.targetBearing;
					}
				}

				this.headingLocked = false;
			}

			return this.getBearing();
		}
	}

	/**
	 * Returns the floor's category; under mode 8192 the name is ignored and the simulated floor is
	 * used.
	 */
	public String getFloorLabel(String name) {
		String label;
		if (this.isModeEnabled(8192) && RoomLocator.defaultTarget != null) {
			label = RoomLocator.defaultTarget.category;
		} else {
			FloorMap floor = this.findFloorByName(name);
			label = floor != null ? floor.category : null;
		}

		return label;
	}

	public double getMapScale() {
		return this.engineState.distanceScale;
	}

	public List<Station> getBuildingsOnFloor(String name) {
		FloorMap floor = this.findFloorByName(name);
		return floor != null ? floor.features : null;
	}

	public boolean isWifiEnabled2() {
		return ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
	}

	@TargetApi(18)
	public boolean isBluetoothEnabled() {
		return ((BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled();
	}

	@TargetApi(18)
	public boolean hasBluetoothLe() {
		// Returns false when no package manager is available.
		return this.engineState.context.getPackageManager() != null ? this.engineState.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le") : false;
	}

	public void register() {
		RoomLocator.resetScan(this);
	}

	/**
	 * Starts the 10 ms update tick first. Under mode 8192 tracking starts at once. Otherwise modes
	 * 1, 2, 4 or 8 switch Wi-Fi on if it is off. Modes 16, 32, 64, 128 or 256 need API level 18,
	 * BLE hardware and Bluetooth enabled, and stop with a toast or the bluetooth-off callback when
	 * one is missing. In that case the tick keeps running but tracking never starts. With
	 * Bluetooth off and no callback set, it carries on.
	 */
	public void startSensing() {
		this.updateHandler.start(10L);
		this.stableCount = 0;
		if (this.isModeEnabled(8192)) {
			this.engineState.startTracking();
			this.engineState.autoUpdate = true;
			if (this.mapView != null) {
				this.mapView.startLocatorRefresh();
			}
		} else {
			if (this.isModeEnabled(2) || this.isModeEnabled(1) || this.isModeEnabled(8) || this.isModeEnabled(4)) {
				if (!this.isWifiEnabled2()) {
					((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
				}
			}

			if (this.isModeEnabled(256) || this.isModeEnabled(32) || this.isModeEnabled(16) || this.isModeEnabled(128) || this.isModeEnabled(64)) {
				if (Build.VERSION.SDK_INT < 18) {
					Toast.makeText(appContext, "Android Version < 4.3", 0).show();
					return;
				}

				if (!this.hasBluetoothLe()) {
					Toast.makeText(appContext, "No Bluetooth 4.0", 0).show();
					return;
				}

				if (!this.isBluetoothEnabled() && this.bluetoothOffCallback != null) {
					this.engineState.wifiScanner.retryEnable = false;
					this.bluetoothOffCallback.onBluetoothOff();
					return;
				}
			}

			if (this.isModeEnabled(2048) && this.locationSensor == null) {
				this.locationSensor = new GpsLocator(appContext);
				this.engineState.gpsLocator = this.locationSensor;
			}

			this.engineState.wifiScanner.resultList.clear();
			this.engineState.startTracking();
			this.engineState.autoUpdate = true;
			if (this.mapView != null) {
				this.mapView.startLocatorRefresh();
			}
		}

	}

	/**
	 * The GPS sensor is stopped and dropped only under mode 2048; the update tick stops even when
	 * tracking was never started.
	 */
	public void stopSensing() {
		this.updateHandler.stop();
		if (this.mapView != null) {
			this.mapView.stopLocatorRefresh();
		}

		this.engineState.stopTracking();
		if (this.isModeEnabled(2048)) {
			if (this.locationSensor != null) {
				this.locationSensor.stop();
				this.locationSensor = null;
				this.engineState.gpsLocator = null;
				this.indoorMode = false;
				this.engineState.keepLastFix = false;
			}
		}

	}

	public boolean isActive() {
		return this.engineState.tracking;
	}

	public boolean isIndoor() {
		return this.indoorMode;
	}

	/**
	 * Under mode 8192 it returns the simulated value. In indoor mode, with neither flagPending nor
	 * ready set, it returns the GpsLocator's smoothed latitude; otherwise the locator's value from
	 * engineState.getLongitude(). getLongitude pairs with engineState.getLatitude() in the same
	 * way, so keep the two getters in step.
	 */
	public double getLatitude() {
		if (this.isModeEnabled(8192)) {
			return this.simLatitude;
		} else {
			return this.indoorMode && !this.engineState.flagPending && !this.engineState.ready ? this.locationSensor.getSmoothedLat() : this.engineState.getLongitude();
		}
	}

	/**
	 * Runs updateIndoorState first, so a longitude read can switch indoor mode; getLatitude does
	 * not, so a latitude read before it may reflect the earlier mode.
	 */
	public double getLongitude() {
		if (this.isModeEnabled(8192)) {
			return this.simLongitude;
		} else {
			this.updateIndoorState();
			return this.indoorMode && !this.engineState.flagPending && !this.engineState.ready ? this.locationSensor.getSmoothedLon() : this.engineState.getLatitude();
		}
	}

	/**
	 * While auto-refreshed routing from the current location runs, it returns the smoothed
	 * position, or the live one until smoothing is seeded. Otherwise, with fewer than 3 steps left
	 * on a route of at least two points, it snaps to the route's first point and sets routeActive;
	 * suppressUpdates turns that snap off.
	 */
	public double getSnappedLongitude() {
		if (this.mapView == null) {
			return this.getLongitude();
		} else {
			double snapX;
			if (this.mapView.getRoutingManager().autoRefresh && this.mapView.getRoutingManager().isRunning() && this.mapView.getRoutingManager().startPoint == RouteNavigator.currentLocation) {
				snapX = this.smoothedLon == 0.0D ? this.getLongitude() : this.smoothedLon;
			} else {
				this.routeActive = false;
				if (this.engineState.suppressUpdates) {
					snapX = this.getLongitude();
				} else if (this.mapView.getRoutingManager().getRemainingSteps() < 3 && this.mapView.getRoutingManager().getRoute() != null && this.mapView.getRoutingManager().getRoute().size() > 1) {
					this.routeActive = true;
					snapX = this.mapView.getRoutingManager().getRoute().get(0).lon;
				} else {
					snapX = this.getLongitude();
				}
			}

			return snapX;
		}
	}

	/**
	 * Follows the same rules as getSnappedLongitude but never touches routeActive.
	 */
	public double getSnappedLatitude() {
		if (this.mapView == null) {
			return this.getLatitude();
		} else if (this.mapView.getRoutingManager().autoRefresh && this.mapView.getRoutingManager().isRunning() && this.mapView.getRoutingManager().startPoint == RouteNavigator.currentLocation) {
			return this.smoothedLat == 0.0D ? this.getLatitude() : this.smoothedLat;
		} else if (this.engineState.suppressUpdates) {
			return this.getLatitude();
		} else if (this.mapView.getRoutingManager().getRemainingSteps() < 3 && this.mapView.getRoutingManager().getRoute() != null && this.mapView.getRoutingManager().getRoute().size() > 1) {
			double snapY = this.mapView.getRoutingManager().getRoute().get(0).lat;
			return snapY;
		} else {
			return this.getLatitude();
		}
	}

	public void resetSensors() {
		this.engineState.headingTracker.reset();
	}

	/**
	 * Returns a fixed 0.01 when positioning is off or simulated; in indoor mode the GPS accuracy,
	 * otherwise the tracker's variance.
	 */
	public double getAccuracy() {
		if (this.hasPositioning && !this.isModeEnabled(8192)) {
			return this.indoorMode && this.locationSensor != null ? this.locationSensor.getAccuracy() : this.engineState.positionTracker.getVariance();
		} else {
			return 0.01D;
		}
	}

	public boolean isRouteReady() {
		return this.isModeEnabled(8192) || this.engineState.hasMagnetometer;
	}

	/**
	 * Flags 1, 2, 4 or 8 take precedence and use the Wi-Fi result's floor. Otherwise, with flags
	 * 16 to 256, indoor mode with a valid GPS fix returns fallbackFloor, then the fingerprint
	 * result's target. "" means no floor is known.
	 */
	public String getCurrentFloorName() {
		if (this.isModeEnabled(8192) && RoomLocator.defaultTarget != null) {
			return RoomLocator.defaultTarget.dirName;
		} else if (!this.engineState.hasFlag(8) && !this.engineState.hasFlag(4) && !this.engineState.hasFlag(2) && !this.engineState.hasFlag(1)) {
			if (this.engineState.hasFlag(256) || this.engineState.hasFlag(32) || this.engineState.hasFlag(16) || this.engineState.hasFlag(128) || this.engineState.hasFlag(64)) {
				if (this.indoorMode && this.locationSensor != null && this.locationSensor.isValid() && this.engineState.fallbackFloor != null) {
					return this.engineState.fallbackFloor.dirName;
				}

				if (this.engineState.getFingerprintResult() != null && this.engineState.getFingerprintResult().found && this.engineState.getFingerprintResult().target != null) {
					return this.engineState.getFingerprintResult().target.dirName;
				}
			}

			return "";
		} else {
			if (this.engineState.getWifiResult() != null && this.engineState.getWifiResult().found) {
				if (this.engineState.getWifiResult().floor != null) {
					return this.engineState.getWifiResult().floor.dirName;
				}
			}

			return "";
		}
	}

	/**
	 * Uses the same precedence as getCurrentFloorName, with Integer.MAX_VALUE meaning no floor is
	 * known.
	 */
	public int getFloorLevel() {
		if (this.isModeEnabled(8192)) {
			return RoomLocator.defaultTarget != null ? RoomLocator.defaultTarget.index : Integer.MAX_VALUE;
		} else if (!this.engineState.hasFlag(8) && !this.engineState.hasFlag(4) && !this.engineState.hasFlag(2) && !this.engineState.hasFlag(1)) {
			if (this.engineState.hasFlag(256) || this.engineState.hasFlag(32) || this.engineState.hasFlag(16) || this.engineState.hasFlag(128) || this.engineState.hasFlag(64)) {
				if (this.indoorMode && this.locationSensor != null && this.locationSensor.isValid() && this.engineState.fallbackFloor != null) {
					return this.engineState.fallbackFloor.index;
				}

				if (this.engineState.getFingerprintResult() != null && this.engineState.getFingerprintResult().found && this.engineState.getFingerprintResult().target != null) {
					return this.engineState.getFingerprintResult().target.index;
				}
			}

			return Integer.MAX_VALUE;
		} else {
			if (this.engineState.getWifiResult() != null && this.engineState.getWifiResult().found) {
				if (this.engineState.getWifiResult().floor != null) {
					return this.engineState.getWifiResult().floor.index;
				}
			}

			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Follows the same flag precedence but only reports whether the Wi-Fi or fingerprint result
	 * was found; GPS indoor mode does not count here.
	 */
	public boolean hasLocationFix() {
		if (this.isModeEnabled(8192)) {
			return true;
		} else if (!this.engineState.hasFlag(8) && !this.engineState.hasFlag(4) && !this.engineState.hasFlag(2) && !this.engineState.hasFlag(1)) {
			if (this.engineState.hasFlag(256) || this.engineState.hasFlag(32) || this.engineState.hasFlag(16) || this.engineState.hasFlag(128) || this.engineState.hasFlag(64)) {
				if (this.engineState.getFingerprintResult() != null) {
					return this.engineState.getFingerprintResult().found;
				}
			}

			return false;
		} else {
			if (this.engineState.getWifiResult() != null) {
				return this.engineState.getWifiResult().found;
			}

			return false;
		}
	}

	/**
	 * Self-rescheduling tick that runs on the looper of the thread that builds the engine. If the
	 * engine has been collected, the tick does nothing and schedules nothing more.
	 */
	static class UpdateHandler extends Handler {
		/**
		 * Static, so every handler shares the interval set by the latest start call.
		 */
		static long intervalMs;
		private boolean running = false;
		private int tickCount = 0;
		long lastTick = 0L;
		WeakReference<MapEngine> engineRef;

		UpdateHandler(MapEngine engine) {
			this.engineRef = new WeakReference<MapEngine>(engine);
		}

		/**
		 * Moving average weighting the old value by 0.95: one tick from 10.0 towards a raw 11.0
		 * gives 10.05. A zero coordinate reseeds from the raw value first, so the average starts
		 * there.
		 */
		private void smoothPosition(MapEngine engine) {
			if (engine.smoothedLat == 0.0D || engine.smoothedLon == 0.0D) {
				engine.smoothedLat = engine.rawLat;
				engine.smoothedLon = engine.rawLon;
			}

			engine.smoothedLat = engine.smoothedLat * 0.95D + (1.0D - 0.95D) * engine.rawLat;
			engine.smoothedLon = engine.smoothedLon * 0.95D + (1.0D - 0.95D) * engine.rawLon;
		}

		public void stop() {
			this.running = false;
		}

		/**
		 * Clears raw and smoothed positions so smoothing reseeds, then fires the first tick at
		 * once.
		 */
		public void start(long intervalMs) {
			this.running = true;
			UpdateHandler.intervalMs = intervalMs;
			MapEngine engine = this.engineRef.get();
			if (engine != null) {
				engine.smoothedLat = 0.0D;
				engine.smoothedLon = 0.0D;
				engine.rawLat = 0.0D;
				engine.rawLon = 0.0D;
			}

			this.scheduleTick(0L);
		}

		/**
		 * Removing pending messages first keeps at most one tick queued, however often this is
		 * called.
		 */
		public void scheduleTick(long delayMs) {
			this.removeMessages(0);
			this.sendMessageDelayed(this.obtainMessage(0), delayMs);
		}

		/**
		 * Beacon status is refreshed roughly every 100 ticks, at most about once a second at the
		 * 10 ms interval startSensing uses. After stop the counter still advances once, but no new
		 * tick is posted.
		 */
		@Override
		public void handleMessage(Message msg) {
			MapEngine engine = this.engineRef.get();
			if (engine != null) {
				if (this.tickCount > 100) {
					this.tickCount = 0;
					engine.updateBeaconStatus();
				}

				++this.tickCount;
				if (this.running) {
					if (engine.mapView != null && engine.mapView.getRoutingManager().isRunning() && engine.mapView.getRoutingManager().autoRefresh) {
						this.smoothPosition(engine);
					}

					this.scheduleTick(intervalMs);
				}

			}
		}
	}

	/**
	 * Unpacks a zip stream into a directory. unzip wipes the directory and recreates each entry's
	 * path, and entries named map.zip or btle.zip are unpacked again with unzipFlat into the
	 * folder that holds them. resolveEntry throws for any entry whose canonical path leaves the
	 * target directory.
	 */
	private static class ZipExtractor {
		private File targetDir;
		private ZipInputStream zipStream;
		private String firstEntry;

		/**
		 * Children are deleted first because File.delete removes only empty directories.
		 */
		private void deleteRecursive(File path) {
			if (path.isDirectory()) {
				File[] children = path.listFiles();

				for (File child : children) {
					this.deleteRecursive(child);
				}
			}

			path.delete();
		}

		/**
		 * Canonical paths resolve "..": with target /a/b, entry "../c" becomes /a/c, which neither
		 * equals /a/b nor starts with /a/b/, so it throws. The separator suffix stops a sibling
		 * such as /a/bc from passing the prefix test.
		 */
		private File resolveEntry(String entryName) throws IOException {
			File file = new File(this.targetDir, entryName);
			String basePath = this.targetDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
				throw new IOException("Zip entry is outside of the target directory: " + entryName);
			}

			return file;
		}

		private void ensureDir(String dirPath) {
			File dir = new File(this.targetDir, dirPath);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}

		}

		/**
		 * Returns the name of the last entry processed, since firstEntry is overwritten for each
		 * entry, or null for an empty archive.
		 */
		public String unzip(ZipInputStream zipInput, File targetDir, boolean overwrite) throws IOException {
			this.targetDir = targetDir;
			this.zipStream = zipInput;
			this.deleteRecursive(targetDir);
			this.ensureDir("");
			this.extractEntries(overwrite);
			return this.firstEntry;
		}

		public void extractEntries(boolean overwrite) throws IOException {
			ZipEntry entry;
			while ((entry = this.zipStream.getNextEntry()) != null) {
				this.firstEntry = entry.getName();
				File entryFile = this.resolveEntry(this.firstEntry);
				// Parent folders are built from the name's segments: "f1/img/a.png" gives
				// "/f1/img", which ensureDir resolves under targetDir.
				String[] parts = this.firstEntry.split("/");
				if (parts.length > 1) {
					String parentPath = "";

					for (int i = 0; i < parts.length - 1; ++i) {
						parentPath = parentPath + "/";
						parentPath = parentPath + parts[i];
					}

					this.ensureDir(parentPath);
				}

				Log.v("Decompress", "Unzipping " + this.firstEntry);
				File file;
				if (entry.isDirectory()) {
					if (overwrite) {
						file = entryFile;
						this.deleteRecursive(file);
					}

					this.ensureDir(this.firstEntry);
				} else {
					// ZipInputStream returns -1 at the end of each entry, so the copy loop stops
					// per entry; the wrapper is never closed because that would close the zip
					// stream.
					BufferedInputStream in = new BufferedInputStream(this.zipStream);
					file = entryFile;
					// With overwrite false, existing files are kept and the entry's data is
					// skipped by closeEntry.
					if (overwrite || !file.exists()) {
						FileOutputStream fos = new FileOutputStream(file);
						BufferedOutputStream out = new BufferedOutputStream(fos);

						byte buffer[] = new byte[1024];
						int count;
						while ((count = in.read(buffer, 0, 1024)) >= 0) {
							out.write(buffer, 0, count);
						}

						out.close();
						fos.close();
					}

					this.zipStream.closeEntry();
					// nested map archives are unpacked next to themselves
					String fileName = this.firstEntry.substring(this.firstEntry.lastIndexOf("/") + 1);
					// Zero-length files are skipped, and a failure in a nested archive is only
					// printed so the outer extraction carries on.
					if ((fileName.equals("map.zip") || fileName.equals("btle.zip")) && file.length() != 0L) {
						try {
							ZipInputStream nestedZip = new ZipInputStream(new FileInputStream(file));
							(new MapEngine.ZipExtractor()).unzipFlat(nestedZip, file.getParentFile(), overwrite);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			this.zipStream.close();
		}

		/**
		 * Unlike unzip it does not wipe targetDir first; that folder holds the archive being read.
		 */
		public String unzipFlat(ZipInputStream zipInput, File targetDir, boolean overwrite) throws IOException {
			this.targetDir = targetDir;
			this.zipStream = zipInput;
			this.ensureDir("");
			this.extractFlatEntries(overwrite);
			return this.firstEntry;
		}

		/**
		 * The first directory entry becomes firstEntry and, with overwrite, is deleted once before
		 * it is recreated. File entries are written without creating parent folders, so their
		 * folders must appear as entries first. The outer loop runs exactly once.
		 */
		public void extractFlatEntries(boolean overwrite) throws IOException {
			boolean firstDirSeen = false;

			while (true) {
				ZipEntry entry;
				while ((entry = this.zipStream.getNextEntry()) != null) {
					Log.v("Decompress", "Unzipping " + entry.getName());
					File entryFile = this.resolveEntry(entry.getName());
					if (entry.isDirectory()) {
						if (!firstDirSeen) {
							this.firstEntry = entry.getName();
							firstDirSeen = true;
							if (overwrite) {
								File file1 = entryFile;
								this.deleteRecursive(file1);
							}
						}

						this.ensureDir(entry.getName());
					} else {
						BufferedInputStream in = new BufferedInputStream(this.zipStream);
						File file = entryFile;
						if (overwrite || !file.exists()) {
							FileOutputStream fos = new FileOutputStream(file);
							BufferedOutputStream out = new BufferedOutputStream(fos);

							byte buffer[] = new byte[1024];
							int count;
							while ((count = in.read(buffer, 0, 1024)) >= 0) {
								out.write(buffer, 0, count);
							}

							out.close();
							fos.close();
						}

						this.zipStream.closeEntry();
					}
				}

				this.zipStream.close();
				break;
			}

		}
	}
}
