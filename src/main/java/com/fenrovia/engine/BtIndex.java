package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A floor's BLE beacons by id: readings keep the strongest of those included.
 */
public class BtIndex {
    private final List<Long> included = new ArrayList<Long>();

    /** Mode 1 includes the id; the name is not used for matching. */
    public void add(long id, String name, int mode) {
        int i = Collections.binarySearch(included, id);
        if (mode == 1 && i < 0)
            included.add(-i - 1, id);
    }

    /** The readings of included beacons, strongest first, at most maxCount of them. */
    public List<SmoothedValue> filter(List<SmoothedValue> readings, int maxCount) {
        List<SmoothedValue> kept = new ArrayList<SmoothedValue>();
        for (SmoothedValue v : readings) {
            if (Collections.binarySearch(included, v.source.id) >= 0)
                kept.add(v);
        }
        Collections.sort(kept, new SmoothedValue.ValueComparator());
        return kept.size() > maxCount ? kept.subList(0, maxCount) : kept;
    }
}
