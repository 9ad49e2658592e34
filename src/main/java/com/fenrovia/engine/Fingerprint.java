package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Signals recorded at one point of a floor: Wi-Fi APs (kind 0) or BLE beacons (kind 1), each list
 * index-aligned with its levels, strongest first.
 */
public class Fingerprint {
    /** The level a signal that is not heard counts as, in dBm. */
    static final double MISSING_LEVEL = -100;
    /** The most recently constructed locator. */
    public static IndoorLocator locator;

    /** Longitude and latitude. */
    public double x, y;
    public double magc, magd;
    public boolean magb;
    public int kind;
    public List<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
    public List<Double> apStrengths = new ArrayList<Double>();
    public List<Beacon> beacons = new ArrayList<Beacon>();
    public List<Double> beaconStrengths = new ArrayList<Double>();
    /** The magnetic calibration angle at this point. */
    public double heading;
    public boolean excluded;

    public Fingerprint(double lon, double lat) {
        this.x = lon;
        this.y = lat;
    }

    /**
     * The samples taken at base's point as one fingerprint there: each AP once, at its mean level
     * over the samples that heard it, strongest first; the path bearing (MAGC), the mean heading
     * (MAGD) and whether the walker was moving (MAGB).
     */
    public Fingerprint merge(Fingerprint base, List<Fingerprint> samples, double pathBearing, float heading, boolean moving) {
        Fingerprint merged = new Fingerprint(base.x, base.y);
        List<Double> sums = new ArrayList<Double>();
        List<Integer> counts = new ArrayList<Integer>();
        for (Fingerprint sample : samples)
            for (int i = 0; i < sample.accessPoints.size(); i++) {
                int at = merged.accessPoints.indexOf(sample.accessPoints.get(i));
                if (at < 0) {
                    merged.accessPoints.add(sample.accessPoints.get(i));
                    sums.add(0.0);
                    counts.add(0);
                    at = sums.size() - 1;
                }
                sums.set(at, sums.get(at) + sample.apStrengths.get(i));
                counts.set(at, counts.get(at) + 1);
            }
        List<AccessPoint> aps = new ArrayList<AccessPoint>(merged.accessPoints);
        merged.accessPoints.clear();
        for (int i = 0; i < aps.size(); i++) {
            double level = sums.get(i) / counts.get(i);
            int at = 0;
            while (at < merged.apStrengths.size() && merged.apStrengths.get(at) >= level)
                at++;
            merged.accessPoints.add(at, aps.get(i));
            merged.apStrengths.add(at, level);
        }
        merged.magc = pathBearing;
        merged.magd = heading;
        merged.magb = moving;
        return merged;
    }

    /** How far the heard beacons are from this point's, by BLE id. */
    public Candidate match(List<Beacon> heard, List<Double> levels) {
        List<Long> ids = new ArrayList<Long>();
        for (Beacon b : beacons)
            ids.add(b.id);
        List<Long> heardIds = new ArrayList<Long>();
        for (Beacon b : heard)
            heardIds.add(b.id);
        return candidate(ids, beaconStrengths, heardIds, levels);
    }

    /** How far the heard APs are from this point's, by MAC and SSID. */
    public Candidate matchAccessPoints(List<AccessPoint> heard, List<Double> levels) {
        List<String> keys = new ArrayList<String>();
        for (AccessPoint ap : accessPoints)
            keys.add(ap.mac + ap.ssid);
        List<String> heardKeys = new ArrayList<String>();
        for (AccessPoint ap : heard)
            heardKeys.add(ap.mac + ap.ssid);
        return candidate(keys, apStrengths, heardKeys, levels);
    }

    /**
     * The root mean square of the level differences over the signals of both lists, a signal
     * missing on one side counting as MISSING_LEVEL. No common signal gives Double.MAX_VALUE.
     */
    private <K> Candidate candidate(List<K> keys, List<Double> strengths, List<K> heardKeys, List<Double> levels) {
        Candidate c = new Candidate();
        c.kind = kind;
        c.lon = x;
        c.lat = y;
        double sum = 0;
        int common = 0;
        for (int i = 0; i < keys.size(); i++) {
            int h = heardKeys.indexOf(keys.get(i));
            double heardLevel = h < 0 ? MISSING_LEVEL : levels.get(h);
            if (h >= 0)
                common++;
            sum += Math.pow(heardLevel - strengths.get(i), 2);
        }
        for (int h = 0; h < heardKeys.size(); h++) {
            if (!keys.contains(heardKeys.get(h)))
                sum += Math.pow(levels.get(h) - MISSING_LEVEL, 2);
        }
        c.distance = common == 0 ? Double.MAX_VALUE
                : Math.sqrt(sum / (keys.size() + heardKeys.size() - common));
        return c;
    }

    public interface FingerprintListener {
    }

    public static class Signal {
        public String ssid, bssid;
    }

    /** A fingerprint as a match for what was heard; the nearest in signal space first. */
    public static class Candidate implements Comparable<Candidate> {
        public double distance = Double.MAX_VALUE;
        public Fingerprint fingerprint;
        public List<Fingerprint> group;
        public int kind;
        public double lon, lat;
        public List<Candidate> neighbors = new ArrayList<Candidate>();

        @Override
        public int compareTo(Candidate o) {
            int c = Double.compare(distance, o.distance);
            if (c == 0)
                c = Double.compare(lon, o.lon);
            return c != 0 ? c : Double.compare(lat, o.lat);
        }
    }
}
