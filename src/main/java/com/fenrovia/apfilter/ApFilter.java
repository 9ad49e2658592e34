/*
 * Helpers over lists of SmoothedValue signals. sortBySignal returns a copy ordered by smoothed
 * value, and filterByOui keeps the signals whose MAC prefix matches one of filterOuis, comparing
 * the parsed integers from VendorDatabase.ouiToInt. Instances also hold FilterEntry records added
 * through chainable addEntry calls.
 */
package com.fenrovia.apfilter;

import com.fenrovia.engine.SmoothedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApFilter {

	static String[] ignoredOuis = new String[] {

	};

	static String[] filterOuis = new String[] { "00:1A:C0", "B4:AB:2C" };
			
	public class FilterEntry {
		private final long mac;
		private final String name;
		private final int rssi;

		FilterEntry(long mac, String name, int rssi) {
			this.mac = mac;
			this.name = name;
			this.rssi = rssi;
		}
	}

	/**
	 * Strongest first.
	 */
	static Comparator<SmoothedValue> bySignal = new Comparator<SmoothedValue>() {
		@Override
		public int compare(SmoothedValue e1, SmoothedValue e2) {
			double s1 = e1.getSmoothedValue();
			double s2 = e2.getSmoothedValue();

			// The arguments are compared in reverse order, so a smoothed value of -40 sorts before
			// -70.
			return Double.compare(s2, s1);
		}
	};

	public static List<SmoothedValue> sortBySignal(List<SmoothedValue> sigs) {

		// Sorts a copy, so the caller's list keeps its order.
		List<SmoothedValue> copy = new ArrayList<>(sigs);
		Collections.sort(copy, bySignal);
		return copy;
	}

	List<FilterEntry> entries = new ArrayList<>();

	public ApFilter() {

	}

	public ApFilter addEntry(long mac, String name, int rssi) {

		entries.add(new FilterEntry(mac, name, rssi));
		// Returns this so calls can be chained.
		return this;
	}

	// Keeps only the signals whose OUI is listed in filterOuis
	public List<SmoothedValue> filterByOui(List<SmoothedValue> input) {

		List<SmoothedValue> filtered = new ArrayList<>();
		
		// Null input gives an empty list.
		if(input!=null){
			for(SmoothedValue sms:input){
				// ouiToInt reads the first eight characters, so source.mac must begin with text in
				// the form "XX:XX:XX".
				int oui = VendorDatabase.ouiToInt(sms.source.mac);
				boolean keep = false;
				for(String filterOui:filterOuis){
					if(oui == VendorDatabase.ouiToInt(filterOui)){
						keep = true;
						break;
					}
				}
				if(keep){
					filtered.add(sms);
				}
			}
		}

		return filtered;
	}

}
