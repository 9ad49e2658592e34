package com.fenrovia.engine;

import java.util.List;

/**
 * A position from the strongest group of beacons heard (the beacons of one floor): each beacon's
 * level gives its distance by the path-loss model, and the position is the centroid of the
 * beacons weighted by the inverse squared distance.
 */
public class TriLateration {
    /** The level at 1 m of a beacon with no POW_BTLE, in dBm. */
    static final int DEFAULT_POWER = -59;
    /** Path-loss exponent. */
    static final double EXPONENT = 2.0;
    static final int MAX_BEACONS = 3;
    private final IndoorLocator locator;
    public boolean enabled = true;
    public boolean ready;

    public TriLateration(IndoorLocator locator) {
        this.locator = locator;
    }

    private static List<SmoothedValue> strongest(List<List<SmoothedValue>> groups) {
        List<SmoothedValue> best = null;
        for (List<SmoothedValue> group : groups) {
            if (!group.isEmpty() && (best == null || group.get(0).getSmoothedValue() > best.get(0).getSmoothedValue()))
                best = group;
        }
        return best;
    }

    /** The floor of the strongest group, or null. */
    public FloorMap locate(List<List<SmoothedValue>> groups) {
        List<SmoothedValue> best = strongest(groups);
        return best == null ? null : best.get(0).source.floor;
    }

    static double distance(Beacon beacon, double level) {
        int power = beacon.powBtle != 0 ? beacon.powBtle : DEFAULT_POWER;
        return Math.pow(10, (power - level) / (10 * EXPONENT));
    }

    public void update(List<List<SmoothedValue>> groups) {
        List<SmoothedValue> best = strongest(groups);
        if (!enabled || best == null)
            return;
        double sumW = 0, lat = 0, lon = 0, spread = 0;
        for (SmoothedValue v : best.subList(0, Math.min(MAX_BEACONS, best.size()))) {
            double d = distance(v.source, v.getSmoothedValue());
            double w = 1 / (d * d);
            sumW += w;
            lat += w * v.source.latitude;
            lon += w * v.source.longitude;
            spread += w * d * d;
        }
        locator.positionTracker.update(System.currentTimeMillis(), lat / sumW, lon / sumW, spread / sumW);
        ready = true;
    }
}
