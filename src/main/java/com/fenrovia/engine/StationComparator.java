/*
 * Orders stations for sorting. A distance of -1 counts as unknown and sorts after every known one.
 * Known stations rank by distance plus 15 per hit, lowest first: 40 with 2 hits (70) comes before
 * 60 with 1 hit (75).
 */
package com.fenrovia.engine;

import java.util.Comparator;

class StationComparator implements Comparator {
	public int compareStations(Station first, Station second) {
		int result = 1;
		if (first.distance == -1.0D && second.distance == -1.0D) {
			result = 0;
		} else if (first.distance != -1.0D) {
			if (second.distance == -1.0D) {
				result = -1;
			} else if (first.distance + first.hits * 15 == second.distance + second.hits * 15) {
				result = 0;
			} else if (first.distance + first.hits * 15 > second.distance + second.hits * 15) {
				result = 1;
			} else {
				result = -1;
			}
		}

		return result;
	}

	@Override
	public int compare(Object first, Object second) {
		return this.compareStations((Station) first, (Station) second);
	}
}
