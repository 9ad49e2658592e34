/*
 * Shows a live bar chart of nearby Bluetooth LE devices' smoothed signal levels, and lets the user
 * tune the smoothing factor and the scanner timing. onCreate saves the current SmoothedValue and
 * BleScanner settings to preferences, builds the graph, and wires up the button, radio groups and
 * seek bars. loadSettings restores those saved values when scanning stops, when the activity
 * pauses or when reset is chosen. Each scanner update passes devices through ApFilter.filterByOui,
 * can order them by signal strength, and redraws one bar per device. The seek bar listener writes
 * each moved value straight into the class-level SmoothedValue and BleScanner settings, so changes
 * apply globally.
 */
package com.fenrovia.buildngo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrovia.apfilter.ApFilter;
import com.fenrovia.engine.SmoothedValue;
import com.jjoe64.graphview.BarGraphView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BeaconScanActivity extends BaseActivity  {

	//methods for the ui controls
	void setControlsEnabled(boolean enabled) {
		// Only the four seek bars are toggled; the radio groups and the scan button stay usable
		// either way.
		kfactorSeekBar.setEnabled(enabled);
		pickDurationSeekBar.setEnabled(enabled);
		throwDurationSeekBar.setEnabled(enabled);
		initialDurationSeekBar.setEnabled(enabled);
	}
	void setSeekBarMaxes() {
		//the progress 0 to 1000 maps to a factor of 0.0 to 1.0
		kfactorSeekBar.setMax(1000);
		// The duration bars use their progress directly as the value, so these maxes are the
		// largest values the user can set: 5000 for the report interval, and 20000 for the sweep
		// timeout and the first-report delay.
		pickDurationSeekBar.setMax(5000);
		throwDurationSeekBar.setMax(20000);
		initialDurationSeekBar.setMax(20000);
	}
	
	void loadSettings() {
		// With the empty-string defaults the parse throws NumberFormatException, so all four keys
		// must already be stored; onCreate writes them before its own call.
		kfactor = Double.parseDouble(prefs.getString("Kfactor", ""));
		pickDuration = Integer.parseInt(prefs.getString("PickDuration", ""));
		throwDuration = Integer.parseInt(prefs.getString("ThrowDuration", ""));
		initialDuration = Integer.parseInt(prefs.getString("InitialDuration", ""));
		
		kfactorText.setText(Double.toString(kfactor));
		pickDurationText.setText(Integer.toString(pickDuration));
		throwDurationText.setText(Integer.toString(throwDuration));
		initialDurationText.setText(Integer.toString(initialDuration));
		
		// Every call except the one in onCreate runs after the listener is attached, so a changed
		// position fires onProgressChanged and pushes the restored value back into SmoothedValue
		// or BleScanner. Example: kfactor 0.98 gives progress 980.
		kfactorSeekBar.setProgress((int)(1000.0 * kfactor));
		pickDurationSeekBar.setProgress(pickDuration);
		throwDurationSeekBar.setProgress(throwDuration);
		initialDurationSeekBar.setProgress(initialDuration);
	}
	LinearLayout scanLayout;
	LinearLayout settingPanel;
	GraphView graphView;
	GraphViewSeries graphSeries;
	GraphViewSeries.GraphViewSeriesStyle graphSeriesStyle;

	Button scanButton;
	BleScanner scanner;
	
	
	RadioGroup sourceGroup;
	RadioButton rssiRadio;
	RadioButton iirRadio;

	RadioGroup sortGroup;
	RadioButton powerSortRadio;
	RadioButton idSortRadio;
	
	/**
	 * false keeps the order returned by the filter, which matches the ID sort radio checked in
	 * onCreate; it is read on every device update.
	 */
	boolean sortByPower = false;
	boolean settingPanelVisible = false;
	
	TextView  countText;
	
	SeekBar kfactorSeekBar;
	SeekBar pickDurationSeekBar;
	SeekBar throwDurationSeekBar;
	SeekBar initialDurationSeekBar;
	
	TextView kfactorText;
	TextView pickDurationText;
	TextView throwDurationText;
	TextView initialDurationText;
	
	/**
	 * These mirror the seek bar positions; after a scan starts, pickDuration and initialDuration
	 * hold 0 until loadSettings restores the saved values.
	 */
	double kfactor;
	int pickDuration;
	int throwDuration;
	int initialDuration;

	
	
	SharedPreferences prefs;
	ApFilter apFilter;
	
	SeekBar.OnSeekBarChangeListener seekBarListener =  new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
			int progress = seekBar.getProgress();
			double d;
			// One listener serves all four bars and dispatches on the view id.
			switch(seekBar.getId()) {
				case R.id.seekBarKfactor:
					// Example: progress 980 becomes a smoothing factor of 0.98.
					d = (double)progress/1000.0;
					kfactor = d;
					kfactorText.setText(Double.toString(kfactor));
					SmoothedValue.setSmoothingFactor(d);
					break;
				case R.id.seekBarPickDuration:
					pickDuration = progress;
					pickDurationText.setText(Integer.toString(pickDuration));
					BleScanner.setReportInterval(pickDuration);
					break;
				case R.id.seekBarThrowDuration:
					throwDuration = progress;
					throwDurationText.setText(Integer.toString(throwDuration));
					BleScanner.setSweepTimeout(throwDuration);
					break;
				case R.id.seekBarInitialDuration:
					initialDuration = progress;
					initialDurationText.setText(Integer.toString(initialDuration));
					BleScanner.setFirstReportDelay(initialDuration);
					break;
					
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}


	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beacon_sacn);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		prefs = this.getSharedPreferences("default", Context.MODE_PRIVATE);
		// Snapshots the current global settings so loadSettings has values to parse and to return
		// to after a scan changes them; apply writes asynchronously, but the in-memory preferences
		// see the values at once.
		prefs.edit().putString("Kfactor", Double.toString(SmoothedValue.getSmoothingFactor())).apply();
		prefs.edit().putString("PickDuration", Integer.toString(BleScanner.getReportInterval())).apply();;
		prefs.edit().putString("ThrowDuration", Integer.toString(BleScanner.getSweepTimeout())).apply();;
		prefs.edit().putString("InitialDuration", Integer.toString(BleScanner.getFirstReportDelay())).apply();;

		apFilter = new ApFilter();
		//prepare the scanner
		scanner = new BleScanner(this);
		
		//create the graph view
		
		graphView = new BarGraphView(this, "");
		graphView.getGraphViewStyle().setGridColor(Color.BLACK);
		graphView.getGraphViewStyle().setGridStyle(GraphViewStyle.GridStyle.HORIZONTAL);
		// Fixes the y axis to run from -100 to -30, so the bars keep one scale across redraws.
		graphView.setManualYAxisBounds(-30.0, -100.0);
		
		graphView.getGraphViewStyle().setTextSize(23f);
		graphView.getGraphViewStyle().setHorizontalLabelsColor(Color.YELLOW);
		graphView.getGraphViewStyle().setVerticalLabelsColor(Color.YELLOW);
		graphView.getGraphViewStyle().setGridColor(getResources().getColor(R.color.white));
		graphView.getGraphViewStyle().setGridStyle(GraphViewStyle.GridStyle.HORIZONTAL);
		
		graphSeriesStyle = new GraphViewSeries.GraphViewSeriesStyle();
		
		scanLayout = (LinearLayout)findViewById(R.id.scanlayout);
		scanLayout.addView(graphView);
		
		//draw setting panel 
		settingPanel = (LinearLayout)findViewById(R.id.settingPanelLayout);
		countText = (TextView)findViewById(R.id.countText);
		
		//draw button
		scanButton = (Button)findViewById(R.id.scanOnOffButton);
		scanButton.setText(R.string.start_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stopping restores the saved settings, which also reaches the scanner through the
				// seek bar listener, then clears the chart and the count.
				if (scanner.isScanning()) {
					loadSettings();
					scanner.stop();
					graphView.removeAllSeries();
					countText.setText("");
					scanButton.setText(R.string.start_scan);
				}
				else {
					scanner.start();
					scanButton.setText(R.string.stop_scan);					
					// Starting zeroes the report interval and the first-report delay; moving a bar
					// to 0 fires the listener, which passes 0 to BleScanner unless that bar was
					// already at 0.
					pickDuration = 0;
					initialDuration = 0;
					
					pickDurationText.setText(Integer.toString(pickDuration));
					initialDurationText.setText(Integer.toString(initialDuration));
					pickDurationSeekBar.setProgress(pickDuration);
					initialDurationSeekBar.setProgress(initialDuration);
					
				}
			}
		});

		//source radio
		sourceGroup = (RadioGroup)findViewById(R.id.sourceGroup);
		rssiRadio = (RadioButton)findViewById(R.id.radioRSSI);
		iirRadio = (RadioButton)findViewById(R.id.radioIIR);
		// The default is checked before the change listener is attached, so it leaves the
		// smoothing factor untouched.
		sourceGroup.check(iirRadio.getId());
		
		
		//sort radio
		sortGroup = (RadioGroup)findViewById(R.id.sortGroup);
		powerSortRadio = (RadioButton)findViewById(R.id.radioSortPower);
		idSortRadio = (RadioButton)findViewById(R.id.radioSortID);
		sortGroup.check(idSortRadio.getId());
		
		sourceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup graup, int checkedId) {
				switch (checkedId) {
				case R.id.radioRSSI:
					// These fixed factors bypass the Kfactor bar, so its text and its position are
					// not updated.
					SmoothedValue.setSmoothingFactor(0.0);
					break;
				case R.id.radioIIR:
					SmoothedValue.setSmoothingFactor(0.98);
					break;
				}
			}
		});
		
		sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup graup, int checkedId) {
				switch (checkedId) {
				case R.id.radioSortPower:
					sortByPower = true;
					break;
				case R.id.radioSortID:
					sortByPower = false;
					break;
				}
			}
		});
		
		//specify what happened when the scan result is available.
		scanner.setResultListener(new BleScanner.ResultListener() {
			@Override
			public void onScanStarted() {
					
			}
			
			@Override
			public void onDevicesUpdated(List<SmoothedValue> smoothedDevices) {
				
				// Each update redraws in full; the old series is dropped before the new bars are
				// built.
				graphView.removeAllSeries();
				List<SmoothedValue> filteredDevices = apFilter.filterByOui(smoothedDevices);
					
				//sort device
				List<SmoothedValue> procedDevices;				
				if(sortByPower)
				{
					procedDevices = new ArrayList<SmoothedValue>();
					for (SmoothedValue device : filteredDevices) {
						//sort it by the power level, descending order
						int atIndex = Collections.binarySearch(procedDevices, device, new SignalComparator());
						if (atIndex < 0)
							procedDevices.add(-atIndex - 1, device);
					}
				}
				else
					procedDevices = filteredDevices;
					
								
				// x is the position in procedDevices, so bar i and label i describe the same
				// device.
				GraphView.GraphViewData[] bars =new GraphView.GraphViewData[procedDevices.size()];
				String labels[] = new String[procedDevices.size()];
				int xVal = 0;
				for (SmoothedValue device : procedDevices) {
					bars[xVal] = new GraphView.GraphViewData(xVal, device.getSmoothedValue());					
					// For a 17-character colon-separated MAC string, characters 12 to 16 are the
					// last two octets; removing the colon leaves a four-character label. A shorter
					// string throws StringIndexOutOfBoundsException.
					labels[xVal] = device.source.mac.substring(12, 17).replace(":","");

					xVal++;
				}
					
				graphView.setHorizontalLabels(labels);
				
				//the -1073698049 fill color is a semi-transparent light blue.
				graphSeries = new GraphViewSeries(null, new GraphViewSeries.GraphViewSeriesStyle(-1073698049, 1), bars);
				graphView.addSeries(graphSeries);
				// The total counts only devices that passed the OUI filter.
				countText.setText("TOTAL: " + Integer.toString(procedDevices.size()));
				
			}
			@Override
			public void onTimeout() {
				
			}
		});

		//obtain references for the sliders in the settings panel
		kfactorSeekBar = (SeekBar)findViewById(R.id.seekBarKfactor);
		pickDurationSeekBar = (SeekBar)findViewById(R.id.seekBarPickDuration);
		throwDurationSeekBar = (SeekBar)findViewById(R.id.seekBarThrowDuration);
		initialDurationSeekBar = (SeekBar)findViewById(R.id.seekBarInitialDuration);

		kfactorText = (TextView)findViewById(R.id.KfactorText);
		pickDurationText = (TextView)findViewById(R.id.pickDurationText);
		throwDurationText = (TextView)findViewById(R.id.throwDurationText);
		initialDurationText = (TextView)findViewById(R.id.initialDurationText);
		
		setSeekBarMaxes();
		loadSettings();
		
		kfactorSeekBar.setOnSeekBarChangeListener(seekBarListener);
		pickDurationSeekBar.setOnSeekBarChangeListener(seekBarListener);
		throwDurationSeekBar.setOnSeekBarChangeListener(seekBarListener);
		initialDurationSeekBar.setOnSeekBarChangeListener(seekBarListener);

		// locked starts false, so the seek bars start disabled; in onOptionsItemSelected, locked
		// being true is the state in which the bars are enabled.
		setControlsEnabled(locked);	

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_beacon_sacn, menu);
		
		// The lock, reset and settings items are shown only when LicenseChecker reports status 0.
		if (LicenseChecker.getStatusCode(this) == 0) {
			menu.findItem(R.id.action_lock_setting).setVisible(true);
			menu.findItem(R.id.action_control_reset).setVisible(true);
			menu.findItem(R.id.action_show_setting).setVisible(true);
		} else {
			menu.findItem(R.id.action_lock_setting).setVisible(false);
			menu.findItem(R.id.action_control_reset).setVisible(false);
			menu.findItem(R.id.action_show_setting).setVisible(false);
		}
		
		return true;
	}
	
	/**
	 * true while the seek bars are enabled; the lock action flips it and swaps the icon.
	 */
	boolean locked = false;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_settings:
				// No action is taken, but returning true below still marks the item as handled.
				break;
			case R.id.action_lock_setting:
				if (locked){
					setControlsEnabled(false);
					locked = false;
					item.setIcon(R.drawable.lock);
				} else
				{
					setControlsEnabled(true);
					locked = true;
					item.setIcon(R.drawable.unlock);
				}
				break;
			case R.id.action_show_setting:
				if(this.settingPanelVisible) {
					settingPanel.setVisibility(View.GONE);
					this.settingPanelVisible = false;
				} else {
					settingPanel.setVisibility(View.VISIBLE);
					this.settingPanelVisible = true;
				}
				break;
			case R.id.action_control_reset:
				// Returns the bars and the live settings to the values saved in onCreate.
				loadSettings();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Restoring the settings here replaces the zeroed timing values that a running scan set,
		// before the scanner stops.
		loadSettings();
		scanner.stop();
		graphView.removeAllSeries();
		countText.setText("");
		scanButton.setText(R.string.start_scan);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * Orders devices by descending smoothed value, then by ascending source id. It returns only 1
	 * or -1, never 0, even for the same device, and the insertion code above depends on that.
	 */
	static class SignalComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			SmoothedValue x1 = (SmoothedValue)o1;
			SmoothedValue x2 = (SmoothedValue)o2;
            int comparison_res = 1;
            if (x1.getSmoothedValue() > x2.getSmoothedValue())
            {
                comparison_res = -1;
            }
            else if (x1.getSmoothedValue() == x2.getSmoothedValue())
            {
                comparison_res = (x1.source.id > x2.source.id) ? 1 : -1;
            }
            return comparison_res;
		}
	}
}
