/*
 * Unit tests for WifiScanFilter's vendor filter, include and exclude rules and level sort, and for
 * ApFilter's sort of smoothed signals. The static ap helper builds bare ScanResults from SSID,
 * BSSID and level and is shared with APFilterActivityTest.
 */
package com.fenrovia.apfilter;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;

import com.fenrovia.engine.Beacon;
import com.fenrovia.engine.SmoothedValue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiScanFilterTest {

	/**
	 * Builds a ScanResult through its no-argument constructor and public fields; everything else
	 * is left at its default.
	 */
	public static ScanResult ap(String ssid, String bssid, int level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		result.level = level;
		return result;
	}

	@Test
	public void vendorFilterDropsHiddenSsidsAndPhoneHotspots() throws Exception {
		// A two-line vendor table in "prefix name" form, read from memory in place of the bundled
		// resource.
		VendorDatabase vendors = new VendorDatabase(new ByteArrayInputStream(
				"00:1A:C0 Example Networks\nB4:AB:2C Samsung Electronics Co.,Ltd\n".getBytes()));
		ScanResult office = ap("office", "00:1a:c0:00:00:01", -50);
		// Of the four results, the empty SSID, the SSID containing "&" and the AP whose prefix
		// maps to the second maker are all expected to go, leaving only office.
		List<ScanResult> kept = new WifiScanFilter().filterVendors(Arrays.asList(office,
				ap("", "00:1a:c0:00:00:02", -40), ap("a&b", "00:1a:c0:00:00:03", -40),
				ap("hotspot", "b4:ab:2c:00:00:01", -30)), vendors);
		assertEquals(Arrays.asList(office), kept);
	}

	@Test
	public void rulesKeepIncludedApsLessExcludedOnes() {
		ScanResult a = ap("lab", "00:1A:C0:00:00:01", -50);
		ScanResult b = ap("lab", "00:1A:C0:00:00:02", -60);
		ScanResult c = ap("other", "11:22:33:00:00:01", -40);
		// The include rule gives no BSSID (0) and only a prefix, so it matches every AP under
		// 00:1A:C0; the exclude rule names one full MAC converted by macToLong.
		WifiScanFilter filter = new WifiScanFilter()
				.addRule(0, null, "00:1A:C0", WifiScanFilter.FilterRule.MODE_INCLUDE)
				.addRule(ApRecorder.macToLong("00:1A:C0:00:00:02"), null, null, WifiScanFilter.FilterRule.MODE_EXCLUDE);
		// a passes; b matches the include prefix but is excluded by its full MAC; c never matches
		// the include prefix.
		assertEquals(Arrays.asList(a), filter.applyRules(Arrays.asList(a, b, c)));
		// Strongest first: c at -40, a at -50, b at -60.
		assertEquals(Arrays.asList(c, a, b), WifiScanFilter.sortByLevel(Arrays.asList(a, b, c)));

		// signals less than 1 dB apart still sort strongest first
		List<SmoothedValue> signals = new java.util.ArrayList<SmoothedValue>();
		for (double level : new double[] {-61.2, -60.6, -60.0}) {
			SmoothedValue s = new SmoothedValue(new Beacon());
			// A single update after setTarget must leave the smoothed value exactly at the target,
			// as the 1e-9 tolerance below relies on.
			s.setTarget(level);
			s.update();
			signals.add(s);
		}
		// The levels differ by 0.6 dB steps, so a sort that compared whole decibels could misplace
		// them; -60.0 must still come first.
		assertEquals(-60.0, ApFilter.sortBySignal(signals).get(0).getSmoothedValue(), 1e-9);
	}
}
