/*
 * Merges successive Wi-Fi scans into entries, a list kept sorted by BSSID value then SSID, each
 * recording its strongest level and the time it was last seen. update inserts or refreshes
 * entries, then rebuilds groups from scratch as one group per SSID, sorted so larger groups come
 * first. entries persists between calls unless reset is true, while groups is replaced on each
 * call; vendor names are looked up only if resolver is set when an entry is created.
 */
package com.fenrovia.apfilter;

import android.net.wifi.ScanResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

public class ApRecorder {
	VendorDatabase resolver = null;
	List<ScanEntry> entries = new ArrayList<ScanEntry>();
	List<ScanGroup> groups = new ArrayList<ScanGroup>();

	public void update(List<ScanResult> source, boolean reset) {
		if (reset)
			entries.clear();

		// Insert source into entries lists.
		for (ScanResult result : source) {
			// binarySearch relies on entries staying sorted by compareTo; a miss returns minus the
			// insertion point minus one, so -3 means insert at 2, which keeps the order.
			int index = Collections.binarySearch(entries, new ScanEntry(result.SSID, result.BSSID));
			if (index < 0) {
				entries.add(-index - 1, new ScanEntry(result.SSID, result.BSSID));
				index = -index - 1;
			}
			entries.get(index).updateLevel(result.level);
			GregorianCalendar now = new GregorianCalendar();
			// hh is the 12-hour clock, written with no AM/PM marker.
			String nowStr = new SimpleDateFormat("hh:mm:ss").format(now.getTime()); //set timestamp
			entries.get(index).timestamp = nowStr;
		}

		// Group the entries by SSID
		List<ScanGroup> tempGroups = new ArrayList<ScanGroup>();
		for (ScanEntry entry : entries) {
			boolean isGrouped = false;
			for (ScanGroup group : tempGroups) {
				if (entry.ssid.equals(group.ssid)) {
					isGrouped = true;
					// Entries arrive in BSSID order, so the insertion point is normally the end; a
					// found index means the entry is already present and it is not added twice.
					int index = Collections.binarySearch(group.entries, entry);
					if (index < 0)
						group.entries.add(-index - 1, entry);
					break;
				}
			}
			if (!isGrouped) {
				ScanGroup group = new ScanGroup(entry.ssid);
				group.entries.add(entry);
				tempGroups.add(group);
				// The new group takes the level of the entry that created it when that is above
				// the -100 default.
				if (entry.maxLevel > group.maxLevel)
					group.maxLevel = entry.maxLevel;
			}
		}

		// Sort the groups by #entries and signal strength
		Collections.sort(tempGroups, groupComparator);
		groups = tempGroups;
	}

	Comparator<ScanGroup> groupComparator = new Comparator<ScanGroup>() {
		// Two single-entry groups order by level, so -40 comes before -70 because -70-(-40) is
		// negative; otherwise the larger group sorts first, so sizes 3 and 1 give 1-3 = -2.
		public int compareGroups(ScanGroup a, ScanGroup b) {
			// single-entry groups by strongest level, otherwise more entries first
			if (a.entries.size() == b.entries.size()
					&& a.entries.size() == 1) {
				return b.maxLevel - a.maxLevel;
			} else {
				return b.entries.size() - a.entries.size();
			}
		}

		public int compare(ScanGroup a, ScanGroup b) {
			return compareGroups(a, b);
		}
	};

	class ScanGroup {
		List<ScanEntry> entries = new ArrayList<ScanEntry>();
		String ssid;
		int maxLevel = -100;
		boolean pinned = false;
		boolean hidden = false;

		ScanGroup(String ssid) {
			this.ssid = ssid;
		}
	}

	public class ScanEntry implements Comparable<ScanEntry>{
		public boolean checked = false;
		public int maxLevel = -100;
		public final String bssid;
		public final long bssidValue;
		public final String ssid;
		String timestamp;
		String vendor;

		public ScanEntry(String ssid, String bssid) {
			this.bssid=bssid;
			this.bssidValue=macToLong(bssid);
			this.ssid=ssid;
			if (resolver!=null)
				vendor = resolver.vendorOf(bssid);
		}

		//order by BSSID value, then by SSID
		public int compareByBssid(ScanEntry other) {
			// Entries with the same BSSID value but different SSIDs stay separate and are ordered
			// by SSID.
			return bssidValue>other.bssidValue ? 1 : bssidValue==other.bssidValue ? ssid.compareTo(other.ssid) : -1;
		}

		//keep the strongest level seen
		public void updateLevel(int level) {
			if(level>maxLevel)
				maxLevel=level;
		}

		public int compareTo(ScanEntry remote) {
			return compareByBssid(remote);
		}
	}

	/**
	 * Takes the hex pairs at offsets 0, 3, 6, 9, 12 and 15 and ignores the separators, so the
	 * input needs at least 17 characters; 00:00:00:00:01:0f becomes 00000000010f, which is 271.
	 * Twelve hex digits fit in 48 bits, so the result is never negative.
	 */
	public static long macToLong(String macString) {
		//expects "00:00:00:00:00:00"
		
		//format MAC and convert to long int
		String cleanMac=macString.substring(0,2);
		cleanMac+=macString.substring(3, 5);
		cleanMac+=macString.substring(6, 8);
		cleanMac+=macString.substring(9, 11);
		cleanMac+=macString.substring(12, 14);
		cleanMac+=macString.substring(15, 17);
		return Long.valueOf(cleanMac, 16);
	}
}
