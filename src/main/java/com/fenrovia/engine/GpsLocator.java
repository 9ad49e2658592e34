/*
 * Wraps the Android GPS provider as a LocationListener that keeps the latest raw fix, a
 * good-or-bad fix flag and an exponentially smoothed position. start registers for GPS updates on
 * the main looper. It also starts a main-looper PollHandler that calls smoothPosition after 500 ms
 * and then every 50 ms. stop clears the fix flag, ends the polling and unregisters. Each
 * onLocationChanged goes through handleLocation, which judges the fix by accuracy and speed and
 * stores the raw coordinates that smoothPosition blends in. Registration, unregistration and
 * location handling are skipped while paused is set.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class GpsLocator implements LocationListener {

    /**
     * Written by setRaw for every handled location, whether or not the fix counts as good.
     */
    private double rawLon = 0.0;
    private double rawLat = 0.0;

    /**
     * Either coordinate being exactly 0 counts as unset, so smoothPosition then restarts from the
     * raw value; start resets both to 0.
     */
    private double smoothedLon;
    private double smoothedLat;

    private double accuracy;
    /**
     * True after a good fix; cleared by stop, or by a poor fix that has no accuracy or comes after
     * the last good fix has gone stale.
     */
    private boolean fixed = false;

    private LocationManager locationManager = null;

    private final int fastInterval = 5 * 1000;

    /**
     * Interval in milliseconds that start passes to requestLocationUpdates.
     */
    private final int slowInterval = 1 * 1000;
    /**
     * Current requested interval; stop sets it to 0, and start only acts when it differs from
     * slowInterval, so a second start while running does nothing.
     */
    private int interval = 0, pollIntervalMs = 5*1000;

    private Context context = null;
    private PollHandler pollHandler;

    // When receiving GPS updates, measure the time of the update (used to
    // decide if a position is stale)
    private long lastFixTime = 0, staleMillis = 10 * 1000;

    long timestamp = 0;
    boolean paused = false;

    /**
     * When not already running, this registers at slowInterval (1000 ms), resets the smoothed
     * position to the unset value 0, and starts a fresh PollHandler whose first poll comes after
     * 500 ms.
     */
    void start() {
        if (interval != slowInterval) {
            interval = slowInterval;
            requestUpdates(interval);

            smoothedLon = 0;
            smoothedLat = 0;

            pollHandler =  new PollHandler(this);
            pollHandler.startPolling(500);
        }
    }
    public GpsLocator(Context _context)
    {
        this.context = _context;
    }

    private void setRaw(double x, double y)
    {
        rawLon = x;
        rawLat = y;
    }

    /**
     * A fix is good when its accuracy is at most 10 m, or at most 20 m while speed is known and
     * below 7 m/s. For example, accuracy 15 with speed 3 is good, but with speed 8 or with no
     * speed it is not. A good fix stamps lastFixTime.
     */
    void handleLocation(Location location)
    {
        if ((location.hasAccuracy() && location.getAccuracy() <= 10f) ||
            (location.hasAccuracy() && location.getAccuracy() <= 20f &&
                location.hasSpeed() && location.getSpeed() < 7f))
        {
            accuracy = location.getAccuracy();
            lastFixTime = System.currentTimeMillis();
            fixed = true;
        }

        else if (!location.hasAccuracy() || System.currentTimeMillis() - lastFixTime >= staleMillis)
        {
            // Reached when the fix has no accuracy or the last good fix is at least staleMillis
            // (10 s) old. A poor fix inside that window leaves both fixed and accuracy unchanged.
            if (location.hasAccuracy()) accuracy = location.getAccuracy();
            fixed = false; // Current fix is not good
        }

        // Raw coordinates are stored for every fix, good or poor, so smoothing also follows
        // readings that were not accepted.
        this.setRaw(location.getLongitude(), location.getLatitude());
    }


    /**
     * Posting to the main looper gives requestLocationUpdates, called without a Looper argument, a
     * thread with a Looper. It also orders the registration among the posts made by start, stop
     * and onProviderEnabled.
     */
    private void requestUpdates(final int interval)
    {
        if (!paused) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // fetched here, so a stop posted just before, which drops it, comes first
                    if (locationManager == null)
                        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // Registered also while GPS is off, so onProviderEnabled tells when it comes on.
                    // Removing first leaves a single registration at the new interval, with a
                    // 1 m minimum distance.
                    locationManager.removeUpdates(GpsLocator.this);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 1f, GpsLocator.this);
                }
            });
        }
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    public double getSmoothedLon() {
        return smoothedLon;
    }

    public double getSmoothedLat() {
        return smoothedLat;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public boolean isValid() {
        return fixed;
    }


    /**
     * Each call blends in 5% of the raw reading, so the remaining gap shrinks by 0.95 per call.
     * For example, smoothed 10.0 and raw 10.1 give 10.005. At the poller's 50 ms rate, about 36%
     * of a jump (0.95^20) is left after one second.
     */
    void smoothPosition() {
        if (smoothedLon == 0 || smoothedLat ==0) {
            // Initialize smoothed location with the current GPS reading
            smoothedLon = rawLon;
            smoothedLat = rawLat;
        } else {
            // Exponential smoothing of the raw GPS reading
            smoothedLon = smoothedLon * 0.95 + rawLon * (1 - 0.95);
            smoothedLat = smoothedLat * 0.95 + rawLat * (1 - 0.95);
        }
    }


    /**
     * Does nothing while paused. Zeroing interval lets a later start register again, and clearing
     * running ends the poller after its queued message. The removal is posted behind any pending
     * registration; nulling locationManager makes the next registration fetch it anew.
     */
    void stop()
    {
        if(!paused)
        {
        fixed = false;
            interval = 0;
            if (pollHandler != null)
                pollHandler.running = false;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (locationManager != null) {
                        locationManager.removeUpdates(GpsLocator.this);
                        locationManager = null;
                    }
                }
            });
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if(!paused) {
            this.handleLocation(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    /**
     * Re-registers at the current interval when the provider comes back on; this relies on the
     * registration that is kept while GPS is off.
     */
    @Override
    public void onProviderEnabled(String provider)
    {
        requestUpdates(interval);
    }

    // Smooth the GPS position when the timer expires
    static class PollHandler extends Handler
    {
        /**
         * After the initial 500 ms delay it polls every 50 ms, until the locator's stop clears
         * running or the locator has been collected.
         */
        boolean running = true;
        int pollDelay = 50;
        WeakReference<GpsLocator> owner;

        /**
         * Bound to the main looper, so smoothPosition runs on the same thread as the posts from
         * start and stop. The weak reference lets the locator be collected while a message is
         * still queued.
         */
        PollHandler(GpsLocator _context)
        {
            super(Looper.getMainLooper());
            owner = new WeakReference<>(_context);
        }

        void startPolling(int delay)
        {
            running = true; schedule(delay);
        }

        /**
         * Removing pending what-0 messages first keeps at most one poll queued, so repeated
         * startPolling or schedule calls never raise the rate.
         */
        public void schedule(long delay)
        {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Once the locator has been collected, nothing is rescheduled and the chain ends.
            if (owner.get() != null) {
                if (owner.get() != null)
                    owner.get().smoothPosition();

                // running is checked after smoothing, so once stop clears it, only the message
                // already queued still runs.
                if (running)
                    schedule(pollDelay);
            }
        }
    }
}
