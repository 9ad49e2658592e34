package com.fenrovia.buildngo;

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
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fenrovia.apfilter.ApRecorder;
import com.fenrovia.engine.AccessPoint;
import com.fenrovia.engine.Beacon;
import com.fenrovia.engine.SmoothedValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * BleScanner allows scanning for Bluetooth LE advertisements within the vicinity of the Android device.
 */

public class BleScanner {
    /**
     * When this view is set and not INVISIBLE, every sweep rewrites it with one line per device,
     * but only while a ResultListener is also registered. GONE still counts as visible here.
     */
    public TextView resultView = null;

    /**
     * Both timing values are static, so a change applies to every scanner instance, including one
     * already scanning.
     */
    public static int reportInterval = 1000; //minimum time in ms between two reports
    public static int firstReportDelay = 5000; //time in ms after the session start before reporting begins

    /**
     * Each entry is matched as a substring of Build.MODEL. A match selects one continuous scan;
     * any other model gets the start/pause scan cycle.
     */
    private String[] knownModels = {
            "GT-I950",
            "HTC One",
            "SM-G900",
            "X920",
            "901e"

    };

    private Context context;

    private long sessionStart;

    private boolean bleSupported;

    private BluetoothAdapter bluetoothAdapter = null;

    private SweepHandler sweepHandler;
    private LegacyScanCycler legacyCycle;
    private LollipopScanCycler lollipopCycle;
    private LegacyScanner legacyScanner;
    private LollipopScanner lollipopScanner;

    /**
     * The entries must stay sorted by SmoothedValue.KeyComparator, because addReading finds and
     * inserts devices with a binary search.
     */
    private List<SmoothedValue> deviceBuffer = new ArrayList<>();
    private List<SmoothedValue> devices = Collections.synchronizedList(deviceBuffer);

    private boolean scanning = false;
    private boolean timedOut = false;

    ResultListener resultListener = null;
    BleScanner.ScanListener scanListener = null;

    private BluetoothAdapter.LeScanCallback leCallback = null;
    private ScanCallback scanCallback = null;
    private BluetoothLeScanner leScanner = null;
    private ScanSettings scanSettings = null;


    /**
     * BleScanner initializes the Bluetooth scanner callbacks and support objects.
     * Scanners for v18+ and v21+ Android APIs are initialized differently.
     */
    @TargetApi(18)
    public BleScanner(final Context context_)
    {

        // The three Handlers use the no-argument Handler constructor, which binds them to the
        // calling thread's Looper. This constructor therefore has to run on a thread that has one.
        sweepHandler = new SweepHandler(this);
        legacyCycle = new LegacyScanCycler(this);
        lollipopCycle = new LollipopScanCycler(this);
        legacyScanner = new LegacyScanner();
        lollipopScanner = new LollipopScanner();
        context = context_;


        //Check if the device supports BLE
        if (context.getPackageManager() != null) {
            // If there is no package manager, bleSupported keeps its default of false, and start()
            // and stop() then do nothing.
            bleSupported =  context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE); }

        //If the device supports BLE, initialize the scanner callbacks and associate BLE scanning settings
        if(bleSupported)
        {
            final BluetoothManager bluetoothManager = (BluetoothManager)context_.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            // At most one of leCallback and scanCallback is ever set. The scanner variant whose
            // callback stays null turns every start and stop call into a no-op.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                leCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi_, byte[] scanRecord_) {
                        // The raw advertisement reaches the listener before it is recorded, on the
                        // thread that delivers the scan callback.
                        if(scanListener != null)
                        {
                            scanListener.onDeviceFound(device, rssi_, scanRecord_);
                        }
                        recordDevice(device, rssi_, scanRecord_);
                    }
                };
            }
            else if(Build.VERSION.SDK_INT >= 21)
            {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                scanSettings =new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();

                scanCallback =new ScanCallback() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void onScanFailed(int errorCode)
                    {
                        // Failures are only logged. The scanning flag stays true, so start() will
                        // not retry until stop() is called.
                        if(errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED)
                        {
                            Log.e("ScanFailed", "SCAN_FAILED_ALREADY_STARTED");
                        }
                        else if(errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
                        {
                            Log.e("ScanFailed", "SCAN_FAILED_INTERNAL_ERROR");
                        }
                        else if(errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
                        {
                            Log.e("ScanFailed", "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                        }
                        else if(errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED)
                        {
                            Log.e("ScanFailed", "SCAN_FAILED_FEATURE_UNSUPPORTED");
                        }
                    }

                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void onScanResult(int callbackType, ScanResult result) {

                        super.onScanResult(callbackType, result);
                        /**
                         * ScanResult object has the following methods
                         * getDevice() -> BluetoothDevice object
                         * getRssi() -> int
                         * - @getScanRecord() -> ScanRecord object
                         *     -@getBytes -> byte[]
                         */
                        if(scanListener != null)
                        {
                            scanListener.onDeviceFound(result.getDevice() , result.getRssi(), result.getScanRecord().getBytes());
                        }
                        recordDevice(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    }
                };
            }
        }
    }


    /**
     * Specifies the time between devices results reports (to listeners) during a scanning session.
     * Default is 1 sec.
     */
    public static void setReportInterval(int val_)
    {
        reportInterval = val_;
    }

    /**
     * Builds a reading from a detected advertisement and records it in the device list
     */
    private void recordDevice(BluetoothDevice device, int rssi_, byte[] scanRecord_)
    {
        Beacon beacon = new Beacon();
        beacon.id = ApRecorder.macToLong(device.getAddress());
        beacon.rssi = rssi_;
        beacon.name = device.getName();
        beacon.mac = device.getAddress();
        beacon.timestamp = System.currentTimeMillis();
        //iBeacon advertisement: 9-byte prefix, 16-byte UUID, 2-byte major, 2-byte minor, 1-byte measured power
        if (HexCodec.encodeHex(Arrays.copyOfRange(scanRecord_, 0, 9)).equals("02011A1AFF4C000215"))
        {
            // Matching the prefix means the record holds at least 9 bytes. copyOfRange pads any
            // range past the end with zero bytes instead of throwing.
            String uuid = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord_, 9, 25));
            String major = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord_, 25, 27));
            String minor = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord_, 27, 29));
            // The unsigned byte 0..255 becomes a value in -256..-1. For example, a byte of C5
            // (197) gives 197 - 256 = -59.
            int txPower = Integer.parseInt(HexCodec.encodeHex(Arrays.copyOfRange(scanRecord_, 29, 30)), 16) - 256;
            beacon.identity = new Beacon.BeaconIdentity("02011A1AFF4C000215", uuid, major, minor, txPower);
        }
        // This is a second 9-byte prefix with the same field offsets. If neither prefix matches,
        // identity is left unset.
        if (HexCodec.encodeHex(Arrays.copyOfRange(scanRecord_, 0, 9)).equals("02011A1BFF4C000215"))
        {
            String uuid = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord_, 9, 25));
            String major = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord_, 25, 27));
            String minor = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord_, 27, 29));
            int txPower = Integer.parseInt(HexCodec.encodeHex(Arrays.copyOfRange(scanRecord_, 29, 30)), 16) - 256;
            beacon.identity = new Beacon.BeaconIdentity("02011A1BFF4C000215", uuid, major, minor, txPower);
        }
        addReading(beacon);
    }

    /**
     * Adds the reading's signal strength to the matching device (kept sorted), creating the device if it is new.
     * Signals the first report delay timeout once it has passed.
     */
    private void addReading(Beacon beacon)
    {
        // onTimeout fires at most once per session, and only when a reading arrives after
        // firstReportDelay. If nothing is seen, there is no timeout and no report.
        if (!timedOut && System.currentTimeMillis() - sessionStart > firstReportDelay)
        {
            timedOut = true;
            if (resultListener != null)
            {
                resultListener.onTimeout();
            }
        }
        SmoothedValue key = new SmoothedValue(beacon);
        // A non-negative index means the device already exists. A negative one encodes the
        // insertion point that keeps the list sorted.
        int index = Collections.binarySearch(devices, key, new SmoothedValue.KeyComparator());
        if (index >= 0)
        {
            double rssi = beacon.rssi;
            devices.get(index).setTarget(rssi);
        }
        else
        {
            double rssi = beacon.rssi;
            SmoothedValue value = new SmoothedValue(beacon);
            value.setTarget(rssi);
            synchronized (devices)
            {
                // The insertion point is -index - 1. For example, an index of -3 inserts at
                // position 2.
                devices.add(-index - 1, value);
            }
        }
    }

    /**
     * Specifies the first time (in ms) interval to sample data from during a scanning session
     * A value of 5000 means the first sample will be reported after 5 seconds past the session's start.
     * Default is 5 secs.
     */
    public static void setFirstReportDelay(int val_) { firstReportDelay = val_; }

    /**
     * This value is static and shared by all sweep handlers. It is not range-checked.
     */
    public static void setSweepTimeout(int val)
    {
        SweepHandler.sweepTimeout = val;
    }

    public static int getReportInterval()
    {
        return reportInterval;
    }

    public static int getFirstReportDelay()
    {
        return firstReportDelay;
    }

    public static int getSweepTimeout()
    {
        return SweepHandler.sweepTimeout;
    }

    /**
     * Runs the scanner's SweepHandler, forcing the data recording timers to start as well as onScanStarted() to execute in a registered ResultListener (if any)
     */
    private void beginSession()
    {
        // The first sweep runs 100 ms later. timedOut and sessionStart are reset here, before any
        // new reading can test them.
        sweepHandler.startSweeping(100);
        timedOut = false;
        sessionStart = System.currentTimeMillis();

        if(resultListener != null)
        {
            resultListener.onScanStarted();
        }
    }


    /**
     * Stops the scanner's SweepHandler, forcing the data recording timers to stop (thereby stopping onDevicesUpdated events in listeners)
     */
    private void endSession()
    {
        sweepHandler.stopSweeping();
    }


    /**
     * Starts the scanner using the appropriate startScan task for the device's Android API level
     */
    public void start(){



        // On unsupported devices or below API 18 this does nothing. A second start() while
        // scanning is ignored.
        if(bleSupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!scanning) {
                //if the device's bluetooth is off, turn it on
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                }
                // A single match is enough, and later matches leave m true.
                boolean m = false;  //m is true if device model is found in knownModels[]
                for (int km = 0; km < knownModels.length; ++km) {
                    if (Build.MODEL.contains(knownModels[km])) {
                        m = true;
                    }
                }
                // Readings from an earlier session are discarded, so smoothing restarts from
                // empty.
                devices.clear();        //clears the device list
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)      //API 18+
                {
                    if (m == true)  //device model is known
                    {
                        legacyScanner.startScan();                                 //start scanning
                    } else {                                                      //device model isn't known
                        legacyCycle.start();                                       //scan in timeout cycles
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)     //API 21+
                {
                    if (m == true && bluetoothAdapter.isEnabled())  //device model is known
                    {
                        lollipopScanner.startScan();                              //scan without timeout cycles
                    } else {                                                     //device model isn't known
                        lollipopCycle.start();                                    //scan in timeout cycles
                    }
                }

                // The session begins after the scan is started. The flag is set last, so it only
                // reflects a completed start.
                beginSession();                                                   //set timers for recording values
                scanning = true;                                                   //set current scanning status
            }
        }
    }


    void setScanListener(ScanListener listener_)
    {
        scanListener = listener_;
    }

    void setResultListener(ResultListener listener_)
    {
        resultListener = listener_;
    }

    /**
     * Stops the scanner using the appropriate stopScan task for the device's Android API level
     */
    public void stop()
    {
        // All four stop paths run whatever was started. Each one does nothing when its callback or
        // scanner is null.
        if(bleSupported && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (scanning)                                                                       //if device is scanning
            {
                legacyCycle.stop();                                                             //stop scanner cycles
                lollipopCycle.stop();                                                           //cease timeout loops
                legacyScanner.stopScan();                                                       //stop scanning
                lollipopScanner.stopScan();                                                     //cease advertisement detection
                endSession();                                                                   //stop recording values
                scanning = false;                                                               //set scanning status
            }
        }
    }

    /**
     * Gets whether the device is scanning for advertisements or not
     */
    public boolean isScanning()
    {
        return scanning;
    }

    /**
     * Gets whether the device supports BLE or not
     */
    public boolean isSupported()
    {
        return bleSupported;
    }

    /**
     * Handler that periodically updates the smoothed values of the devices detected by the scanner,
     * drops devices last seen beyond the specified sweepTimeout (resetting their values)
     * and reports the devices to the ResultListener at the reporting interval
     */
    static class SweepHandler extends Handler
    {
        /**
         * A weak reference, so pending sweep messages do not keep the scanner alive.
         */
        private WeakReference<BleScanner> owner = null;
        int sweepPeriod = 20;
        static int sweepTimeout = 9000; //devices not seen for this long (ms) are dropped
        private boolean sweeping = false;

        private long lastReport = 0;

        SweepHandler(BleScanner owner)
        {
            super();
            this.owner = new WeakReference<>(owner);
        }

        /**
         * The pending message is not removed. It still runs once, sees sweeping as false, and does
         * not reschedule.
         */
        public void stopSweeping()
        {
            sweeping = false;
        }

        public void startSweeping(int period_)
        {
            sweeping = true;
            scheduleSweep((long)period_);
        }

        public void scheduleSweep(long period_)
        {
            // Only one sweep message is ever pending, so calling startSweeping repeatedly does not
            // multiply the sweep rate.
            this.removeMessages(0);                          //On call, remove messages scheduled for message ID 0
            this.sendMessageDelayed(obtainMessage(0), period_); //On call, send a message (by default message ID is 0).
        }


        @Override
        public void handleMessage(Message m)
        {
            if(sweeping)
            {
                final BleScanner target = owner.get();
                if(target != null)
                {
                    List<SmoothedValue> nd = new ArrayList<SmoothedValue>();                 //initialize new device list

                    // The loop works on a copy, so readings added by scan callbacks during the
                    // sweep do not disturb the iteration.
                    List<SmoothedValue> snapshot = Collections.synchronizedList(new ArrayList<SmoothedValue>(target.devices)); //take a snapshot of current devices
                    for(SmoothedValue v : snapshot)
                    {
                        v.update();                                                           //update the device's smoothed value

                        // With the default 9000 ms timeout, a device last updated 9001 ms ago is
                        // dropped, while one at 9000 ms is kept.
                        if(System.currentTimeMillis() - v.getLastUpdateTime() > sweepTimeout) //if the time since the last value update > specified sweep timeout
                        {
                            v.resetTarget();                                                  //reset the stale device
                        }
                        else                                                                  //otherwise if the device was detected less than sweep timeout ago
                        {
                            // Filtering in order keeps nd sorted by source, which preserves the
                            // invariant the binary search in addReading relies on.
                            nd.add(v);
                        }
                    }
                    // A dropped device that is seen again starts over with a new SmoothedValue.
                    target.devices = Collections.synchronizedList(nd);                                                   //keep only the devices seen recently

                    //Report device results
                    if(target.resultListener != null)
                    {
                        if(target.resultView != null)
                        {
                            if(target.resultView.getVisibility() != View.INVISIBLE )
                            {
                                final List<SmoothedValue> snapshot2 = Collections.synchronizedList(new ArrayList<SmoothedValue>(target.devices));

                                // This cast requires the context passed to the constructor to be
                                // an Activity whenever resultView is set.
                                Activity activity = (Activity) target.context;

                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        String resString = "\r\n";
                                        for(SmoothedValue v : snapshot2)
                                        {

                                            // Each line shows bleMac, the MAC string, the smoothed
                                            // value truncated to an int, and referenceId.
                                            resString += Long.toString(v.source.id)+
                                                    " , "+v.source.mac+" , "+Integer.toString((int)v.getSmoothedValue()) + " , "+Long.toString(v.source.interval)+"\r\n";
                                        }
                                        target.resultView.setText(resString);
                                    }
                                });
                            }
                        }

                        //If firstReportDelay has passed since the session start and reportInterval has passed since the last report
                        if(target.timedOut && (System.currentTimeMillis() - lastReport) > reportInterval)
                        {
                            // The listener receives the results of copy() rather than the live
                            // entries that later sweeps keep updating.
                            List<SmoothedValue> snapshot2 = Collections.synchronizedList(new ArrayList<SmoothedValue>());
                            synchronized (target.devices)
                            {
                                for(SmoothedValue v : target.devices)
                                {
                                    snapshot2.add(v.copy());
                                }
                            }
                            target.resultListener.onDevicesUpdated(snapshot2);
                            // The interval is measured from this report. With a 1000 ms interval
                            // and 20 ms sweeps, about one sweep in fifty reports.
                            lastReport = System.currentTimeMillis();
                        }
                    }
                }
                // The sweep reschedules itself every 20 ms for as long as sweeping is true.
                scheduleSweep((long)sweepPeriod);
            }
        }
    }

    /**
     * Handler that specifies when to begin and stop BLE scanning of advertisements, used for if a device's model isn't recognized as "suitable" enough
     * to perform active scanning without looped timeouts (APIs 18 to 20)
     */
    @TargetApi(18)
    class LegacyScanCycler extends Handler
    {
        boolean active = false;             //if the scan cycles are running (true) or not (false)
        boolean scanOn = false;            //whether the current cycle phase is scanning
        /**
         * One cycle is 645 ms of scanning plus 100 ms of pause, 745 ms in total, so the scan is on
         * about 87% of the time.
         */
        int scanDuration = 645;          //Units = MS
        int pauseDuration = 100;         //Units = MS

        WeakReference<BleScanner> owner;

        LegacyScanCycler(BleScanner owner_)
        {
            owner = new WeakReference<BleScanner>(owner_);
        }

        void start()
        {
            active = true;
            // The first message starts the scan phase immediately.
            scheduleNext(0);
        }

        public void scheduleNext(long waitPeriod)
        {
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), waitPeriod);
        }

        void stop()
        {
            active = false;
            // This also ends any scan in progress. A message already queued still runs, but does
            // nothing because active is false.
            if(bluetoothAdapter != null && leCallback != null)
            {
                bluetoothAdapter.stopLeScan(leCallback);
            }
        }

        @Override
        public void handleMessage(Message m)
        {
            if(active)
            {
                BleScanner target = owner.get();

                if(target != null)
                {
                    if(!scanOn)
                    {
                        if(target.bluetoothAdapter != null && leCallback != null)   //if the adapter is functional and callbacks have been assigned
                        {
                            target.bluetoothAdapter.startLeScan(leCallback);    //begin scanning for a specified duration
                        }
                        scanOn = true;
                        scheduleNext(scanDuration);
                    }
                    else
                    {
                        if(target.bluetoothAdapter != null && leCallback != null)   //if the adapter is functional and callbacks have been assigned
                        {
                            target.bluetoothAdapter.stopLeScan(leCallback);     //pause scanning for a specified duration
                        }
                        scanOn = false;
                        scheduleNext(pauseDuration);
                    }
                }
            }
        }
    }

    /**
     * Handler that specifies when to begin and stop BLE scanning of advertisements, used for if a device's model isn't recognized as "suitable" enough
     * to perform active scanning without looped timeouts (API 21+)
     */
    @TargetApi(21)
    class LollipopScanCycler extends Handler
    {
        boolean active = false;             //if the scan cycles are running (true) or not (false)
        boolean scanOn = false;            //whether the current cycle phase is scanning
        /**
         * 645000000 ms is roughly 7.5 days, so after the first start this cycle in practice stays
         * in the scanning phase.
         */
        int scanDuration = 645000000;          //Units = MS
        int pauseDuration = 400;         //Units = MS

        WeakReference<BleScanner> owner;
        LollipopScanCycler(BleScanner owner_)
        {
            owner = new WeakReference<BleScanner>(owner_);
        }

        void start()
        {
            active = true;
            scheduleNext(0);
        }

        public void scheduleNext(long waitPeriod)
        {
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), waitPeriod);
        }

        void stop()
        {
            active = false;     //ceases the scanner cycles already in motion

            if (leScanner != null && scanCallback != null) {
                leScanner.stopScan(scanCallback);           //stops the current scan
            }

        }

        @Override
        public void handleMessage(Message m)
        {
            if(active)
            {
                BleScanner target = owner.get();
                if(target != null)
                {
                    if(!scanOn)     //begin scanning
                    {
                        if (!bluetoothAdapter.isEnabled()) {      //Bluetooth is still coming on: try again after a pause
                            scheduleNext(pauseDuration);
                            return;
                        }
                        // Null filters report every advertisement, with the low-latency settings
                        // built in the constructor; the LE scanner is fetched there if missing.
                        target.lollipopScanner.startScan();
                        scanOn = true;
                        scheduleNext(scanDuration);
                    }
                    else            //time out after specified scan interval
                    {
                        if (target.leScanner != null && scanCallback != null) {
                            target.leScanner.stopScan(scanCallback);
                        }
                        scanOn = false;
                        scheduleNext(pauseDuration);
                    }
                }
            }
        }
    }

    /**
     * Scanning is continuous with no pauses. It has an effect only on API 18 to 20, where
     * leCallback is set.
     */
    @TargetApi(18)
    class LegacyScanner
    {
        void startScan()
        {
            if(bluetoothAdapter != null && leCallback != null) {bluetoothAdapter.startLeScan(leCallback);}
        }

        void stopScan()
        {
            if(bluetoothAdapter != null && leCallback != null) {bluetoothAdapter.stopLeScan(leCallback);}
        }
    }
    /**
     * Scanning is continuous with no pauses. It has an effect only on API 21+ with a non-null
     * leScanner.
     */
    @TargetApi(21)
    class LollipopScanner
    {
        void startScan()
        {
            if (leScanner == null)              //Bluetooth was off when the scanner was built
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner != null && scanCallback != null)
            {
                leScanner.startScan(null, scanSettings, scanCallback);
            }
        }

        void stopScan()
        {
            if (leScanner != null && scanCallback != null)
            {
                leScanner.stopScan(scanCallback);
            }
        }
    }


    /**
     * Defines the method that objects must implement to listen to detected advertisements (onDeviceFound)
     */
    interface ScanListener
    {
        /**
         * This runs for every advertisement, before it is recorded, on the scan callback thread.
         */
        void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    /**
     * Defines methods that objects must implement to follow a scan session: its start (onScanStarted),
     * the reports of updated results (onDevicesUpdated()), and the timeout of the first report delay (onTimeout)
     */
    interface ResultListener
    {
        /**
         * This is called from start() after scanning has begun.
         */
        void onScanStarted();
        /**
         * The list holds copies, delivered no more often than reportInterval and only after the
         * first report delay has passed.
         */
        void onDevicesUpdated(List<SmoothedValue> values);
        /**
         * This fires once per session, on the thread of the first reading that arrives after
         * firstReportDelay.
         */
        void onTimeout();
    }

}
