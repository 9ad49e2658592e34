package com.fenrovia.engine;

import java.util.List;

/**
 * Detects steps in the accelerometer signal and moves the position by each one (dead
 * reckoning). The trace is ready while the user walks.
 */
public class TraceEstimator {
    /** Step length in metres; the tracker scales it by the floor's map scale. */
    static final float STEP_LENGTH = 0.7f;
    /** A step is a rise of the acceleration above HIGH after it fell below LOW, in m/s2. */
    static final double HIGH = 11.0, LOW = 9.0;
    /** Steps closer than this in ms are one step. */
    static final long MIN_STEP_INTERVAL = 250;
    /** The user counts as walking until this many ms after the last step. */
    static final long WALK_TIMEOUT = 2000;

    private final IndoorLocator locator;
    private double filtered = android.hardware.SensorManager.GRAVITY_EARTH;
    private boolean armed = true;
    private int steps;
    private int period = 20;

    public boolean active;
    public long lastSampleTime;
    public List<Fingerprint> pathFingerprints;
    public boolean stage1Ready, stage2Ready, stage3Ready;
    /** The heading of the last step. */
    public double traceAngle;

    public TraceEstimator(IndoorLocator locator) {
        this.locator = locator;
    }

    /** Sets the accelerometer's sample period in ms, which sets the smoothing. */
    public void setPeriod(int period) {
        this.period = period;
    }

    public void feedAcceleration(float x, float y, float z) {
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        double alpha = Math.min(1.0, period / 100.0);
        filtered += alpha * (magnitude - filtered);
        long now = System.currentTimeMillis();
        if (filtered < LOW) {
            armed = true;
        } else if (armed && filtered > HIGH && now - lastSampleTime > MIN_STEP_INTERVAL) {
            armed = false;
            lastSampleTime = now;
            active = true;
            steps++;
            stage1Ready = steps >= 1;
            stage2Ready = steps >= 3;
            stage3Ready = steps >= 6;
            traceAngle = locator.getHeadingNoise();
            locator.positionTracker.addStep(STEP_LENGTH);
        }
    }

    /** True while walking, after two steps. */
    public boolean isReady() {
        return active && steps >= 2 && System.currentTimeMillis() - lastSampleTime < WALK_TIMEOUT;
    }

    /** True while standing still. */
    public boolean isStable() {
        return System.currentTimeMillis() - lastSampleTime >= WALK_TIMEOUT;
    }

    public double getSspOutput() {
        return filtered;
    }

    public void reset() {
        steps = 0;
        active = false;
        stage1Ready = stage2Ready = stage3Ready = false;
        armed = true;
    }
}
