/*
 * Records Wi-Fi scan results into an ApRecorder and shows them as a two-level list: one row per
 * group titled by the group's ssid, and one child row per AP. The user can tick APs or pin whole
 * groups and save them to an XML file that also becomes an include filter. Turning the toggle on
 * registers ScanReceiver and starts a scan. Each broadcast optionally filters the results, updates
 * the recorder, rebuilds the list and starts the next scan, so scanning repeats until the toggle
 * is turned off or onPause runs. Menu items open FileDialog with their own ids as request codes,
 * and onActivityResult dispatches on those ids to save, create a project folder or load a filter.
 */
package com.fenrovia.apfilter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lamerman.FileDialog;
import com.fenrovia.apfilter.ApRecorder.ScanEntry;
import com.fenrovia.apfilter.ApRecorder.ScanGroup;
import com.fenrovia.buildngo.R;
import com.fenrovia.engine.AccessPoint;
import com.fenrovia.engine.EnvironmentUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class APFilterActivity extends Activity {

	/**
	 * Shared by saveFilter, refreshList, the adapter and the menu handlers; list positions index
	 * recorder.groups and each group's entries directly.
	 */
	ApRecorder recorder = new ApRecorder();
	/**
	 * True only while scanReceiver is registered; onPause and the toggle check it so they never
	 * unregister a receiver that is not registered, and the adapter disables checkboxes while it
	 * is true.
	 */
	boolean scanning = false;
	/**
	 * When true, ScanReceiver passes results through currentFilter.applyRules before recording
	 * them; setFilterChecked keeps it in step with the menu check mark.
	 */
	boolean filterEnabled = false;
	/**
	 * An entry is saved only if its maxLevel is strictly above this, e.g. -85 dBm is left out and
	 * -84 dBm is kept.
	 */
	int minRssi = -85;
	VendorDatabase vendorDb = null;
	private ScanReceiver scanReceiver;
	/**
	 * Gains include rules in saveFilter and is replaced by a new empty filter on a failed save, a
	 * project creation or a load.
	 */
	WifiScanFilter currentFilter = new WifiScanFilter();
	/**
	 * Set only when onCreateOptionsMenu inflates the menu; setFilterChecked dereferences it.
	 */
	private Menu optionsMenu;
	private WifiManager wifiManager;
	private ToggleButton scanToggle;

	private ExpandableListView listView;

	/**
	 * Collects every entry that is checked or belongs to a pinned group and that passes the
	 * minRssi test, and adds an include rule for each one to currentFilter. It also builds a
	 * sorted list of AccessPoints without duplicates, writes that list as XML to filName, and then
	 * either turns the filter on or resets it.
	 */
	private void saveFilter(String location, String filName) {

		List<AccessPoint> aps = new ArrayList<AccessPoint>();

		for (ApRecorder.ScanGroup group : recorder.groups) {
			
			boolean pinned = group.pinned;
			for (ApRecorder.ScanEntry entry : group.entries) {

				// A pinned group contributes all its entries whatever their own checked flag.
				if ((entry.checked || pinned) && entry.maxLevel > minRssi) {
					long mac = ApRecorder.macToLong(entry.bssid);
					AccessPoint e = new AccessPoint(mac, entry.ssid);
					currentFilter.addRule(mac, entry.ssid, null, WifiScanFilter.FilterRule.MODE_INCLUDE);
					// binarySearch returns -(insertion point) - 1 when the key is absent, so -pos
					// - 1 is where to insert to keep aps sorted, e.g. pos -3 inserts at index 2;
					// an AccessPoint that compares equal is skipped.
					int pos = Collections.binarySearch(aps, e);
					if (pos < 0)
						aps.add(-pos - 1, e);
				}
			}
		}

		String xml;

		boolean saved = false;

		try {

			File existing = new File(filName);

			// The stream below opens in append mode, so the old file is deleted first; otherwise
			// the new XML would follow the old contents.
			if (existing.exists()) {
				existing.delete();
			}

			xml = ApListXml.buildListXml(aps, location);

			File file = new File(filName);
			FileOutputStream writer = new FileOutputStream(file, true);
			writer.write(xml.getBytes());
			writer.close();

			// Reached only after write and close succeed, so any exception while building or
			// writing takes the failure branch.
			saved = true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (saved) {
			setFilterChecked(true);
			currentFilter.location = location;
			showToast("Save file success, filter is on!", Toast.LENGTH_SHORT);
		} else {
			// Throws away the rules added in the loop above, together with any earlier ones.
			currentFilter = new WifiScanFilter();
			showToast("Save file failed", Toast.LENGTH_SHORT);
		}

	}

	/**
	 * Rebuilds the list data from recorder.groups in the same order. The adapter reads checkbox
	 * state from recorder.groups by position, so the two lists must stay aligned.
	 */
	public void refreshList() {

		List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

		for (ApRecorder.ScanGroup group : recorder.groups) {

			Map<String, String> curGroupMap = new HashMap<String, String>();
			curGroupMap.put("group", group.ssid);

			String subTitle = new String();
			boolean singleEntry = false;

			// A group with one entry shows that AP's bssid, level and timestamp in its subtitle
			// and gets no children; a larger group shows a count, e.g. 3 entries give "3 APs
			// found", and lists each AP as a child.
			if (group.entries.size() == 1) {

				subTitle = group.entries.get(0).bssid + " "
						+ Integer.toString(group.maxLevel) + " dBm "
						+ group.entries.get(0).timestamp;
				singleEntry = true;

				if (group.entries.get(0).vendor != null
						&& group.entries.get(0).vendor.length() > 0) {
					// The vendor goes on a second line of the subtitle only when the resolver
					// found one.
					subTitle += "\r\n" + group.entries.get(0).vendor;
				}

			} else {
				subTitle = group.entries.size() + " APs found";
			}

			curGroupMap.put("groupsubtitle", subTitle);
			groupData.add(curGroupMap);

			List<Map<String, String>> children = new ArrayList<Map<String, String>>();

			if (!singleEntry)
				for (ApRecorder.ScanEntry entry : group.entries) {
					Map<String, String> curChildMap = new HashMap<String, String>();
					children.add(curChildMap);
					curChildMap.put("child", entry.bssid);
					String vendorStr = "";
					if (entry.vendor != null && entry.vendor.length() > 0) {
						vendorStr = entry.vendor + "\r\n";
					}
					curChildMap.put(
							"childsubtitle",
							vendorStr + Integer.toString(entry.maxLevel)
									+ " dBm " + entry.timestamp);
				}
			// One child list is added per group, even an empty one, so childData positions match
			// groupData and recorder.groups.
			childData.add(children);

		}

		// A new adapter is set on each refresh, so every row is redrawn from the new maps and the
		// current scanning flag.
		ApListAdapter mAdapter = new ApListAdapter(APFilterActivity.this,
				groupData, childData);
		listView.setAdapter(mAdapter);
	}

	/**
	 * Toasts are shown directly on the main thread; from any other thread the call is posted
	 * through runOnUiThread.
	 */
	public void showToast(final String message, final int length) {
		if (EnvironmentUtil.isMainThread()) {
			Toast.makeText(this, message, length).show();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(APFilterActivity.this, message, length)
							.show();
				}
			});
		}
	}

	/**
	 * Keeps filterEnabled and the menu item's check mark in step; requires the menu to have been
	 * inflated.
	 */
	void setFilterChecked(boolean newValue) {
		if (newValue) {
			this.filterEnabled = true;
			optionsMenu.findItem(R.id.menu_wififilter).setChecked(true);
		} else {
			this.filterEnabled = false;
			optionsMenu.findItem(R.id.menu_wififilter).setChecked(false);
		}

	}

	/**
	 * Request codes are the menu item ids passed to startActivityForResult, and FileDialog returns
	 * the chosen path in the RESULT_PATH extra.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == R.id.menu_savewififilter) {
			if (resultCode == RESULT_OK) {

				String filePath = data.getStringExtra("RESULT_PATH");
				// The location is the name of the chosen file's parent folder, e.g.
				// /sdcard/site/floor1.xml gives "site".
				String fileLocation = new File(new File(filePath).getParent())
						.getName();

				// The path is split on literal dots and .xml is appended unless the last piece is
				// "xml" in any case, e.g. /sdcard/site/floor1 becomes /sdcard/site/floor1.xml and
				// a.XML is kept as it is.
				String[] spl = filePath.split("\\.");

				if (!spl[spl.length - 1].equalsIgnoreCase("xml"))
					filePath = filePath + ".xml";

				saveFilter(fileLocation, filePath);
			}
		} else if (requestCode == R.id.menu_initialproject) {
			if (resultCode == RESULT_OK) {

				String folderPath = data.getStringExtra("RESULT_PATH");
				// For a project, the location is the chosen folder's own name.
				String fileLocation = new File(folderPath).getName();

				File folder = new File(folderPath);
				// Starts from an empty filter so that rules from earlier saves or loads are not
				// mixed into the project.
				currentFilter = new WifiScanFilter();
				if (!folder.isDirectory()) {
					folder.mkdir();
				}
				
				String aplFilName = folderPath+"/aplist.xml";
				String indFilName = folderPath+"/index.xml";

				// Writes aplist.xml; index.xml is written afterwards whether or not this save
				// succeeded.
				saveFilter(fileLocation, aplFilName);
				
				try {

					File existing = new File(indFilName);

					if (existing.exists()) {
						existing.delete();
					}

					// The index names the AP list by its file name relative to the folder.
					String xml = ApListXml.buildMapXml(fileLocation, "aplist.xml");
					File file = new File(indFilName);
					FileOutputStream writer = new FileOutputStream(file, true);
					writer.write(xml.getBytes());
					writer.close();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

		} else if (requestCode == R.id.menu_loadwififilter) {
			if (resultCode == RESULT_OK) {

				String filePath = data.getStringExtra("RESULT_PATH");

				// An unreadable path is ignored without any message.
				if (new File(filePath).canRead()) {
					try (FileInputStream fileInput = new FileInputStream(
								filePath);
						InputStreamReader inputStreamReader = new InputStreamReader(
								fileInput)) {
						// The filter is replaced before parsing; setFilterChecked is reached only
						// if parseXml returns without an exception.
						currentFilter = new WifiScanFilter();
						new ApListXml(currentFilter).parseXml(inputStreamReader);

						setFilterChecked(true);
					} catch (Exception e) {
						this.showToast("Read file failed!", Toast.LENGTH_SHORT);
						e.printStackTrace();
					}
				}
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apfilter);

		listView = (ExpandableListView) findViewById(R.id.mExpandableListView);

		scanToggle = (ToggleButton) findViewById(R.id.scanToggleButton);
		// Turning the toggle on registers the receiver before startScan, so the results broadcast
		// is caught. Turning it off unregisters only when scanning, then clears scanning before
		// refreshList, so the rebuilt rows enable their checkboxes again.
		scanToggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (scanToggle.isChecked()) {
					registerReceiver(scanReceiver, new IntentFilter(
							WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
					wifiManager.startScan();
					if (filterEnabled) {
						showToast(
								"Location Filter:" + currentFilter.location
										+ " loaded", Toast.LENGTH_SHORT);
					}
					scanning = true;
				} else {
					if (scanning) {
						unregisterReceiver(scanReceiver);
					}
					scanning = false;
					refreshList();
				}
			}
		});

		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		scanReceiver = new ScanReceiver();

		// If the vendor table fails to load, the error is logged and recorder.resolver is left as it
		// was.
		if (vendorDb == null) {
			try {
				vendorDb = new VendorDatabase(getResources().openRawResource(
						R.raw.vendor));
				// Runs only if the vendor table parsed without an exception.
				recorder.resolver = vendorDb;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The menu is inflated only when there are no extras or the "installationclient" extra
		// equals "keyvalid"; otherwise optionsMenu stays null.
		Bundle extras = getIntent().getExtras();
		if (extras == null
				|| extras.getString("installationclient").equals("keyvalid")) {
			// Inflate the menu; this adds items to the action bar if it is
			// present.
			getMenuInflater().inflate(R.menu.activity_apfilter, menu);
			optionsMenu = menu;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Empties the recorder and shows an empty adapter directly, without going through
		// refreshList.
		if (item.getItemId() == R.id.menu_cleara) {
			recorder.groups.clear();
			recorder.entries.clear();
			List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
			List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
			ApListAdapter mAdapter = new ApListAdapter(APFilterActivity.this,
					groupData, childData);
			listView.setAdapter(mAdapter);
		}

		else if (item.getItemId() == R.id.menu_savewififilter) {

			Intent intent = new Intent(getBaseContext(),
					FileDialog.class);
			intent.putExtra("START_PATH", "/sdcard");
			intent.putExtra("CAN_SELECT_DIR", false);
			intent.putExtra("FORMAT_FILTER", new String[] { "xml" });
			startActivityForResult(intent, R.id.menu_savewififilter);

		} else if (item.getItemId() == R.id.menu_initialproject) {

			Intent intent = new Intent(getBaseContext(),
					FileDialog.class);
			intent.putExtra("START_PATH", "/sdcard");
			intent.putExtra("CAN_SELECT_DIR", true);
			startActivityForResult(intent, R.id.menu_initialproject);

		} else if (item.getItemId() == R.id.menu_wififilter) {

			if (filterEnabled) {
				setFilterChecked(false);
			} else {
				setFilterChecked(true);
			}

		} else if (item.getItemId() == R.id.menu_selectall) {

			// Pins every group and clears each entry's check, because saveFilter takes all entries
			// of a pinned group and the adapter shows its children unchecked and disabled.
			Iterator<ScanGroup> it1 = recorder.groups.iterator();
			while (it1.hasNext()) {
				ScanGroup cur = it1.next();
				cur.pinned = true;
				Iterator<ScanEntry> it2 = cur.entries.iterator();
				while (it2.hasNext()) {
					ScanEntry cure = it2.next();
					cure.checked = false;
				}
			}

			// The row data is unchanged; redrawing makes each checkbox re-read pinned and checked
			// from recorder.groups.
			listView.invalidateViews();
		} else if (item.getItemId() == R.id.menu_unselect) {

			// Clears both pins and per-entry checks, so a following save selects nothing.
			Iterator<ScanGroup> it1 = recorder.groups.iterator();
			while (it1.hasNext()) {
				ScanGroup cur = it1.next();
				cur.pinned = false;
				Iterator<ScanEntry> it2 = cur.entries.iterator();
				while (it2.hasNext()) {
					ScanEntry cure = it2.next();
					cure.checked = false;
				}
			}

			listView.invalidateViews();

		} else if (item.getItemId() == R.id.menu_loadwififilter) {

			Intent intent = new Intent(getBaseContext(),
					FileDialog.class);
			intent.putExtra("START_PATH", "/sdcard");
			intent.putExtra("CAN_SELECT_DIR", false);
			intent.putExtra("FORMAT_FILTER", new String[] { "xml" });
			startActivityForResult(intent, R.id.menu_loadwififilter);

		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver is unregistered while paused and scanning is cleared, so onResume shows the
		// toggle as off and the user must start scanning again.
		if (scanning == true) {
			unregisterReceiver(scanReceiver);
			scanning = false;
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Keeps the screen on and the orientation portrait while the activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		scanToggle.setChecked(scanning);
	}

	/**
	 * Text comes from the maps built in refreshList. Checkbox state is read from recorder.groups at
	 * the same positions.
	 */
	class ApListAdapter extends BaseExpandableListAdapter {

		private Context context;
		List<Map<String, String>> groups;
		List<List<Map<String, String>>> children;

		public ApListAdapter(Context context,
				List<Map<String, String>> groups,
				List<List<Map<String, String>>> children) {
			this.groups = groups;
			this.children = children;
			this.context = context;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return children.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Text comes from the child map and the check state from the matching ScanEntry; a new
		 * view is inflated on every call and convertView is unused.
		 */
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			final ScanGroup curGroup = recorder.groups.get(groupPosition);
			final ScanEntry curEntry = recorder.groups.get(groupPosition).entries
					.get(childPosition);

			String name = ((Map<String, String>) getChild(
					groupPosition, childPosition)).get("child");
			String description = ((Map<String, String>) getChild(
					groupPosition, childPosition)).get("childsubtitle");

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.child,
					null);

			TextView tv = (TextView) ll.findViewById(R.id.child_tv);
			tv.setText(name);
			TextView tv1 = (TextView) ll.findViewById(R.id.child_subtv);
			tv1.setText(description);

			final CheckBox chk = (CheckBox) ll.findViewById(R.id.checkchild);

			if (curEntry.checked) {
				chk.setChecked(true);
			} else {
				chk.setChecked(false);
			}

			// Net effect of the steps below: the box is enabled only when neither scanning nor
			// pinned, and it shows as checked only when the entry is checked and its group is not
			// pinned.
			if (scanning) {
				chk.setEnabled(false);
			} else {
				chk.setEnabled(true);
			}
			
			if(curGroup.pinned){
				chk.setChecked(false);
				chk.setEnabled(false);
			}else{
				chk.setEnabled(!scanning);
			}

			// Clicks write the box state back to the entry's checked flag.
			chk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Looked up again at click time by the same position, so the position must
					// still index recorder.groups.
					ScanEntry entry = recorder.groups.get(groupPosition).entries
							.get(childPosition);
					if (chk.isChecked()) {
						entry.checked = true;
					} else {
						entry.checked = false;
					}
				}
			});

			return ll;

		}

		public int getChildrenCount(int groupPosition) {
			return children.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		public int getGroupCount() {
			return groups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			final ExpandableListView lv = (ExpandableListView) parent;

			final ScanGroup curGroup = recorder.groups.get(groupPosition);

			String title = this.groups.get(groupPosition).get("group");
			String subTitle = this.groups.get(groupPosition)
					.get("groupsubtitle");

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.group,
					null);

			TextView tv = (TextView) ll.findViewById(R.id.group_tv);
			tv.setText(title);
			TextView tv1 = (TextView) ll.findViewById(R.id.group_subtv);
			tv1.setText(subTitle);

			final CheckBox chk = (CheckBox) ll.findViewById(R.id.checkgroup);

			// The group checkbox shows the group's pinned flag.
			if (curGroup.pinned) {
				chk.setChecked(true);
			} else {
				chk.setChecked(false);
			}

			if (scanning) {
				chk.setEnabled(false);
			} else {
				chk.setEnabled(true);
			}

			// Checking pins the group and clears every entry's check; unchecking only unpins, so
			// the earlier per-entry checks are not restored. invalidateViews redraws the child
			// rows so their checkboxes follow the new pin state.
			chk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					ScanGroup group = recorder.groups.get(groupPosition);
					
					if (chk.isChecked()) {
						group.pinned = true;
						Iterator<ScanEntry> it2 = group.entries.iterator();
						while (it2.hasNext()) {
							ScanEntry cure = it2.next();
							cure.checked = false;
						}
					} else {
						group.pinned = false;
					}
					
					lv.invalidateViews();
				}
			});

			return ll;
		}

		/**
		 * Ids are plain positions, which change whenever refreshList rebuilds the lists.
		 */
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Child rows are not selectable; input comes only through their checkboxes.
		 */
		public boolean isChildSelectable(int arg0, int arg1) {
			return false;
		}

	}

	/**
	 * Each scan-results broadcast records the latest results and then requests a new scan, which
	 * keeps the scanning loop running until the receiver is unregistered.
	 */
	class ScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {

			if (filterEnabled) {
				List<ScanResult> filtered = currentFilter
						.applyRules(wifiManager.getScanResults());
				// The recorder is told with true that these results passed through the filter.
				recorder.update(filtered, true);
			} else {
				recorder.update(wifiManager.getScanResults(), false);
			}
			refreshList();

			if (wifiManager != null) {
				wifiManager.startScan();
			}
		}
	}

}
