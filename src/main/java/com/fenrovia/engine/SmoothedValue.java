/*
 * Keeps an exponentially smoothed value for one Beacon, along with the beacon's pixel coordinates
 * at zoom 22, computed once from its longitude and latitude. setTarget stores the newest value and
 * its time, and each update call moves the smoothed value toward it. The two comparators sort
 * instances by smoothed value, highest first, or by beacon id ascending.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.Projection;

import java.util.Comparator;

public class SmoothedValue {
	
	private long lastUpdateTime;
	private double smoothedValue = 0;
	private double targetValue = 0;
	/**
	 * Static, so setSmoothingFactor changes the weight for every instance at once; 0.9 keeps 90%
	 * of the old value on each update.
	 */
	private static double smoothingFactor = 0.9;
	
	public Beacon source;
	double pixelX;
	double pixelY;
	double lastValue;
	
	public SmoothedValue(Beacon source) {
		this.source = source;
		pixelX = Projection.longitudeToPixelX(source.longitude, 22.0F);
		pixelY = Projection.latitudeToPixelY(source.latitude, 22.0F);
	}

	public static double getSmoothingFactor() {
		return smoothingFactor;
	}
	
	public static void setSmoothingFactor(double newFactor) {
		smoothingFactor = newFactor;
	}
	
	/**
	 * The new instance recomputes the pixel coordinates, then every field is overwritten with this
	 * one's values; the Beacon reference is shared.
	 */
	public SmoothedValue copy() {
		SmoothedValue copySmooth = new SmoothedValue(this.source);
		copySmooth.pixelX = pixelX;
		copySmooth.pixelY = pixelY;
		copySmooth.lastValue = lastValue;
		copySmooth.smoothedValue = smoothedValue;
		copySmooth.targetValue = targetValue;
		copySmooth.lastUpdateTime = lastUpdateTime;
		return copySmooth;
	}

	public double getSmoothedValue() {
		return smoothedValue;
	}
	
	/**
	 * Clears the target without touching lastUpdateTime.
	 */
	public void resetTarget() {
		targetValue = 0;
	}

	public void setTarget(double newValue) {
		targetValue = newValue;
		lastUpdateTime = System.currentTimeMillis();
	}
	
	@Override
	public Object clone() {
		return copy();
	}
	
	public void update() {
		// A smoothed value of 0 jumps straight to the target, so the first update starts there
		// instead of climbing from 0. Example with factor 0.9: smoothed 10 and target 20 give 0.9
		// * 10 + 0.1 * 20 = 11.
		if (smoothedValue == 0) {
			smoothedValue = targetValue;
		}
		smoothedValue = smoothingFactor * smoothedValue + (1 - smoothingFactor) * targetValue;
	}
	
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}
	

	/**
     * Comparator to sort {@link SmoothedValue} from highest value
     */
	public static class ValueComparator implements Comparator {

        /**
         * Negative when A is larger, so a sort puts the highest value first; equal values compare
         * as 0.
         */
        public int compareByValueDesc(SmoothedValue sourceA, SmoothedValue sourceB) {

            // Highest first
            if (sourceA.getSmoothedValue() > sourceB.getSmoothedValue()) {
                return -1;
            } else if (sourceA.getSmoothedValue() == sourceB.getSmoothedValue()) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareByValueDesc((SmoothedValue) object1, (SmoothedValue) object2);
        }
    }
	
	/**
     * Comparator to sort {@link SmoothedValue} by ascending source id
     */
    public static class KeyComparator implements Comparator {

        /**
         * Positive when A has the larger id, so a sort orders beacon ids ascending.
         */
        public int compareByKey(SmoothedValue sourceA, SmoothedValue sourceB) {

            // Ascending order
            if (sourceA.source.id > sourceB.source.id) {
                return 1;
            }
            if (sourceA.source.id == sourceB.source.id) {
                return 0;
            }
            return -1;
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareByKey((SmoothedValue) object1, (SmoothedValue) object2);
        }
    }
}
