package com.fenrovia.engine;

/**
 * The device heading from the sensors: the compass, corrected by the magnetic calibration angle,
 * is fused with the integrated gyroscope; where the magnetic field is disturbed only the
 * gyroscope turns the heading.
 */
public class HeadingTracker {
    /** Disagreement in degrees between compass and fused heading below which it has settled. */
    private static final double SETTLED_DEGREES = 20;

    /** The fused heading in degrees, 0 to 360. */
    public double heading;
    public double magCalAngle;
    /** Correction added to the heading; reset when the map north is set or a walk starts. */
    public double offset;
    /** The heading from Wi-Fi trilateration; 1000 is none. */
    public double wifiHeading = 1000.0;
    public int gyroCalCount;
    public boolean outOfPhase;
    public boolean complementaryUse;
    /** While the magnetic field is disturbed the heading is not trusted. */
    public boolean suppressed;
    public double differentAngle;
    public double boundaryCheck;
    public long currentTime, previousTime;
    /** The route's bearing; Float.MAX_VALUE is none. */
    public double targetBearing = Float.MAX_VALUE;
    public double fallbackBearing;
    public final State state = new State();
    public final GyroFusion gyroFusion = new GyroFusion();

    public HeadingTracker(IndoorLocator locator) {
    }

    /** The heading as the map reads it, taken every sampleIntervalMs. */
    public static class State {
        public double heading;
        public double sampleIntervalMs = 200.0;
        public boolean moving;
        long sampleTime;
    }

    /** Angle b - a in degrees, within -180..180. */
    static double difference(double a, double b) {
        return ((b - a) % 360 + 540) % 360 - 180;
    }

    static double normalize(double degrees) {
        return (degrees % 360 + 360) % 360;
    }

    public class GyroFusion {
        public double compassDegree, calCompassDegree, complementaryDegree = Double.NaN, gyroDegree;
        public double gyroOmega, magOmega, omegaDifference;
        public double totalMag;
        public float inclination, inclinationAngle;
        /** The field strength is outside 15..85 uT, or the dip outside 5..65 degrees. */
        public boolean interference;
        private float[] gyro = new float[3];
        private float azimuth;
        private long lastGyroTime, lastCompassTime;

        public void setSensorData(float[] accel, float[] mag, float[] gyro, float azimuthRad) {
            this.gyro = gyro;
            this.azimuth = azimuthRad;
            totalMag = Math.sqrt(mag[0] * mag[0] + mag[1] * mag[1] + mag[2] * mag[2]);
        }

        public void updateCompass() {
            long now = System.currentTimeMillis();
            double previous = calCompassDegree;
            compassDegree = normalize(Math.toDegrees(azimuth));
            calCompassDegree = normalize(compassDegree + magCalAngle);
            if (lastCompassTime != 0 && now > lastCompassTime)
                magOmega = difference(previous, calCompassDegree) * 1000.0 / (now - lastCompassTime);
            lastCompassTime = now;
            interference = totalMag < 15 || totalMag > 85 || Math.abs(inclinationAngle) < 5 || Math.abs(inclinationAngle) > 65;
        }

        /** Turns the heading by the rotation about the device's z axis since the last sample. */
        public void updateGyro() {
            long now = System.currentTimeMillis();
            gyroOmega = -Math.toDegrees(gyro[2]);
            double turn = lastGyroTime == 0 ? 0 : gyroOmega * (now - lastGyroTime) / 1000.0;
            lastGyroTime = now;
            gyroDegree = normalize(gyroDegree + turn);
            omegaDifference = Math.abs(gyroOmega - magOmega);
            if (Double.isNaN(complementaryDegree)) {
                complementaryDegree = calCompassDegree;
            } else {
                double turned = complementaryDegree + turn;
                double weight = interference ? 0 : 0.02;
                complementaryDegree = normalize(turned + weight * difference(turned, calCompassDegree));
            }
            gyroCalCount++;
        }
    }

    public void update() {
        previousTime = currentTime;
        currentTime = System.currentTimeMillis();
        complementaryUse = gyroFusion.interference;
        suppressed = gyroFusion.interference;
        heading = gyroFusion.complementaryDegree;
        differentAngle = difference(heading, gyroFusion.calCompassDegree);
        outOfPhase = Math.abs(differentAngle) > 90;
        if (currentTime - state.sampleTime >= state.sampleIntervalMs) {
            state.heading = heading;
            state.sampleTime = currentTime;
        }
    }

    /** Re-syncs the fused heading to the compass. */
    public void refresh() {
        gyroFusion.complementaryDegree = gyroFusion.calCompassDegree;
    }

    public boolean isSettled() {
        return !suppressed && Math.abs(differentAngle) < SETTLED_DEGREES;
    }

    public void reset() {
        gyroFusion.complementaryDegree = Double.NaN;
        gyroFusion.gyroDegree = 0;
        gyroFusion.lastGyroTime = 0;
        gyroFusion.lastCompassTime = 0;
        gyroCalCount = 0;
    }
}
