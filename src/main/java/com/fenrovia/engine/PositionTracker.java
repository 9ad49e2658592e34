/*
 * Tracks an indoor position as latitude, longitude and a variance, moving it by pedestrian steps
 * and correcting it with estimates from beacon readings or WiFi scans. Each step through addStep
 * or addStepWithFloor is first recorded in a history of up to 20 samples; then the position is
 * advanced along the heading and the variance grows by 0.5. update fuses an estimate by weighted
 * averaging, or, once the locator's trace is ready, by correcting the sample nearest the
 * estimate's time and replaying the later steps. A FilterHandler periodically pulls rawLat and
 * rawLon toward lat and lon and notifies the locator's readyListener. A NaN variance means there
 * is no position yet.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;

import com.fenrovia.apfilter.ApRecorder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PositionTracker {
    float offsetX = 0, offsetY = 0, bearing = 0;

    /**
     * rawLat and rawLon trail lat and lon through applySmoothing. reset returns all of these to
     * NaN.
     */
    double rawLon = Double.NaN;
    double rawLat = Double.NaN;
    double lat = Double.NaN;
    double lon = Double.NaN;
    double variance = Double.NaN;

    /**
     * Used by update before the trace is ready: 0.3 of the old position plus 0.7 of the new.
     */
    private double alpha = 0.3; // weight of the previous position

    MapEngine.BeaconStatus gpsStatus = MapEngine.BeaconStatus.STATUS_UNAVAILABLE;
    List<Beacon> matchedPoints = null;			// beacons sorted by descending smoothed value
    List<Double> matchedDistances = null;

    /**
     * Variance increments: per step (stepSmall), for inflate() (stepMedium)
     * and for inflateMore() (stepLarge).
     */
    private static double stepSmall = 0.5, stepMedium = 2.0, stepLarge = 10.0;

    private static int minSignal = -70;

    /**
     * Evaluates 1/(0.001988558 + 0.003026522 * x^2.430997), which falls as x grows from 0. x = 0
     * gives about 502.9 and x = 1 about 199.4. A negative x yields NaN, because Math.pow of a
     * negative base to a non-integer exponent is NaN.
     */
    static double rssiToDistance(double rssi)
    {
		return 1/(((1.988558*Math.pow(10,-3))+(3.026522*Math.pow(10,-3)*Math.pow(rssi,(2.430997*Math.pow(10,0))))));
    }

    // Moves the sample's estimated position by its step (speed and heading) and returns the new point
    private MapEngine.RoutePoint projectSample(Sample sample)
    {
        MapEngine.RoutePoint result;

        // Step length in metres is speed times the locator's distance scale. The following lines
        // are the spherical destination-point formula on a sphere of radius 6378137 m.
        double dist = sample.speed * locator.getDistanceScale();

        double angle = Math.toRadians(sample.heading);

        double lat1 = Math.toRadians(sample.estLat);
        double lon1 = Math.toRadians(sample.estLon);

        double R = 6378137.0; // earth radius (m)

        double lat2 = Math.asin(Math.sin(lat1)*Math.cos(dist/R) +
            Math.cos(lat1)*Math.cos(angle)*Math.sin(dist/R));

        double lon2 = lon1 + Math.atan2(Math.sin(angle)*Math.cos(lat1)*Math.sin(dist/R),
            Math.cos(dist/R)-Math.sin(lat1)*Math.sin(lat2));

        lat2 = Math.toDegrees(lat2);
        lon2 = Math.toDegrees(lon2);

        result = new MapEngine.RoutePoint(lon2, lat2);

        return  result;
    }

    // Returns the sample whose time is closest to t
    private Sample nearestSample(long t)
    {
        long dMin = Long.MAX_VALUE;
        Sample result = null;

        for (Sample sample : samples)
        {
            long timeDelta = Math.abs(t - sample.timeMillis);

            if (timeDelta < dMin)
            {
                dMin = timeDelta;
                result = sample;
            }
        }

        return result;
    }

    IndoorLocator locator;

    /**
     * Weight of the old raw position in applySmoothing, kept in [0, 1] by setSmoothing. While it
     * is 0, raw follows lat and lon exactly.
     */
    private double smoothing;
    /**
     * Floor adopted by checkFloor while no floor change is under way.
     */
    private FloorMap floor;
    boolean active = false;

    /**
     * @param locator
     *            Wrapper object providing the step, heading and position data.
     */
    PositionTracker(IndoorLocator locator)
    {
        this.locator = locator;
    }

    void reset()
    {
        variance = Double.NaN;
        rawLon = Double.NaN;
        rawLat = Double.NaN;
        lat = Double.NaN;
        lon = Double.NaN;
    }

    /**
     * Sets both the fused and raw coordinates but leaves variance as it is, so a NaN variance
     * still makes the next update overwrite this position.
     */
    void setPosition(double _lat, double _lon)
    {
        rawLat = _lat;
        rawLon = _lon;
        lat = _lat;
        lon = _lon;
    }

    // Fuses the given position with the current one, weighted by their variances
    void fuse(double _lat, double _lon, double var)
    {
        // Inverse-variance weighting: the new point gets weight variance/(variance+var). For
        // example, variance 3 and var 1 move lat three quarters of the way to _lat and leave a
        // variance of 0.75. Both coordinates are computed before variance changes, because each
        // needs the old value.
        lat = var / (variance + var) * lat + variance / (variance + var) * _lat;
        lon = var / (variance + var) * lon + variance / (variance + var) * _lon;
        variance = variance * var / (variance + var);
    }

    public double getVariance()
    {
        return variance;
    }

    void setSmoothing(double _smoothing)
    {
        // For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        smoothing = _smoothing > 1.0 ? 1.0 : _smoothing < 0.0 ? 0.0 : _smoothing;
    }

    /**
     * One recorded step. Its time, heading and speed are fixed, while the estimated position and
     * variance are rewritten when update replays the history or resetSamples marks them NaN.
     */
    class Sample
    {
        final long timeMillis;
        final double heading;
        final double speed;

        double estLon, estLat, variance;

        Sample(long _timeMillis, double lon, double lat, double theta, double speed, double var)
        {
            timeMillis = _timeMillis;
            heading = theta;
            this.speed = speed;
            estLon = lon;
            estLat = lat;
            variance = var;
        }
    }

    /**
     * Adding the 21st sample drops the oldest.
     */
    private final int maxSamples = 20;
    private List<Sample> samples = new ArrayList<>();
    private long lastTimeMillis = 0;


    /**
     * Records the step as a sample and moves the current location by it.
     */
    void addStep(float estimatedSpeed)
    {
        // The floor check runs before the variance reset here, so a step rejected on stairs also
        // skips resetting the variance to 3.
        if (!checkFloor()) return;

        // While flagPending or ready is set, every step resets the variance to 3 before adding
        // 0.5, so it is 3.5 after each step.
        if (locator.flagPending || locator.ready) variance = 3;

        // With no position yet, no sample is recorded and nothing moves.
        if (Double.isNaN(variance)) return;

        lastTimeMillis = System.currentTimeMillis();
        // The sample holds the position and variance from before this step, so projectSample can
        // later repeat the same move from it.
        samples.add(new Sample(lastTimeMillis, lon ,lat, locator.getHeadingNoise(), estimatedSpeed, variance));
        if (samples.size() > maxSamples) samples.remove(0);

        // For example, speed 0.7 with a distance scale of 1 moves 0.7 m, which is about 6.3e-6
        // degrees of latitude when the heading is 0 (north).
        float stepLength = (float)(estimatedSpeed*locator.getDistanceScale());

        // Move the current location by the step length along the heading
        // (destination point given distance and bearing).

        // Compute heading and existing pos in radians
        double heading = Math.toRadians(locator.getHeadingNoise());
        double lat1 = Math.toRadians(lat);
        double lon1 = Math.toRadians(lon);

        double R = 6378137.0; // earth radius (m)

        // Get new coordinates
        double lat2 = Math.asin(Math.sin(lat1)*Math.cos(stepLength/R) +
            Math.cos(lat1)*Math.cos(heading)*Math.sin(stepLength/R));

        double lon2 = lon1 + Math.atan2(Math.sin(heading)*Math.cos(lat1)*Math.sin(stepLength/R),
            Math.cos(stepLength/R)-Math.sin(lat1)*Math.sin(lat2));

        // Update location
        lat = Math.toDegrees(lat2);
        lon = Math.toDegrees(lon2);

        // Update variance through constant increase
        variance = variance + stepSmall;
    }

    /**
     * Same as addStep, but the heading comes from getStepNoise and the variance reset happens
     * before the floor check, so a step rejected on stairs still sets the variance to 3.
     */
    void addStepWithFloor(float estimatedSpeed)
    {
        if (locator.flagPending || locator.ready) variance = 3;

        if (!checkFloor()) return;

        if (Double.isNaN(variance)) return;

        lastTimeMillis = System.currentTimeMillis();
        samples.add(new Sample(lastTimeMillis, lon ,lat, locator.getStepNoise(), estimatedSpeed, variance));

        if (samples.size() > maxSamples) samples.remove(0);

        float stepLength = (float)(estimatedSpeed*locator.getDistanceScale());

        // Compute heading and existing pos in radians
        double heading = Math.toRadians(locator.getStepNoise());
        double lat1 = Math.toRadians(lat);
        double lon1 = Math.toRadians(lon);

        double R = 6378137.0; // earth radius (m)

        // Get new coordinates
        double lat2 = Math.asin(Math.sin(lat1)*Math.cos(stepLength/R) +
            Math.cos(lat1)*Math.cos(heading)*Math.sin(stepLength/R));

        double lon2 = lon1 + Math.atan2(Math.sin(heading)*Math.cos(lat1)*Math.sin(stepLength/R),
            Math.cos(stepLength/R)-Math.sin(lat1)*Math.sin(lat2));

        // Update location
        lat = Math.toDegrees(lat2);
        lon = Math.toDegrees(lon2);

        // Update variance through constant increase
        variance = variance + stepSmall;
    }


    /**
     * With no floor change the current building is adopted. While on stairs, steps are rejected
     * once matchedFloor differs from the adopted floor. Any other transition accepts the step.
     */
    private boolean checkFloor()
    {
        // floor starts null, so a stair step before any NO_FLOOR_CHANGE call is rejected unless
        // matchedFloor is null too.
        if (locator.floorTransition == IndoorLocator.FloorTransition.NO_FLOOR_CHANGE)
            floor = locator.matchedFloor;
        else if (locator.floorTransition == IndoorLocator.FloorTransition.ON_STAIR_DOWN || locator.floorTransition == IndoorLocator.FloorTransition.ON_STAIR_UP)
            if (floor != locator.matchedFloor)
                return false;

        return true;
    }

    /**
     * Fuses a position estimate taken at timeMillis into the current location.
     */
    void update(long timeMillis, double _lat, double _lon, double var)
    {
            // The first estimate after reset is taken as it is, including its variance, and the
            // raw coordinates start from it as well.
            if (Double.isNaN(variance))
            {
                // lat and lon are uninitialized, so initialize them with the current estimate
                lat = _lat;
                lon = _lon;
                rawLat = _lat;
                rawLon = _lon;
                variance = var;
            }
            else
            {
                // Before the trace is ready, the variance is not fused but recomputed as the
                // scaled distance between the raw and the averaged position. rssiToDistance of
                // that value becomes the FilterHandler period, and the cast to long truncates it,
                // with NaN giving 0.
                if (!locator.isTraceReady())
                {
                    // Compute the average of old and new position with a weight alpha
                    lat = lat * alpha + (1 - alpha) * _lat;
                    lon = lon * alpha + (1 - alpha) * _lon;

                    variance = locator.scaledDistance(rawLon, rawLat, lon, lat);
                    timer.setDelay((long)rssiToDistance(variance));
                }
                else
                {
                    Sample s = nearestSample(timeMillis);

                    // An estimate stamped after the newest sample, or arriving with no samples at
                    // all, is fused straight into the current position instead of the history.
                    boolean tooOld = s == null || samples.size() > 0 && timeMillis > samples.get(samples.size() - 1).timeMillis;

                    if (!tooOld)
                    {
                        boolean wait = false;
                        Sample s_ = null;
                        MapEngine.RoutePoint rp = null;

                        // Walks the samples oldest first. Samples before s are untouched, and s is
                        // fused with the estimate. Each later sample is moved to the point
                        // projected from its predecessor, gets that predecessor's variance plus
                        // 0.5, and is projected in turn.
                        for (Sample b : samples)
                        {
                            // A sample cleared by resetSamples stops the replay and falls back to
                            // fusing into the current position. Samples already corrected earlier
                            // in this loop keep their new values.
                            if (Double.isNaN(b.estLon) || Double.isNaN(b.estLat))
                            {
                                fuse(_lat, _lon, var);
                                return;
                            }

                            if (wait)
                            {
                                if (rp != null)
                                {
                                    b.estLon = rp.lon;
                                    b.estLat = rp.lat;
                                }

                                b.variance = s_.variance + stepSmall;

                                // Re-project the following samples from the corrected one
                                rp = projectSample(b);
                                s_ = b;
                            }

                            if (b == s)
                            {
                                wait = true;

                                // Fuse with new data
                                b.estLat = (var / (b.variance + var)) * b.estLat + (b.variance / (b.variance + var)) * _lat;
                                b.estLon = (var / (b.variance + var)) * b.estLon + (b.variance / (b.variance + var)) * _lon;
                                b.variance = (b.variance * var) / (b.variance + var);

                                rp = projectSample(b);
                                s_ = b;
                            }
                        }

                        if (rp != null)
                        {
                            // The current position becomes the projection of the newest sample,
                            // that is, the fused estimate carried forward through every later
                            // step.
                            lat = rp.lat;
                            lon = rp.lon;
                            variance = s_.variance;
                        }
                    }
                    else
                    {
                        // Fuse with current position
                        fuse(_lat, _lon, var);
                    }
                }
            }
        }


    /**
     * Averages the WiFi scan levels of the known access points, asks the
     * estimator for a position and fuses it into the current location.
     */
    void updateFromWifi(List<List<ScanResult>> sensorData)
    {
        AccessPoint ap;
        List<AccessPoint> selectedTransfers = new ArrayList<AccessPoint>();
        List<Double> readings = new ArrayList<Double>();

        // Collect the distinct access points of all scans
        List<AccessPoint> aplist = new ArrayList<AccessPoint>();
        // Access points are told apart by MAC and SSID together, so the same BSSID seen with a
        // different SSID becomes a separate entry.
        for (List<ScanResult> each_sensor_data : sensorData) {
            for (ScanResult reading : each_sensor_data) {

                long mac = ApRecorder.macToLong(reading.BSSID);
                boolean existing = false;

                for (AccessPoint aplist_ap : aplist) {
                    if (aplist_ap.mac == mac && aplist_ap.ssid.equals(reading.SSID)) {
                        existing = true;
                        break;
                    }
                }

                if (!existing)
                    aplist.add(new AccessPoint(mac, reading.SSID));
            }
        }

        int L = aplist.size();
        for (int i = 0; i < L; i++)
        {
            int j;
            // A fresh AccessPoint holding only the MAC and SSID serves as the search key. A
            // negative k means the floor does not list this access point, and it is skipped.
            ap = new AccessPoint(aplist.get(i).mac,aplist.get(i).ssid);
            // Collections.binarySearch requires matchedFloor.any to be sorted in AccessPoint's
            // natural order, otherwise k is undefined.
            int k = Collections.binarySearch(locator.matchedFloor.wifiAps, ap);

            if (k >= 0)
            {
                int count = 0;
                double sum = 0;

                // The break limits each scan to one level per access point, so count is the number
                // of scans that saw it.
                for (List<ScanResult> one_sensor_data : sensorData)

                    for (ScanResult reading : one_sensor_data) {
                        long mac = ApRecorder.macToLong(reading.BSSID);

                        if (aplist.get(i).ssid.equals(reading.SSID) && aplist.get(i).mac == mac) {
                            sum += reading.level;
                            count++;
                            break;
                        }
                    }

                if (count == 0) continue;

                double avg = sum / count;

                // Keeps readings sorted strongest average first, with selectedTransfers in the
                // same order. An average exactly equal to one already stored is found by the
                // search (j >= 0), and that access point is dropped. For example, averages -60,
                // -75 and -65 end up as [-60, -65, -75].
                if ((j = Collections.binarySearch(readings, avg, new DescendingComparator())) < 0)
                {
                    readings.add(-j - 1, avg);
                    selectedTransfers.add(-j - 1,  locator.matchedFloor.wifiAps.get(k));
                }
            }
        }

        locator.updatePathHeading();

        TargetPlanner.PlanResult estimate;

        estimate = locator.targetPlanner.selectFallbackTarget(selectedTransfers, readings);

        locator.planResult = estimate;

        // Ignore estimates with a too large error or with 0 or NaN coordinates
        if (estimate.segment > 1000.0 || Double.isNaN(estimate.posX) || Double.isNaN(estimate.posY)
            || estimate.posX == 0 || estimate.posY == 0)
            return;

        // segment serves as the estimate's error: values above 1000 are rejected, and otherwise
        // segment is passed to update as its variance.
        locator.rawLatitude = estimate.posX;
        locator.rawLongitude = estimate.posY;

        // Stamped 700 ms in the past, so the historical update matches it to the step sample
        // nearest that time.
        update(System.currentTimeMillis() - 700, locator.rawLongitude, locator.rawLatitude, estimate.segment);
    }


    /**
     * Sorts the beacons by smoothed value, strongest first, and asks the planner for a target. It
     * then publishes the sorted lists and applies overrides while flagPending or ready is set.
     * Finally it fuses the estimate as updateFromWifi does, but stamped 1500 ms back.
     */
    void updateFromReadings(List<SmoothedValue> valuesList)
    {
        List<SmoothedValue> values = new ArrayList<SmoothedValue>(valuesList);
        List<Beacon> points = new ArrayList<Beacon>();
        List<Double> distances = new ArrayList<Double>();

        for (SmoothedValue stfValue : values)
        {
            int j;
            // A beacon whose smoothed value equals one already inserted is dropped, as in
            // updateFromWifi.
            if ((j = Collections.binarySearch(distances, stfValue.getSmoothedValue(), new DescendingComparator())) < 0)
            {
                distances.add(-j - 1, stfValue.getSmoothedValue());
                points.add(-j - 1, stfValue.source);
            }
        }

        locator.updatePathHeading();

        TargetPlanner.PlanResult estimate;

        estimate = locator.targetPlanner.selectTarget(points, distances);

        matchedPoints = points;
        matchedDistances = distances;

        // With flagPending or ready set, the estimate's error is forced to 100. When flag 2048 is
        // set and the room locator reports being in a building, the GPS smoothed position replaces
        // the estimate, or the method returns early if keepLastFix is false.
        if (locator.flagPending || locator.ready)
        {
            if ((locator.hasFlag(2048)) &&
                RoomLocator.isInBuilding())
            {
                // A missing estimate starts from the locator's current position.
                if (estimate == null)
                {
                    estimate = new TargetPlanner.PlanResult();
                    estimate.posY = locator.getLongitude();
                    estimate.posX = locator.getLatitude();
                }

                if (!locator.keepLastFix)
                    return;

                if (locator.gpsLocator != null)
                {
                    // Advances the GPS smoothing by one extra step before reading it, on top of
                    // the GPS poller's own calls.
                    locator.gpsLocator.smoothPosition();
                    estimate.posX = locator.gpsLocator.getSmoothedLon();
                    estimate.posY =locator.gpsLocator.getSmoothedLat();
                    estimate.segment = 100;
                }
            }
            else
            {
                if (estimate == null ||
                    estimate.posX == 0 || estimate.posY == 0 ||
                    estimate.segment > 1000.0)
                    return;

                estimate.segment = 100;
            }
        }

        // planResult is published before the validity check below, so it also holds estimates that
        // are then rejected.
        locator.planResult = estimate;

        // Ignore estimates with a too large error or with 0 or NaN coordinates
        if (estimate.segment > 1000.0 || Double.isNaN(estimate.posX) || Double.isNaN(estimate.posY)
            || estimate.posX == 0 || estimate.posY == 0)
            return;

        locator.rawLatitude = estimate.posX;
        locator.rawLongitude = estimate.posY;

        update(System.currentTimeMillis() - 1500, locator.rawLongitude, locator.rawLatitude, estimate.segment);
    }

    /**
     * Adds 2.0 to the variance; a NaN variance stays NaN.
     */
    void inflate()
    {
        variance += stepMedium;
    }

    /**
     * Adds 10.0 to the variance; a NaN variance stays NaN.
     */
    void inflateMore()
    {
        variance += stepLarge;
    }

    /**
     * Marks every sample's estimate NaN, which makes the next historical update fall back to fuse.
     * Times, headings and speeds are kept.
     */
    void resetSamples()
    {
        for (Sample sample : samples)
        {
            sample.estLon = Double.NaN;
            sample.estLat = Double.NaN;
        }
    }

    /**
     * Runs on each FilterHandler tick. For example, smoothing 0.8, raw 10.0 and lat 10.1 give
     * 10.02. A NaN lat or lon makes the raw value NaN as well.
     */
    void applySmoothing() {

            rawLat = smoothing * rawLat + (1 - smoothing) * lat;
            rawLon = smoothing * rawLon + (1 - smoothing) * lon;

            if(locator.readyListener!=null)
            {
                locator.readyListener.onReady();
            }
        }

        // Sorts in reverse order
        static class DescendingComparator implements Comparator
        {
            /**
             * Returns a negative number when a is larger, so larger values sort first. NaN
             * compares as equal to every value.
             */
            public int compareDescending(Double a, Double b)
            {
                return a > b ? -1 : a < b ? 1 : 0;
            }

            @Override
            public int compare(Object obj1, Object obj2) {

                // Raw Comparator: an argument that is not a Double throws ClassCastException.
                return compareDescending((Double) obj1, (Double) obj2);

            }
        }

        /**
         * Created together with the tracker on the constructing thread's Looper; it ticks only
         * after start is called.
         */
        FilterHandler timer = new FilterHandler(this);

        static class FilterHandler extends Handler {
            WeakReference<PositionTracker> owner;

            FilterHandler(PositionTracker _context) {
                owner = new WeakReference<>(_context);
            }

            private boolean running = false;
            /**
             * Static, so every FilterHandler shares it, and a setDelay from any tracker changes
             * the period of all of them.
             */
            static long lastDelay = 0;

            public void stop() {
                running = false;
            }

            /**
             * Only stores the period: the message already queued keeps its old delay, and the new
             * value applies from the next reschedule.
             */
            public void setDelay(long delay) {
                lastDelay = delay;
            }

            /**
             * The first tick runs at once, then one follows every lastDelay ms.
             */
            public void start(long delay) {
                running = true;
                lastDelay = delay;
                schedule(0);
            }

            public void schedule(long delay) {
                removeMessages(0);
                sendMessageDelayed(obtainMessage(0), delay);
            }

            @Override
            public void handleMessage(Message msg) {
                PositionTracker tracker = owner.get();
                // After stop, the next tick finds running false and ends the chain without
                // rescheduling.
                if (tracker != null && running) {
                    tracker.applySmoothing();

                    // Take the magnetic calibration angle at the nearest fingerprint
                    tracker.locator.updatePathHeading();

                    schedule(lastDelay);
                }
            }
        }
    }
