/*
 * Robolectric tests for the access-point filter screen and the saved AP-list XML that feeds the
 * filter rules. The first test fakes a Wi-Fi scan through the shadow WifiManager and starts
 * APFilterActivity unlicensed. It toggles scanning around a few main-looper tasks, then reads the
 * grouped list back through the ExpandableListAdapter, where two APs that share an SSID form one
 * group. It then ticks a child and pins a group, checking both the recorder's state and the
 * redrawn checkbox. The second test writes one AccessPoint to XML, parses it into a
 * WifiScanFilter, applies the include rule it yields, and looks up a vendor in the bundled raw
 * database.
 */
package com.fenrovia.apfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenrovia.buildngo.R;

import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APFilterActivityTest {

	@Test
	public void scansListTheApsByNetworkAndKeepTicksAndPins() {
		// The shadow WifiManager hands these four results to whatever scan the screen starts, so
		// the test needs no real radio.
		android.app.Application app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(
				WifiScanFilterTest.ap("solo", "00:03:93:00:00:09", -70),
				WifiScanFilterTest.ap("office", "00:00:0c:00:00:01", -60),
				WifiScanFilterTest.ap("office", "00:00:0c:00:00:02", -50),
				WifiScanFilterTest.ap("lab", "00:01:42:00:00:03", -40)));
		// as MainActivity starts it, unlicensed
		Intent start = new Intent(app, APFilterActivity.class).putExtra("installationclient", "keyinvalid");
		// setup() runs the create, start and resume steps, so the views and the menu are ready to
		// query.
		APFilterActivity screen = Robolectric.buildActivity(APFilterActivity.class, start).setup().get();
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		// With the "keyinvalid" licence extra, the options menu is expected to stay empty.
		assertEquals(0, menu.size());

		// The first click starts scanning and the second click stops it; the receiver must be gone
		// after the stop.
		screen.findViewById(R.id.scanToggleButton).performClick();
		// each scan's result starts the next scan: run a few rounds
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Each runOneTask runs exactly one queued main-thread task, so three calls allow a bounded
		// number of scan rounds instead of idling forever on a self-restarting scan.
		for (int i = 0; i < 3; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		screen.findViewById(R.id.scanToggleButton).performClick();
		assertFalse(shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(r -> r.getBroadcastReceiver() instanceof APFilterActivity.ScanReceiver));

		ExpandableListView list = screen.findViewById(R.id.mExpandableListView);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		// Four APs give three groups because both "office" BSSIDs fall under one SSID group.
		assertEquals(3, groups.getGroupCount());
		FrameLayout parent = new FrameLayout(screen);
		String[] order = new String[3];
		for (int g = 0; g < 3; g++)
			order[g] = ((TextView) groups.getGroupView(g, false, null, list).findViewById(R.id.group_tv)).getText().toString();
		// The expected order puts the two-AP "office" group first, even though "lab" has the
		// single strongest signal at -40 dBm.
		assertEquals(Arrays.asList("office", "lab", "solo"), Arrays.asList(order));
		String solo = ((TextView) groups.getGroupView(2, false, null, list).findViewById(R.id.group_subtv)).getText().toString();
		// The subtext of a one-AP group holds the BSSID and level, then a CRLF and the vendor
		// looked up from the 00:03:93 prefix.
		assertTrue(solo, solo.startsWith("00:03:93:00:00:09 -70 dBm ") && solo.endsWith("\r\nApple, Inc."));
		String child = ((TextView) groups.getChildView(0, 1, false, null, parent).findViewById(R.id.child_subtv)).getText().toString();
		// Child 1 of "office" is the -50 dBm AP, so its subtext starts with the vendor, a CRLF and
		// that level; child 0 is therefore the -60 dBm one.
		assertTrue(child, child.startsWith("Cisco Systems, Inc\r\n-50 dBm "));

		// tick one AP of "office", pin "lab"
		groups.getChildView(0, 0, false, null, parent).findViewById(R.id.checkchild).performClick();
		// Group 1 is "lab" in the order asserted above; clicking its group checkbox pins the whole
		// group, while clicking a child's box ticks just that entry.
		groups.getGroupView(1, false, null, list).findViewById(R.id.checkgroup).performClick();
		assertTrue(screen.recorder.groups.get(0).entries.get(0).checked);
		assertFalse(screen.recorder.groups.get(0).entries.get(1).checked);
		assertTrue(screen.recorder.groups.get(1).pinned);
		// A freshly fetched group view must show the pin, so the adapter reads the pinned flag
		// back from the recorder state when it builds views.
		assertTrue(((CheckBox) groups.getGroupView(1, false, null, list).findViewById(R.id.checkgroup)).isChecked());
	}

	@Test
	public void aSavedApListReadsBackAsIncludeRules() throws Exception {
		com.fenrovia.engine.AccessPoint kept = new com.fenrovia.engine.AccessPoint(ApRecorder.macToLong("00:00:0C:00:00:01"), "office");
		// The list is written with the location "site", which the parse must restore into
		// read.location.
		String xml = ApListXml.buildListXml(Arrays.asList(kept), "site");
		WifiScanFilter read = new WifiScanFilter();
		new ApListXml(read).parseXml(new InputStreamReader(new ByteArrayInputStream(xml.getBytes())));
		assertEquals("site", read.location);
		android.net.wifi.ScanResult office = WifiScanFilterTest.ap("office", "00:00:0C:00:00:01", -50);
		// Only the exact SSID-plus-BSSID pair survives: "guest" on the same BSSID and "office" on
		// another BSSID are both dropped.
		assertEquals(Arrays.asList(office), read.applyRules(Arrays.asList(office,
				WifiScanFilterTest.ap("guest", "00:00:0C:00:00:01", -50), WifiScanFilterTest.ap("office", "00:00:0C:00:00:02", -50))));
		// The lookup is by the first three octets of a lower-case full MAC, here matched to the
		// vendor asserted for the 00:00:0c prefix.
		assertEquals("Cisco Systems, Inc", new VendorDatabase(RuntimeEnvironment.getApplication().getResources()
				.openRawResource(R.raw.vendor)).vendorOf("00:00:0c:12:34:56"));
	}
}
