/*
 * Runs a timed Bluetooth LE and Wi-Fi scan inside a dialog and keeps one entry per device or
 * access point, each with the strongest signal seen so far. onCreate starts both scans. Bluetooth
 * LE reports come through the BleScanner listener and are moved to the UI thread. Wi-Fi results
 * come through WifiScanReceiver, which starts a new scan after each batch. Both handlers merge
 * into btleDevices and wifiResults, sort them strongest first and redraw a summary, so the getters
 * only read element 0. confirm notifies the listener before dismissing, and dismiss stops the
 * Bluetooth LE scan and unregisters the receiver.
 */
package com.fenrovia.buildngo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrovia.engine.Beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BeaconSelectorDialog extends Dialog {
    Activity activity;
    /**
     * Length of the scan window in seconds. It scales the progress bar and sets the delay before
     * Add is enabled, so 3 gives a 3000 ms window.
     */
    private static int scanSeconds = 3;
    /**
     * Set in onCreate once the listeners are attached. Each Bluetooth LE report measures elapsed
     * time from here to compute its progress percentage.
     */
    private long scanStartTime;
    private String placeholder = "";

    /**
     * Called from confirm, before the dialog is dismissed, so the listener can read the getters
     * while the scan lists still hold their entries.
     */
    interface OnSelectionListener {
        void onSelected();
    }
    OnSelectionListener listener = null;

    // Wifi stuff
    private WifiManager wifiManager;
    /**
     * Registered against the activity in onCreate and unregistered in dismiss, so these two calls
     * must stay paired.
     */
    WifiScanReceiver wifiReceiver = new WifiScanReceiver();

    // Bluetooth stuff
    private BleScanner beaconScanner;

    /**
     * Kept sorted by maxPower, strongest first, after every Bluetooth LE report. It has at most
     * one entry per MAC address.
     */
    List<BtleDeviceEntry> btleDevices = new ArrayList<BtleDeviceEntry>();
    /**
     * Kept sorted by level, strongest first, after every Wi-Fi batch. It has one entry per SSID
     * and BSSID pair.
     */
    List<WifiScanEntry>   wifiResults = new ArrayList<WifiScanEntry>();

    //QR Code
    public TextView qrCodeText;
    public TextView storeQrCodeText;

    //Push name
    public EditText pushNameEdit;

    /**
     * Get the strongest WIFI signal from scanned result.
     * @return null if there is no WIFI signal, else the WIFI entry that has strongest signal.
     */
    public WifiScanEntry getStrongestWifi() {
        // An empty list means no Wi-Fi batch has produced a result yet. This returns before the
        // checkbox is looked up.
        if ( wifiResults.size() == 0 ) return null;

        CheckBox wifiCheck =  (CheckBox) findViewById(R.id.checkBoxAddWiFi);
        if (!wifiCheck.isChecked()) {
            return null;
        }
        // The receiver re-sorts the list after every batch, so element 0 is the strongest level
        // seen so far.
        return wifiResults.get(0);
    }

    public void setListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Get the strongest BTLE signal from the scanned result.
     * @return null if there is no Bluetooth LE signal, else the Bluetooth LE entry that has strongest signal.
     */
    public BtleDeviceEntry getStrongestBtle() {
        if ( btleDevices.size() == 0 ) return null;

        // The checkbox is unchecked and disabled in onCreate when Bluetooth LE is not supported,
        // so this returns null in that case.
        CheckBox btleCheck =  (CheckBox) findViewById(R.id.checkBoxAddBTLE);
        if (!btleCheck.isChecked()) {
            return null;
        }
        // Element 0 is the device with the highest held maxPower, not the strongest current
        // reading.
        return btleDevices.get(0);
    }

    /**
     * Get the text of User provide QRCode
     * @return null if there is no QR code text
     */
    public String getQrCode() {
        // The label's prompt text means no code was scanned. Any other text, including an empty
        // string, is returned as the code.
        if (qrCodeText.getText().toString().equals("Click to scan QRcode"))
            return null;
        return qrCodeText.getText().toString();
    }

    public String getStoreQrCode() {
        if (storeQrCodeText.getText().toString().equals("Click to scan QRcode"))
            return null;
        return storeQrCodeText.getText().toString();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // The scan and the receiver were both started in onCreate, so both are stopped here
        // whenever the dialog closes, whether through Add or Cancel.
        beaconScanner.stop();
        activity.unregisterReceiver(wifiReceiver);
    }

    public String getPushName(){
        // An empty field gives null rather than an empty string.
        if(pushNameEdit.getText().toString().equals("")){
            return  null;
        }
        return pushNameEdit.getText().toString();
    }

    /**
     * On click on ADD, signal to the listener to add the selected target, and
     * dismiss the selector.
     */
    public void confirm() {
        if (listener != null) {
            listener.onSelected();
        }

        // Runs after the listener, so the scan lists are only torn down once the listener has
        // returned.
        this.dismiss();
    }

    /**
     * On click on CANCEL, just dismiss the selector.
     */
    public void cancelSelection() {
        this.dismiss();
    }

    public BeaconSelectorDialog(Context context) {
        super(context);
        beaconScanner = new BleScanner(context);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The context must be a BaseActivity. Any other context throws ClassCastException here,
        // before the dialog is shown.
        activity = (BaseActivity) context;
    }

    /**
     * Holds one Bluetooth LE device keyed by address. The identity fields stay null unless the
     * first record seen from that device matched the iBeacon header.
     */
    static class BtleDeviceEntry {
        final String address;
        String name;

        BtleDeviceEntry( String name, String address, int power ) {
            this.name    = name;
            this.address = address;
            // Both power fields start at the first RSSI. maxPower only ever rises, while
            // currentPower follows the latest report.
            maxPower = power;
            currentPower = power;
        }

        int maxPower = 0;
        int currentPower = 0;
        String prefix = null, uuid = null, major = null, minor = null;
        int txPower = 0;
    };

    /**
     * Sorts in descending order, so the strongest maxPower comes first. For example, entries at
     * -50 and -70 give -1 and the -50 entry sorts ahead.
     */
    static class BtleSignalComparator implements Comparator<BtleDeviceEntry> {
        public int compareByPower(BtleDeviceEntry b1, BtleDeviceEntry b2) {
            return b1. maxPower > b2. maxPower ? -1
                    : b1. maxPower == b2. maxPower ? 0 : 1;
        }

        @Override
        public int compare(BtleDeviceEntry lhs, BtleDeviceEntry rhs) {
            return compareByPower(lhs, rhs);
        }
    }


    class WifiScanEntry {
        int level;

        final ScanResult scanResult;
        WifiScanEntry( ScanResult scanResult ) {
            // The -100 is overwritten two lines later by the scan's own level. After that, level
            // only rises, in the receiver.
            this.level = -100;
            this.scanResult = scanResult;
            this.level = scanResult.level;
        }
    }

    /**
     * Sorts in descending order of level, strongest access point first. Equal levels compare as 0,
     * so their order comes from the sort itself.
     */
    class WifiSignalComparator implements Comparator<WifiScanEntry> {
        public int compareByLevel(WifiScanEntry s1, WifiScanEntry s2) {
            return s1.level > s2.level ? -1
                    : s1.level == s2.level ? 0 : 1;
        }

        @Override
        public int compare(WifiScanEntry lhs, WifiScanEntry rhs) {
            return compareByLevel(lhs, rhs);
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.beaconselector_dialog);

        // Without Bluetooth LE support, the Bluetooth LE checkbox is disabled and unchecked, so
        // getStrongestBtle returns null even if the list has entries.
        if ( !beaconScanner.isSupported() ) {
            this.findViewById(R.id.checkBoxAddBTLE).setEnabled(false);
            ((CheckBox)this.findViewById(R.id.checkBoxAddBTLE)).setChecked(false);
        }


        // Both scans start before the scan listener is set, so any report that arrives earlier has
        // no listener to receive it.
        beaconScanner.start();
        activity.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
        // Reports arrive off the UI thread. The whole merge runs through runOnUiThread, so
        // btleDevices and the views are only touched on the UI thread.
        beaconScanner.setScanListener(new BleScanner.ScanListener() {
            @Override
            public void onDeviceFound(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean found = false;
                        // A linear search by MAC address. A matching entry is updated in place,
                        // and an unseen address creates a new entry below.
                        for (BtleDeviceEntry ent : btleDevices) {
                            if (ent.address.equals(device.getAddress())) {
                                ent.currentPower = rssi;
                                if (ent.currentPower > ent.maxPower)
                                    ent.maxPower = ent.currentPower;
                                if (device.getName() != null) {
                                    if (ent.name != null) {
                                        if (! ent.name.equals(device.getName()))
                                            ent.name = device.getName();
                                    }
                                    else
                                        ent.name = device.getName();
                                }
                                // only an iBeacon record carries the identity; a scan response does not
                                if (ent.prefix != null && HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 4, 9)).equals("FF4C000215")) {
                                    // Bytes 9–24 are the UUID, 25–26 major and 27–28 minor, each
                                    // stored as hex text. The prefix != null test guarantees these
                                    // fields are not null.
                                    if ( ! ent.uuid.equals(HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 9, 25))) )
                                        ent.uuid = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 9, 25));
                                    if ( ! ent.major.equals(HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 25, 27))) )
                                        ent.major = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 25, 27));
                                    if ( ! ent.minor.equals(HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 27, 29))) )
                                        ent.minor = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 27, 29));

                                    // Turns the one-byte hex into a negative dBm value. For
                                    // example, byte C5 parses to 197, and 197 - 256 = -59.
                                    if ( ent.txPower != Integer.parseInt(HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 29, 30)),16)-256 )
                                        ent.txPower = Integer.parseInt(HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 29, 30)),16)-256;
                                }
                                found = true;
                                break;
                            }
                        }
                        // A new device keeps a null identity unless this very record matches the
                        // header. A scan response seen first leaves the entry without an identity
                        // later on too, because the update branch needs a non-null prefix.
                        if (!found) {
                            BtleDeviceEntry entry = new BtleDeviceEntry(device.getName(), device.getAddress(), rssi);
                            if (HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 4, 9)).equals("FF4C000215")) {
                                // The prefix keeps bytes 0–8, covering both the record's leading
                                // bytes and the matched header.
                                entry.prefix = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 0, 9));
                                entry.uuid = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 9, 25));
                                entry.major = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 25, 27));
                                entry.minor = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 27, 29));

                                entry.txPower = Integer.parseInt(HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 29, 30)),16)-256;
                            }
                            btleDevices.add(entry);
                        }
                        // Sorting after every report keeps element 0 the strongest for both the
                        // summary below and getStrongestBtle.
                        Collections.sort(btleDevices, new BtleSignalComparator());
                        if ( btleDevices.size() > 0 ) {
                            String maxInfo = null;
                            BtleDeviceEntry maxBTLE = btleDevices.get(0);

                            maxInfo = "Name: " + maxBTLE.name + "\r\n";
                            maxInfo += "MAC: " + maxBTLE.address + "\r\n";
                            maxInfo += "Max Hold Power: " + maxBTLE.maxPower + " dBm\r\n";
                            maxInfo += "Current Power: " + maxBTLE.currentPower + " dBm\r\n";
                            if ( btleDevices.size() > 1 ) {
                                // The gap between the two strongest held powers. For example, -48
                                // and -60 give a level of 12 dB.
                                int confidence = maxBTLE.maxPower - btleDevices.get(1).maxPower;
                                maxInfo += "Confident Level: " + Integer.toString(confidence) + " dB";
                            }
                            ((TextView) findViewById(R.id.textViewBTLEMax)).setText(maxInfo);
                            ((TextView) findViewById(R.id.textViewBTLEMax)).setTextAppearance(getContext(), R.style.boldText);

                            if (maxBTLE.prefix != null) {
                                String info = "";

                                info += "(This is iBeacon !)\r\n";
                                info += "Proximity UUID: " + maxBTLE.uuid + "\r\n";
                                // Major and minor are stored as hex text and shown in decimal
                                // here. For example, "0102" is shown as 258.
                                info += "Major: " + Integer.toString(Integer.parseInt(maxBTLE.major, 16)) + "\r\n";
                                info += "Minor: " + Integer.toString(Integer.parseInt(maxBTLE.minor, 16)) + "\r\n";
                                info += "1M Tx Power: " + maxBTLE.txPower + " dBm\r\n";


                                Beacon.BeaconIdentity iden = new Beacon.BeaconIdentity(maxBTLE.prefix, maxBTLE.uuid, maxBTLE.major, maxBTLE.minor, maxBTLE.txPower);

                                Beacon.ApEntry entry = new Beacon.ApEntry(iden);

                                info += "or\r\n";
                                info += "Major: " + Integer.toString(Integer.parseInt(entry.major, 16)) + "\r\n";
                                info += "Minor: " + Integer.toString(Integer.parseInt(entry.minor, 16)) + "\r\n";
                                info += "Battery(hopping): " + Integer.toString(entry.batteryLevel) + " %\r\n";

                                Beacon.BeaconIdentity iden2 = new Beacon.BeaconIdentity(maxBTLE.prefix, maxBTLE.uuid, maxBTLE.major, maxBTLE.minor, maxBTLE.txPower);

                                // Passes the low three bits of txPower. For example, -59 & 0x7 =
                                // 5.
                                Beacon.ApEntry entry2 = new Beacon.ApEntry(iden2, (byte) (maxBTLE.txPower & 0x7));

                                info += "Battery(fixed): " + Integer.toString(entry2.batteryLevel) + " %\r\n";


                                ((TextView) findViewById(R.id.textViewIBeaconMax)).setText(info);
                            } else {
                                ((TextView) findViewById(R.id.textViewIBeaconMax)).setText("");
                            }
                        }

                        long timeDiff = System.currentTimeMillis()-scanStartTime;
                        // Elapsed time as a percentage of the window. For example, 1500 ms into a
                        // 3-second window gives 1500 * 100 / 3000 = 50.
                        int percent = (int) timeDiff * 100 / (scanSeconds * 1000);
                        // Reports keep coming after the window ends, so the value is held at 100.
                        if ( percent > 100 ) percent = 100;

                        ( (ProgressBar)findViewById(R.id.progressBarBeaconWait) ).setProgress(percent);
                    }
                });
            }
        });

        ((Button)this.findViewById(R.id.buttonBeaconAdd)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        ((Button)this.findViewById(R.id.buttonBeaconCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSelection();
            }
        });

        // Set after both scans have started, so the first reports can measure time from slightly
        // before this point.
        scanStartTime = System.currentTimeMillis();
        // Add comes on when the window ends, also with no Bluetooth LE report (Wi-Fi or QR only).
        findViewById(R.id.buttonBeaconAdd).postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.buttonBeaconAdd).setEnabled(true);
            }
        }, scanSeconds * 1000);

        // These views are only found here, at the end of onCreate, so the QR and push-name getters
        // must not be called before the dialog has been created.
        qrCodeText = (TextView) findViewById(R.id.textViewQRcode);
        storeQrCodeText = (TextView) findViewById(R.id.textViewStoreQRcode);
        pushNameEdit = (EditText) findViewById(R.id.editTextPushName);

        // A tap makes the field focusable and focuses it.
        pushNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushNameEdit.setFocusable(true);
                pushNameEdit.setFocusableInTouchMode(true);
                pushNameEdit.requestFocus();
            }
        });
    }

    /**
     * Merges each Wi-Fi scan batch into wifiResults, redraws the strongest-entry summary and
     * starts the next scan, so scanning repeats until dismiss unregisters it.
     */
    class WifiScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            for (ScanResult result : wifiManager.getScanResults()) {
                boolean match = false;
                for (WifiScanEntry entry : wifiResults) {
                    // An entry matches only if both SSID and BSSID are equal, so one network name
                    // on two access points gives two entries.
                    if ( result.SSID.equals(entry.scanResult.SSID) && result.BSSID.equals(entry.scanResult.BSSID) ) {
                        match = true;
                        // Only a stronger reading replaces the stored level. For example, a stored
                        // -55 stays when -60 arrives.
                        if ( result.level > entry.level ) {
                            entry.level = result.level;
                        }
                        break;
                    }
                }
                if ( match == false ) {
                    WifiScanEntry entry = new WifiScanEntry(result);
                    wifiResults.add(entry);
                }
            }
            Collections.sort(wifiResults, new WifiSignalComparator());
            if ( wifiResults.size() > 0 ) {
                String maxInfo = null;
                WifiScanEntry maxEntry = wifiResults.get(0);
                maxInfo = "SSID: " + maxEntry.scanResult.SSID + "\r\n";
                maxInfo += "MAC: " + maxEntry.scanResult.BSSID + "\r\n";
                maxInfo += "Power: " + maxEntry.level + " dBm\r\n";
                if ( wifiResults.size() > 1 ) {
                    // The gap in dB between the two strongest levels. For example, -45 and -58
                    // give 13.
                    int confidence = maxEntry.level - wifiResults.get(1).level;
                    maxInfo += "Confident Level: " + Integer.toString(confidence) + " dB";
                }
                ((TextView)findViewById(R.id.textViewWiFiMax)).setText(maxInfo);
                ((TextView) findViewById(R.id.textViewWiFiMax)).setTextAppearance(getContext(), R.style.boldText);
            }

            // Each completed batch triggers a new scan, so results keep accumulating while the
            // receiver is registered.
            wifiManager.startScan();
        }
    }
}
