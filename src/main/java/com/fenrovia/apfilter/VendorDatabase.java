/*
 * Looks up a vendor name for a MAC address from an OUI table read from a text stream. Each OUI is
 * stored as the integer from its three hex octets, and vendorOf parses a MAC's first three octets
 * the same way and binary-searches entries.
 */
package com.fenrovia.apfilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VendorDatabase {

	public class VendorEntry implements Comparable<VendorEntry> {
		int oui;
		String vendor;

		VendorEntry(int oui, String vendor) {
			this.oui = oui;
			this.vendor = vendor;
		}

		/**
		 * Orders entries by numeric OUI only; vendor names are ignored.
		 */
		public int compareOui(VendorEntry other) {

			if (this.oui > other.oui) {
				return 1;
			} else if (this.oui < other.oui) {
				return -1;
			}

			return 0;
		}

		@Override
		public int compareTo(VendorEntry arg0) {
			return compareOui(arg0);
		}

	}

	public List<VendorEntry> entries = new ArrayList<VendorEntry>();

	// Each line: "XX:XX:XX vendor name"
	public VendorDatabase(InputStream vendorIs) throws IOException {

		InputStreamReader streamReader = new InputStreamReader(vendorIs);
		BufferedReader reader = new BufferedReader(streamReader);
		String str;
		// Each line gives an OUI from its first eight characters and a vendor name from character
		// 9 onward, skipping the separator. A line shorter than nine characters throws and ends
		// the constructor. Lines are kept in file order without sorting, so vendorOf's binary
		// search needs the file in ascending OUI order.
		while ((str = reader.readLine()) != null) {
			entries.add(new VendorEntry(ouiToInt(str.substring(0, 8)), str
					.substring(9)));
		}

	}

	/**
	 * Takes characters 0-1, 3-4 and 6-7, skipping whatever separators lie between, and parses them
	 * as hex, e.g. "B4:AB:2C" gives 0xB4AB2C = 11840300; non-hex characters throw
	 * NumberFormatException.
	 */
	public static int ouiToInt(String oui) {

		String str = oui.substring(0, 2) + oui.substring(3, 5)
				+ oui.substring(6, 8);

		return Integer.valueOf(str, 16);
	}

	public String vendorOf(String mac) {

		String str = mac.substring(0, 2) + mac.substring(3, 5)
				+ mac.substring(6, 8);

		int oui = Integer.valueOf(str, 16);

		// The probe's vendor name is irrelevant, since only the oui is compared; a missing OUI
		// returns an empty string.
		int p = Collections.binarySearch(entries, new VendorEntry(oui, ""));

		if (p >= 0) {
			return entries.get(p).vendor;
		} else {
			return "";
		}
	}

}
