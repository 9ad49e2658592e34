/*
 * Scans for Bluetooth LE advertisements, matches each device against the active dataset and passes
 * smoothed readings to a ScanListener. Each advertisement is handed to a new thread and enters the
 * synchronized onDeviceFound, which parses iBeacon fields and, depending on owner flags, feeds a
 * tracked list, an active list and an averaged result list. Handler loops created on the
 * constructing thread's Looper age and prune those lists on fixed periods: ScanRefreshHandler
 * reports tracked beacons sorted by strength, ListUpdateHandler reports active beacons grouped by
 * floor. startScanning uses the legacy API below API 21 and the LE scanner from 21 on, turning on
 * a disabled adapter before retrying; stopScanning halts every loop and cancels a pending retry.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All scan state lives on one instance, and the handler fields are created with it through new
 * Handler(), so it must be constructed on a thread that has a Looper, such as the main thread.
 */
public class BeaconScanner {
    /**
     * Supplies the context, flags, active dataset, sensorPaused and triLateration used throughout.
     */
    private IndoorLocator owner;
    /**
     * When set and not INVISIBLE, ScanRefreshHandler writes a text dump of the tracked beacons
     * into it on the UI thread each cycle.
     */
    public TextView debugView = null;
    // Models on which a continuous legacy scan is used instead of the duty cycle
    private String[] blockedModels = {"GT-I950", "HTC One", "SM-G900", "X920", "901e", "F1f"};
    private BluetoothAdapter bluetoothAdapter = null;
    private boolean bleSupported = false;
    private boolean scanning = false;
    private boolean filteringActive = false;
    /**
     * Set when a scan starts; checkScanTimeout measures its 5000 ms window from it.
     */
    private long scanStartMs;
    private boolean scanTimedOut = false;
    /**
     * Set at start and whenever a new device is admitted to the active list; updateActiveBeacon
     * fires its 2000 ms timeout from it.
     */
    private long lastBeaconSeenMs;
    private boolean beaconTimedOut = false;
    private List<SmoothedValue> trackedBeacons = new ArrayList<>();
    /**
     * A synchronized view over trackedBeacons at first, but ScanRefreshHandler replaces it with a
     * pruned list on every cycle, so code must go through this field and not trackedBeacons.
     */
    private List<SmoothedValue> syncTrackedBeacons = Collections.synchronizedList(trackedBeacons);
    private List<SmoothedValue> activeBeacons = new ArrayList<>();
    /**
     * Same arrangement as the tracked list; ListUpdateHandler replaces this field with a pruned
     * list on every poll.
     */
    private List<SmoothedValue> syncActiveBeacons = Collections.synchronizedList(activeBeacons);
    /**
     * Sorted by Beacon.ApGroup, one entry per device with an averaged RSSI and the gap between
     * readings; filled only under flag 256.
     */
    private List<Beacon> syncResults = Collections.synchronizedList(new ArrayList<Beacon>());
    /**
     * Also sorted by Beacon.ApGroup, but keeps only the first reading of each device, and
     * startScanning does not clear it.
     */
    List<Beacon> resultList = Collections.synchronizedList(new ArrayList<Beacon>());
    /**
     * Rebuilt from the active list on every ListUpdateHandler poll.
     */
    private List<List<SmoothedValue>> beaconGroups = new ArrayList<>();
    private LegacyDutyCycleHandler legacyDutyCycle = new LegacyDutyCycleHandler(this);
    private LegacyScanner legacyScanner = new LegacyScanner();
    private ScanDutyCycleHandler scanDutyCycle = new ScanDutyCycleHandler(this);
    private ScanFlushHandler scanFlushHandler = new ScanFlushHandler(this);
    private LeScanBatchHandler batchFlushHandler = new LeScanBatchHandler(this);
    private ScanRefreshHandler refreshHandler = new ScanRefreshHandler(this);
    private ListUpdateHandler listUpdateHandler = new ListUpdateHandler(this);
    /**
     * leCallback is created only on API 18 to 20 and scanCallback only on 21 and up; the other
     * stays null, and the null checks in the scan helpers skip calls on it.
     */
    private BluetoothAdapter.LeScanCallback leCallback = null;
    private ScanCallback scanCallback = null;
    private BluetoothLeScanner leScanner = null;
    private ScanSettings scanSettings = null;
    private ScanListener listener = null;
    /**
     * When false, startScanning scans even with the adapter off instead of enabling it and
     * scheduling a retry.
     */
    boolean retryEnable = true;
    private MapEngine.DeviceFoundListener beaconCallback = null;
    /**
     * Last time a reading matched the tracked list; ScanRefreshHandler restarts the scan when this
     * is more than 3000 ms old.
     */
    private long lastBeaconMs = System.currentTimeMillis();

    /**
     * While the adapter is on, this task only re-posts itself every 500 ms; once it finds the
     * adapter off it calls enable() and hands over to awaitAdapterTask.
     */
    Runnable enableAdapterTask = new Runnable() {
        @Override
        public void run() {
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    new Handler().postDelayed(enableAdapterTask, 500);
                } else {
                    bluetoothAdapter.enable();
                    new Handler().postDelayed(awaitAdapterTask, 500);
                }
            }
        }
    };
    /**
     * Polls every 500 ms until the adapter reports enabled, then fetches the adapter and, on API
     * 21 and up, the LE scanner again, since getBluetoothLeScanner returns null while Bluetooth is
     * off, and finally notifies readyListener.
     */
    Runnable awaitAdapterTask = new Runnable() {
        @Override
        public void run() {
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    BluetoothManager bluetoothManager =
                            (BluetoothManager) owner.context.getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    if (Build.VERSION.SDK_INT >= 21) {
                        leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    }
                    if (readyListener != null) {
                        readyListener.onTick();
                    }
                } else {
                    new Handler().postDelayed(awaitAdapterTask, 500);
                }
            }
        }
    };
    /**
     * Called from awaitAdapterTask once the adapter has come on.
     */
    MapEngine.TickListener readyListener = null;
    /**
     * Set by stopScanning; the delayed retry in startScanning consumes and clears it instead of
     * restarting.
     */
    boolean restartPending = false;
    /**
     * Makes the 200 ms task in startScanning call enable() at most once until stopScanning clears
     * it.
     */
    boolean enableRequested = false;

    /**
     * Chooses the scan API by SDK level: 18 to 20 get a LeScanCallback, 21 and up an LE scanner
     * with low-latency settings and a ScanCallback. Without the LE feature the adapter stays null
     * and bleSupported false, so startScanning does nothing.
     */
    @TargetApi(18)
    BeaconScanner(IndoorLocator locator) {
        owner = locator;

        if (locator.context.getPackageManager() != null) {
            bleSupported = locator.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }

        if (bleSupported) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) locator.context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= 18) {
                leCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                        // Each advertisement gets its own new thread so the Bluetooth callback
                        // returns at once; onDeviceFound is synchronized, so these threads queue
                        // on the scanner's lock and their order is not fixed.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                onDeviceFound(bluetoothDevice, rssi, scanRecord);
                                if (beaconCallback != null) {
                                    beaconCallback.onDeviceFound(bluetoothDevice, rssi);
                                }
                            }
                        }).start();
                    }
                };
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                scanCallback = new ScanCallback() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                        // Batched results are not processed here; only the super call runs.
                        super.onBatchScanResults(results);
                    }

                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onScanFailed(int errorCode) {
                        // The error code reaches progressListener before it is logged. Codes 1 to 4
                        // are the ScanCallback SCAN_FAILED constants named in the log messages.
                        if (locator.progressListener != null) {
                            locator.progressListener.onProgress(errorCode);
                        }

                        if (errorCode == 1) {
                            Log.e("ScanFailed", "SCAN_FAILED_ALREADY_STARTED");
                        } else if (errorCode == 3) {
                            Log.e("ScanFailed", "SCAN_FAILED_INTERNAL_ERROR");
                        } else if (errorCode == 2) {
                            Log.e("ScanFailed", "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                        } else if (errorCode == 4) {
                            Log.e("ScanFailed", "SCAN_FAILED_FEATURE_UNSUPPORTED");
                        }
                    }

                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onScanResult(int callbackType, final ScanResult result) {
                        super.onScanResult(callbackType, result);

                        // As on the legacy path, each result gets its own thread, and the device,
                        // RSSI and raw record bytes are read from the ScanResult inside it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                onDeviceFound(result.getDevice(),
                                        result.getRssi(),
                                        result.getScanRecord().getBytes());
                                if (beaconCallback != null) {
                                    beaconCallback.onDeviceFound(result.getDevice(), result.getRssi());
                                }
                            }
                        }).start();
                    }
                };
            }
        }
    }

    // synchronized: scan threads search and insert into the sorted lists one at a time
    private synchronized void onDeviceFound(BluetoothDevice device, int rssi, byte[] advertisement) {
        // Each reading becomes a fresh Beacon stamped with wall-clock time; its id is derived from
        // the MAC address by ApRecorder.macToLong.
        Beacon beacon = new Beacon();
        beacon.timestamp = System.currentTimeMillis();
        beacon.id = com.fenrovia.apfilter.ApRecorder.macToLong(device.getAddress());
        beacon.rssi = rssi;
        beacon.name = device.getName();
        beacon.mac = device.getAddress();
        if ("basebuild".equals("partnerbuild")) {
            // iBeacon manufacturer prefix
            if (HexCodec.toHex(Arrays.copyOfRange(advertisement, 4, 9)).equals("FF4C000215")) {
                String manuf = HexCodec.toHex(Arrays.copyOfRange(advertisement, 0, 9));
                String uuid = HexCodec.toHex(Arrays.copyOfRange(advertisement, 9, 25));
                String major = HexCodec.toHex(Arrays.copyOfRange(advertisement, 25, 27));
                String minor = HexCodec.toHex(Arrays.copyOfRange(advertisement, 27, 29));
                int power = 0;
                try {
                    power = Integer.parseInt(HexCodec.toHex(Arrays.copyOfRange(advertisement, 29, 30)), 16) - 256;
                } catch (NumberFormatException e) {
                    Log.e("ENGINE", e.toString());
                }

                beacon.entry = new Beacon.ApEntry(new Beacon.BeaconIdentity(manuf, uuid, major, minor, power), (byte) (power & 0x7));
            }
        } else {
            // Bytes 4 to 8 are compared with the same prefix as above; a match then yields 16
            // bytes of UUID at offset 9, two bytes each of major and minor at 25 and 27, and one
            // power byte at 29. A record that doesn't match leaves entry unset, and copyOfRange
            // zero-fills any part of a range past the end of a short record.
            if (HexCodec.toHex(Arrays.copyOfRange(advertisement, 4, 9)).equals("FF4C000215")) {
                String manuf = HexCodec.toHex(Arrays.copyOfRange(advertisement, 0, 9));
                String uuid = HexCodec.toHex(Arrays.copyOfRange(advertisement, 9, 25));
                String major = HexCodec.toHex(Arrays.copyOfRange(advertisement, 25, 27));
                String minor = HexCodec.toHex(Arrays.copyOfRange(advertisement, 27, 29));
                int power = 0;
                try {
                    // The power byte is read as an unsigned value 0 to 255 and shifted down by
                    // 256, giving -256 to -1; for example C5 gives 197 - 256 = -59.
                    power = Integer.parseInt(HexCodec.toHex(Arrays.copyOfRange(advertisement, 29, 30)), 16) - 256;
                } catch (NumberFormatException e) {
                    Log.e("ENGINE", e.toString());
                }

                beacon.entry = new Beacon.ApEntry(new Beacon.BeaconIdentity(manuf, uuid, major, minor, power));
            }
        }

        // Any device whose address starts with this ten-character prefix gets a fixed identity
        // with weight 100, replacing whatever entry the advertisement produced.
        if (beacon.mac.substring(0, 10).equalsIgnoreCase("B4:AB:2C:F")) {
            beacon.entry = new Beacon.ApEntry(new Beacon.BeaconIdentity("1234FF4C000215", "00000000", "000", "000", 10));
            ((Beacon.ApEntry) beacon.entry).weight = 100;
        }

        // Flags 16 or 32 feed the tracked list, 64 or 128 the active list and 256 the averaged
        // result list; several may be set at once, so one reading can reach all three.
        if(owner.hasFlag(32) || owner.hasFlag(16)){
            updateTrackedBeacon(beacon);
        }

        if(owner.hasFlag(128) || owner.hasFlag(64)){
            updateActiveBeacon(beacon);
        }

        // A device enters resultList only the first time it is seen; later readings find it and
        // are dropped. binarySearch returns -(insertion point) - 1 when absent, so -index - 1
        // keeps the list sorted: a result of -3 inserts at position 2.
        int index = Collections.binarySearch(resultList, beacon, new Beacon.ApGroup());
        if (index < 0) {
            resultList.add(-index - 1, beacon);
        }

        if(owner.hasFlag(256)){
            int currIndex = Collections.binarySearch(syncResults, beacon, new Beacon.ApGroup());
            if (currIndex < 0) {
                syncResults.add(-currIndex - 1, beacon);
            } else {
                // interval becomes the gap in ms since this device's previous reading, before the
                // timestamp is moved to now.
                syncResults.get(currIndex).interval = System.currentTimeMillis() - syncResults.get(currIndex).timestamp;
                syncResults.get(currIndex).timestamp = System.currentTimeMillis();
                // Average the new reading with the previous one
                double newValue = 0.5D * (float) rssi + 0.5D * syncResults.get(currIndex).rssi;
                // For example a stored -70 and a new -60 give -65; each older reading counts half
                // as much after every new one.
                syncResults.get(currIndex).rssi = newValue;
            }

            // A snapshot goes out only while filteringActive, which startScanning sets under flag
            // 256. The copies are taken while holding the syncResults lock so the list can't
            // change mid-iteration, and onResultsReady runs on this scan worker thread.
            if (this.listener != null && filteringActive) {
                List<Beacon> copies = Collections.synchronizedList(new ArrayList<Beacon>());
                synchronized (syncResults) {
                    for (Beacon i : syncResults) {
                        copies.add(i.copy());
                    }
                }
                this.listener.onResultsReady(copies);
            }
        }

    }

    /**
     * Known devices get a new target RSSI; an unknown one is admitted only if
     * activeDataset.beacons contains it, and the stored SmoothedValue then wraps the dataset's
     * Beacon rather than the scanned one. Devices absent from the dataset are ignored.
     */
    private void updateTrackedBeacon(Beacon beacon) {
        // Called for its side effect: the first call more than 5000 ms after the start fires
        // onTimeout; the return value is not used here.
        this.checkScanTimeout();

        double currentValue;
        SmoothedValue sv = new SmoothedValue(beacon);
        int currentIndex;

        synchronized (this.syncTrackedBeacons) {
           // syncTrackedBeacons must stay sorted by SmoothedValue.KeyComparator and
           // currentFloor.beacons by Beacon.ApGroup, or these searches return wrong slots.
           currentIndex = Collections.binarySearch(this.syncTrackedBeacons, sv, new SmoothedValue.KeyComparator());
            if(currentIndex >= 0){
                currentValue = (double)beacon.rssi;
                this.syncTrackedBeacons.get(currentIndex).setTarget(currentValue);
                // Only matching readings refresh lastBeaconMs, so readings from unknown devices
                // don't hold off the restart in ScanRefreshHandler.
                lastBeaconMs = System.currentTimeMillis();
            }
            else {
                int buildingIndex = Collections.binarySearch(this.owner.activeDataset.beacons, beacon, new Beacon.ApGroup());
                if(buildingIndex >= 0){
                    lastBeaconMs = System.currentTimeMillis();
                    currentValue = (double)beacon.rssi;
                    SmoothedValue newVal = new SmoothedValue(this.owner.activeDataset.beacons.get(buildingIndex));
                    newVal.setTarget(currentValue);
                    synchronized (this.syncTrackedBeacons) {
                        // -currentIndex - 1 turns the failed search into the insertion point, so
                        // the list stays ordered by KeyComparator.
                        this.syncTrackedBeacons.add(-currentIndex - 1, newVal);
                    }
                }

            }
        }
    }

    /**
     * Returns false for the first 5000 ms after scanStartMs. The first call past that sets
     * scanTimedOut, fires onTimeout once and returns true; every later call returns true at once
     * until startScanning clears the flag.
     */
    private boolean checkScanTimeout() {
        if (!this.scanTimedOut) {
            if (System.currentTimeMillis() - this.scanStartMs > 5000L) {
                this.scanTimedOut = true;
                if (this.listener != null) {
                    this.listener.onTimeout();
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * API 21 and up only: stops the LE scan, then 300 ms later starts it again if scanning is
     * still true, so a stopScanning in between prevents the restart. The delay is posted on the
     * calling thread's Looper.
     */
    private void restartFlushTimer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanning) {
                scanFlushHandler.stopScan();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanning) {
                        scanFlushHandler.startScan();
                    }
                }
            }, 300);
        }
    }

    /**
     * Stops every scan path and loop whichever one was started, but only when LE is supported, on
     * API 18 and up and while scanning. restartPending and enableRequested are set before that
     * check so that a start still waiting for the adapter is cancelled even when scanning is
     * false.
     */
    void stopScanning() {
        enableRequested = false;
        restartPending = true;
        if (this.bleSupported && Build.VERSION.SDK_INT >= 18 && this.scanning) {
            this.legacyDutyCycle.stopLegacyCycle();
            this.legacyScanner.stopLegacyScan();
            this.scanDutyCycle.stopScanCycle();
            this.batchFlushHandler.deactivate();
            this.scanFlushHandler.stopScan();
            // The handler loops end only when deactivate clears active; a message already queued
            // then runs once and does nothing.
            if(owner.hasFlag(32) || owner.hasFlag(16)){
                this.refreshHandler.deactivate();
            }

            if(owner.hasFlag(128) || owner.hasFlag(64)) {
                this.listUpdateHandler.deactivate();
            }

            if(owner.hasFlag(256)) {
                this.filteringActive = false;
            }

            this.scanning = false;
        }

    }

    void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Active-list counterpart of updateTrackedBeacon, matching against activeDataset.btleBeacons.
     * The 2000 ms timeout is checked only when a reading arrives: with a start at t = 0 and
     * devices admitted at 100 and 800 ms, the first reading after 2800 ms sets beaconTimedOut and
     * calls onTimeout once.
     */
    void updateActiveBeacon(Beacon beacon) {
        if (!this.beaconTimedOut) {
            if (System.currentTimeMillis() - this.lastBeaconSeenMs > 2000L) {
                this.beaconTimedOut = true;
                if (this.listener != null) {
                    this.listener.onTimeout();
                }
            }
        }

        double currentValue;
        SmoothedValue sv = new SmoothedValue(beacon);
        int currentIndex;

        // The search runs without the list lock; onDeviceFound being synchronized keeps scan
        // threads from interleaving here, and only the insert below takes the list lock.
        currentIndex = Collections.binarySearch(this.syncActiveBeacons, sv, new SmoothedValue.KeyComparator());
        if(currentIndex >= 0){
            currentValue = (double)beacon.rssi;
            this.syncActiveBeacons.get(currentIndex).setTarget(currentValue);
        }
        else {
            // Only devices in activeDataset.btleBeacons are admitted, and that list must be
            // sorted by Beacon.ApGroup for the search to work.
            int buildingIndex = Collections.binarySearch(this.owner.activeDataset.btleBeacons, beacon, new Beacon.ApGroup());
            if(buildingIndex >= 0){
                currentValue = (double)beacon.rssi;
                SmoothedValue newVal = new SmoothedValue(this.owner.activeDataset.btleBeacons.get(buildingIndex));
                newVal.setTarget(currentValue);
                synchronized (this.syncActiveBeacons) {
                    this.syncActiveBeacons.add(-currentIndex - 1, newVal);
                }
                // Only a newly admitted device moves lastBeaconSeenMs, so the timeout fires once
                // no new device has been added for 2000 ms, even while known ones keep reporting.
                this.lastBeaconSeenMs = System.currentTimeMillis();
            }
        }
    }

    /**
     * Does nothing when LE is unsupported, below API 18 or already scanning. With the adapter on,
     * or retryEnable false, it clears the lists, starts the scan for the API level and the loops
     * chosen by flags, and resets the timeout clocks; otherwise it schedules an enable and a
     * retry.
     */
    void startScanning() {
        if (this.bleSupported && Build.VERSION.SDK_INT >= 18 && !this.scanning) {
            if (bluetoothAdapter.isEnabled() || !retryEnable) {
                boolean blocked = false;

                // Build.MODEL is matched by substring, so any model name containing an entry
                // counts as blocked.
                for (int i = 0; i < blockedModels.length; ++i) {
                    if (Build.MODEL.contains(blockedModels[i])) {
                        blocked = true;
                        break;
                    }
                }

                // The lists are emptied before any scan starts so readings from a previous run
                // don't carry over into this one.
                syncTrackedBeacons.clear();
                syncActiveBeacons.clear();
                beaconGroups.clear();
                syncResults.clear();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= 18) {
                    if (blocked) {
                        this.legacyScanner.startLegacyScan();
                    } else {
                        this.legacyDutyCycle.startLegacyCycle();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isOffloadedFilteringSupported()) {
                    }
                    // Starts one continuous low-latency scan with no filters; this path does not
                    // use the duty-cycle handler.
                    scanFlushHandler.startScan();
                }

                if(this.owner.hasFlag(32) || this.owner.hasFlag(16)){
                    // Both loops take their first message 100 ms after the start.
                    this.refreshHandler.activate(100);
                }

                if(owner.hasFlag(128) || owner.hasFlag(64)){
                    this.owner.triLateration.ready = false;
                    this.listUpdateHandler.activate(100);
                }

                if(this.owner.hasFlag(256)) {
                    this.filteringActive = true;
                }

                this.scanning = true;
                // Both timeout flags are cleared and their clocks reset to now, so onTimeout can
                // fire again in this run.
                this.scanTimedOut = false;
                this.beaconTimedOut = false;
                this.scanStartMs = System.currentTimeMillis();
                this.lastBeaconSeenMs = System.currentTimeMillis();
            } else {
                // With the adapter off, it is enabled after 200 ms. After 1000 ms the start is
                // retried with a freshly fetched adapter and LE scanner, unless stopScanning set
                // restartPending in the meantime; a flag left by an earlier stop no longer counts.
                restartPending = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (restartPending) {
                            restartPending = false;
                        } else {
                            BluetoothManager bluetoothManager =
                                    (BluetoothManager) owner.context.getSystemService(Context.BLUETOOTH_SERVICE);
                            bluetoothAdapter = bluetoothManager.getAdapter();

                            if (Build.VERSION.SDK_INT >= 21) {
                                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                            }
                            retryEnable = true;
                            // scanning is forced false so the nested startScanning passes its
                            // guard; if the adapter is still off, that call schedules another
                            // retry 1000 ms later, while enable() is not called again because
                            // enableRequested stays set.
                            scanning = false;
                            Log.d("engine_bt", "enablesource");
                            startScanning();
                        }
                    }
                }, 1000);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A repeated retry finds enableRequested set and skips enable() until
                        // stopScanning clears it.
                        if (!enableRequested) {
                            bluetoothAdapter.enable();
                            enableRequested = true;
                        }
                    }
                }, 200);
            }
        }

    }

    /**
     * Turns the legacy scan on for 638 ms and off for 100 ms, a 738 ms cycle, with the first
     * toggle 100 ms after startLegacyCycle. removeMessages before each send keeps at most one
     * toggle queued.
     */
    @TargetApi(18)
    class LegacyDutyCycleHandler extends Handler {
        boolean active = false;
        boolean phaseOn = false;
        int onDurationMs = 638;
        int offDurationMs = 100;
        WeakReference<BeaconScanner> scannerRef;

        LegacyDutyCycleHandler(BeaconScanner owner) {
            scannerRef = new WeakReference<>(owner);
        }

        void startLegacyCycle() {
            active = true;
            scheduleNext(100);
        }

        public void scheduleNext(long netxDurationMs) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), netxDurationMs);
        }

        void stopLegacyCycle() {
            active = false;
            // The scan is stopped directly, since clearing active alone would leave a scan running
            // through its on phase.
            if (bluetoothAdapter != null && leCallback != null) {
                bluetoothAdapter.stopLeScan(leCallback);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (active) {
                BeaconScanner target = scannerRef.get();
                if (target != null) {
                    // Each message flips phaseOn and schedules the next toggle with the length of
                    // the phase just entered.
                    if (!phaseOn) {
                        if (target.bluetoothAdapter != null && target.leCallback != null && bluetoothAdapter.isEnabled()) {
                            target.bluetoothAdapter.startLeScan(target.leCallback);
                        }

                        phaseOn = true;
                        scheduleNext(onDurationMs);
                    } else {
                        if (target.bluetoothAdapter != null && target.leCallback != null && bluetoothAdapter.isEnabled()) {
                            target.bluetoothAdapter.stopLeScan(target.leCallback);
                        }

                        phaseOn = false;
                        scheduleNext(offDurationMs);
                    }
                }
            }
        }
    }

    /**
     * Continuous legacy scan used for blocked models; both calls do nothing while the adapter is
     * off or leCallback is null, which it is on API 21 and up.
     */
    @TargetApi(18)
    class LegacyScanner {
        void startLegacyScan() {
            if (bluetoothAdapter != null && leCallback != null && bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.startLeScan(leCallback);
            }
        }

        void stopLegacyScan() {
            if (bluetoothAdapter != null && leCallback != null && bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.stopLeScan(leCallback);
            }
        }
    }

    /**
     * Same on/off toggling as the legacy cycle but with the API 21 scanner, 5000 ms on and 600 ms
     * off, using the constructor's low-latency settings and no filters.
     */
    @TargetApi(21)
    class ScanDutyCycleHandler extends Handler {
        boolean active = false;
        boolean phaseOn = false;
        int onDurationMs = 5000;
        int offDurationMs = 600;
        WeakReference<BeaconScanner> scannerRef;

        ScanDutyCycleHandler(BeaconScanner owner) {
            scannerRef = new WeakReference<>(owner);
        }

        void stopScanCycle() {
            this.active = false;
            if (leScanner != null && scanCallback != null &&
                    bluetoothAdapter.isEnabled()) {
                leScanner.stopScan(scanCallback);
            }
        }

        public void scheduleNext(long netxDurationMs) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), netxDurationMs);
        }

        @Override
        public void handleMessage(Message msg) {
            if (active) {
                BeaconScanner target = scannerRef.get();
                if (target != null) {
                    if (!phaseOn) {
                        if (target.leScanner != null && scanCallback != null && target.bluetoothAdapter.isEnabled()) {
                            target.leScanner.startScan(null, scanSettings, scanCallback);
                        }

                        phaseOn = true;
                        scheduleNext(onDurationMs);
                    } else {
                        if (target.leScanner != null && scanCallback != null && target.bluetoothAdapter.isEnabled()) {
                            target.leScanner.stopScan(scanCallback);
                        }

                        phaseOn = false;
                        scheduleNext(offDurationMs);
                    }
                }
            }
        }
    }

    /**
     * Owns the continuous API 21 scan started by startScanning. When a message arrives while
     * active, it asks the scanner to flush queued results to scanCallback and re-posts itself
     * every batchIntervalMs.
     */
    @TargetApi(21)
    class ScanFlushHandler extends Handler {
        boolean active = false;
        WeakReference<BeaconScanner> scannerRef;

        ScanFlushHandler(BeaconScanner owner) {
            scannerRef = new WeakReference<>(owner);
        }

        void startScan() {
            if (leScanner != null && scanCallback != null &&
                    bluetoothAdapter.isEnabled()) {
                leScanner.startScan(null, scanSettings, scanCallback);
            }
            this.active = true;
        }

        public void scheduleNext(long netxDurationMs) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), netxDurationMs);
        }

        void stopScan() {
            if (leScanner != null && scanCallback != null &&
                    bluetoothAdapter.isEnabled()) {
                leScanner.stopScan(scanCallback);
            }
            this.active = false;
        }

        @Override
        public void handleMessage(Message msg) {
            if (active) {
                BeaconScanner target = scannerRef.get();
                if (target != null) {
                    if (target.leScanner != null && scanCallback != null) {
                        target.leScanner.flushPendingScanResults(scanCallback);
                    }
                }
                scheduleNext(batchIntervalMs);
            }
        }
    }

    private static long lastBatchStartMs = 0L;
    private static long lastBatchWindowMs = 0L;
    /**
     * Repeat period of 50 ms shared by ScanFlushHandler and LeScanBatchHandler.
     */
    private static long batchIntervalMs = 50L;


    /**
     * On each message while active, it takes every result in pendingResults as a batch, empties
     * the map and flushes the scanner, all under the map's lock, then handles the batch on a new
     * thread and re-posts itself after batchIntervalMs.
     */
    @TargetApi(21)
    class LeScanBatchHandler extends Handler {
        boolean active = false;
        boolean pendingStop = false;
        final Map<String, ScanResult> pendingResults = new HashMap();
        private final WeakReference<BeaconScanner> scannerRef;

        LeScanBatchHandler(BeaconScanner owner) {
            scannerRef = new WeakReference<>(owner);
        }

        /**
         * Clears both flags; a message already queued then runs once and stops.
         */
        public void deactivate(){
            this.pendingStop = false;
            this.active = false;
        }

        public void scheduleNext(long interval) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), interval);
        }

        @Override
        public void handleMessage(Message msg) {
            if (active) {
                final BeaconScanner scanner = (BeaconScanner)this.scannerRef.get();
                if (scanner != null) {
                    final List<ScanResult> batch;
                    synchronized (pendingResults) {
                        // The worker thread iterates its own copy while pendingResults is emptied
                        // and can be refilled.
                        batch = new ArrayList(pendingResults.values());
                        pendingResults.clear();
                        scanner.leScanner.flushPendingScanResults(scanCallback);
                    }

                    new Thread(new Runnable() {
                        public void run() {
                            // Both times are on the elapsed-realtime clock: a result stamped 300
                            // ms ago passes the 500 ms check below, while one stamped 600 ms ago
                            // is skipped without being reported.
                            for (ScanResult result : batch) {
                                // Only results from the last 500 ms
                                if (SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos() <= 500000000L) {
                                    scanner.onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                                    if (scanner.beaconCallback != null) {
                                        scanner.beaconCallback.onDeviceFound(result.getDevice(), result.getRssi());
                                    }
                                }
                            }

                        }
                    }).start();
                }
                scheduleNext(batchIntervalMs);
            }
        }
    }

    /**
     * Every intervalMs (100 ms) while active it restarts the scan if no tracked device matched for
     * 3000 ms, updates and prunes the tracked list, refreshes the debug view and, at most once per
     * notifyIntervalMs, reports a snapshot sorted by strength.
     */
    static class ScanRefreshHandler extends Handler {
        /**
         * Entries not updated for more than this many ms are reset and dropped from the tracked
         * list.
         */
        static int staleThresholdMs = 5000;
        static int notifyIntervalMs = 1000;
        private WeakReference<BeaconScanner> scannerRef = null;
        int intervalMs = 100;
        private boolean active = false;
        /**
         * Wall-clock time of the last snapshot; it is also shown as the last line of the debug
         * text.
         */
        long lastRefreshMs = 0L;

        ScanRefreshHandler(BeaconScanner owner) {
            scannerRef = new WeakReference<>(owner);
        }

        public void deactivate(){
            this.active = false;
        }

        public void activate(int interval){
            this.active = true;
            scheduleNext(interval);
        }

        public void scheduleNext(long interval) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), interval);
        }

        @Override
        public void handleMessage(Message msg) {
            if (active) {
                BeaconScanner owner = scannerRef.get();
                if (owner != null) {
                    // lastBeaconMs is moved to now before restarting, so the next restart comes no
                    // sooner than 3000 ms later.
                    if(System.currentTimeMillis() - owner.lastBeaconMs > 3000L){
                        Log.d("ENGINE", "restart BLE scan procedure since there is no beacon scanned!");
                        owner.lastBeaconMs = System.currentTimeMillis();
                        owner.restartFlushTimer();
                    }
                    // The fresh entries go into a new list: each entry gets update() first, and a
                    // stale one also gets resetTarget() and is left out.
                    final List<SmoothedValue> instFiltered = Collections.synchronizedList(new ArrayList<SmoothedValue>());
                    synchronized (owner.syncTrackedBeacons){
                        for(SmoothedValue i: owner.syncTrackedBeacons){
                                i.update();
                                if(System.currentTimeMillis() - i.getLastUpdateTime() > staleThresholdMs){
                                    i.resetTarget();
                                }
                                else {
                                    instFiltered.add(i);
                                }
                        }
                        // The field is swapped for the pruned list while the old list's lock is
                        // held; code that reads the field after this point works on the pruned
                        // list.
                        owner.syncTrackedBeacons = instFiltered;
                    }

                    if (owner.listener != null) {
                        // owner.owner.context must be an Activity, since it is cast for
                        // runOnUiThread; the text is built on the UI thread from a copy, so later
                        // pruning doesn't change what is shown.
                        if (owner.debugView != null && owner.debugView.getVisibility() != View.INVISIBLE) {
                            final List<SmoothedValue> currState = Collections.synchronizedList(new ArrayList<>(owner.syncTrackedBeacons));
                            final long elapsed = lastRefreshMs;
                            ((Activity)owner.owner.context).runOnUiThread(new Runnable() {
                                public void run() {
                                    String text = "\r\n";

                                    for (SmoothedValue i : currState) {
                                        // One line per entry: id, mac, the smoothed value
                                        // truncated to an int, and the source's interval.
                                        text = text + Long.toString(i.source.id) + " , " + i.source.mac + " , " + Integer.toString((int)i.getSmoothedValue()) + " , " + Long.toString(i.source.interval) + "\r\n";
                                    }

                                    text = text + Long.toString(elapsed);
                                    owner.debugView.setText(text);
                                }
                            });
                        }

                        // Snapshots are taken at most once per 1000 ms though the loop runs every
                        // 100 ms.
                        if (System.currentTimeMillis() - lastRefreshMs > notifyIntervalMs) {
                            lastRefreshMs = System.currentTimeMillis();
                            List<SmoothedValue> instFilteredCopy = Collections.synchronizedList(new ArrayList<SmoothedValue>());

                            synchronized (owner.syncTrackedBeacons){
                                for(SmoothedValue i: owner.syncTrackedBeacons){
                                    instFilteredCopy.add(i.copy());
                                }
                            }

                            // Strongest signal first
                            synchronized (instFilteredCopy) {
                                // Equal values compare as 0; for example values -60, -75 and -68
                                // come out as -60, -68, -75.
                                Collections.sort(instFilteredCopy, new Comparator<SmoothedValue>() {
                                    int compareValues(SmoothedValue a, SmoothedValue b) {
                                        return a.getSmoothedValue() == b.getSmoothedValue() ? 0 : (a.getSmoothedValue() > b.getSmoothedValue() ? -1 : 1);
                                    }

                                    public int compare(SmoothedValue a, SmoothedValue b) {
                                        return this.compareValues(a, b);
                                    }
                                });
                            }

                            // For the first 5000 ms after the start the snapshot goes to
                            // RoomLocator.locateByScore; after that it goes to onBeaconsUpdated
                            // unless the owner's sensors are paused, in which case it is dropped.
                            // This call itself fires onTimeout at the 5000 ms mark.
                            if (owner.checkScanTimeout()) {
                                if (!owner.owner.sensorPaused) {
                                    owner.listener.onBeaconsUpdated(instFilteredCopy);
                                }
                            } else {
                                RoomLocator.locateByScore(owner.owner.activeDataset, instFilteredCopy);
                            }
                        }
                    }
                }
                scheduleNext(intervalMs);
            }
        }
    }

    /**
     * Every pollIntervalMs (20 ms) while active it updates and prunes the active list with a 5208
     * ms staleness limit, rebuilds beaconGroups, and passes them to onGroupsReady at most once per
     * 700 ms, only after the active-list timeout has fired.
     */
    static class ListUpdateHandler extends Handler {

        static int staleThresholdMs = 5208;
        static int notifyIntervalMs = 700;
        private WeakReference<BeaconScanner> scannerRef = null;
        int pollIntervalMs = 20;
        private boolean active = false;
        private int cycleCount = 0;
        long lastNotifyMs = 0;

        ListUpdateHandler(BeaconScanner owner) {
            scannerRef = new WeakReference<>(owner);
        }

        public void deactivate(){
            this.active = false;
        }

        public void activate(int interval){
            this.active = true;
            scheduleNext(interval);
        }

        public void scheduleNext(long interval) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), interval);
        }

        @Override
        public void handleMessage(Message msg) {
            if (active) {
                BeaconScanner owner = scannerRef.get();

                if (owner != null) {

                    // Filtering works as in ScanRefreshHandler: update() on each entry, then
                    // resetTarget() and exclusion for stale ones.
                    final List<SmoothedValue> instFiltered = new ArrayList<>();

                    synchronized (owner.syncActiveBeacons) {
                        for (SmoothedValue i : owner.syncActiveBeacons) {
                            i.update();
                            if(System.currentTimeMillis() - i.getLastUpdateTime() > staleThresholdMs){
                                i.resetTarget();
                            }
                            else {
                                instFiltered.add(i);
                            }
                        }
                    }

                    owner.syncActiveBeacons = Collections.synchronizedList(instFiltered); // scan threads search and insert into it

                    // The outer and inner group lists are new on each poll, though the
                    // SmoothedValue objects in them are shared with the active list.
                    owner.beaconGroups = new ArrayList<>();

                    // Group the beacons by their group id, each group sorted by value
                    for (SmoothedValue i : new ArrayList<>(owner.syncActiveBeacons)) { // a copy: scan threads add meanwhile
                        boolean added = false;

                        for (List<SmoothedValue> j : owner.beaconGroups) {
                            // Groups are keyed by source.floor.index and each is found by a linear
                            // search that compares with its first member; entries on floors 0, 1,
                            // 0 give two groups, the first holding both floor-0 entries in
                            // ValueComparator order.
                            if (j.size() > 0 && i.source.floor.index == ((SmoothedValue) j.get(0)).source.floor.index) {
                                int match = Collections.binarySearch(j, i, new SmoothedValue.ValueComparator());
                                match = match >= 0 ? match : -match - 1; // an equal value goes beside it
                                j.add(match, i);
                                added = true;
                                break;
                            }
                        }

                        if (!added) {
                            List<SmoothedValue> newGroup = new ArrayList<>();
                            newGroup.add(i);
                            owner.beaconGroups.add(newGroup);
                        }
                    }

                    // beaconTimedOut is set by updateActiveBeacon, so no groups are delivered
                    // until 2000 ms pass without a newly admitted device.
                    if (owner.listener != null && owner.beaconTimedOut) {
                        if (System.currentTimeMillis() - lastNotifyMs > notifyIntervalMs) {
                            owner.listener.onGroupsReady(owner.beaconGroups);
                            lastNotifyMs = System.currentTimeMillis();
                        }
                    }
                }

                scheduleNext(pollIntervalMs);
            }
        }
    }

    /**
     * Receives all scanner output: onResultsReady on a scan worker thread from onDeviceFound,
     * onBeaconsUpdated and onGroupsReady on their handlers' Looper thread, and onTimeout from
     * either timeout check, so from either kind of thread.
     */
    interface ScanListener {
        void onBeaconsUpdated(List<SmoothedValue> beacons);

        void onGroupsReady(List<List<SmoothedValue>> paramList);

        void onTimeout();

        void onResultsReady(List<Beacon> paramList);
    }

    /**
     * Converts bytes to uppercase hex text for matching advertisement fields. nibbleValues maps
     * the ASCII codes of 0-9, A-F and a-f to 0 to 15 and every other code below 128 to -1;
     * hexDigits maps 0 to 15 to 0-9 and A-F.
     */
    static final class HexCodec
    {
        private static final byte[] nibbleValues;
        private static final char[] hexDigits;

        static {
            nibbleValues = new byte[128];
            hexDigits = new char[16];

            for (int i = 0; i < 128; i++)
            {
                nibbleValues[i] = -1;
            }

            for (int i = 57; i >= 48; i--)
            {
                nibbleValues[i] = (byte)(i - 48);
            }

            for (int i = 70; i >= 65; i--)
            {
                nibbleValues[i] = (byte)(i - 65 + 10);
            }

            for (int i = 102; i >= 97; i--)
            {
                nibbleValues[i] = (byte)(i - 97 + 10);
            }

            for (int i = 0; i < 10; i++)
            {
                hexDigits[i] = (char)(i + 48);
            }

            for (int i = 10; i <= 15; i++)
            {
                hexDigits[i] = (char)(i + 65 - 10);
            }
        }

        /**
         * Returns null for null input and an empty string for an empty array; otherwise two
         * characters per byte, high nibble first. A negative byte is shifted into 0 to 255 first,
         * so -1 becomes 255 and gives FF, while 0x4C gives 4C.
         */
        public static String toHex(byte[] data)
        {
            String result;

            if (data == null) {
                result = null;
            }
            else {

                int n = data.length;
                char[] hexData = new char[n << 1];

                for (int i = 0; i < n; i++) {
                    int ech = data[i];
                    if (ech < 0)
                        ech += 256;
                    hexData[i << 1] = hexDigits[ech >> 4];
                    hexData[(i << 1) + 1] = hexDigits[ech & 0x0F];
                }

                result = new String(hexData);
            }

            return result;
        }
    }
}
