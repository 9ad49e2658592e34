/*
 * Matches nearby Wi-Fi access points and BLE advertisers against caller-filled pending lists,
 * moves each match into a found list and notifies a ScanDoneListener. The constructor starts a
 * Wi-Fi scan, whose results arrive through WifiScanReceiver, and the inherited BLE scan, whose
 * advertisements reach the ScanListener set here. Each Wi-Fi broadcast starts the next Wi-Fi scan,
 * so Wi-Fi scanning repeats until shutdown unregisters the receiver.
 */
package com.fenrovia.buildngo;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.fenrovia.apfilter.ApRecorder;
import com.fenrovia.engine.AccessPoint;
import com.fenrovia.engine.Beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WifiBleScanner extends BleScanner {

    private WifiManager wifiManager;
    final Context context2;
    /**
     * Both pending lists are searched with binary search, so they must already be sorted by the
     * comparator used on them: WifiComparator for wifiPending and ApGroup for blePending.
     */
    List<Beacon> wifiPending = new ArrayList<>();
    List<Beacon> blePending = new ArrayList<>();
    List<Beacon> wifiFound = new ArrayList<>();
    List<Beacon> bleFound = new ArrayList<>();

    ScanDoneListener scanDoneListener = null;

    interface ScanDoneListener
    {
        void onScanDone();
    }

    public void setScanDoneListener(ScanDoneListener listener)
    {
        scanDoneListener = listener;
    }

    WifiScanReceiver wifiReceiver = new WifiScanReceiver();

    /**
     * Unregistering ends the Wi-Fi rescan loop, and a second call would make unregisterReceiver
     * throw because the receiver is no longer registered.
     */
    void shutdown()
    {
        context2.unregisterReceiver(wifiReceiver);


        this.stop();
    }

    public WifiBleScanner(Context context_)
    {
        super(context_);
        context2 = context_;
        wifiManager = (WifiManager) context_.getSystemService(Context.WIFI_SERVICE);
        context_.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();

        this.start();


        // The listener is set after start(), so advertisements reported before this assignment
        // skip it and only go into the inherited device list.
        this.setScanListener(new ScanListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
                Beacon beacon = new Beacon();
                beacon.id = ApRecorder.macToLong(device.getAddress());
                // A device already in bleFound is ignored, so each matching advertiser is added to
                // bleFound and reported only once.
                int exists = java.util.Collections.binarySearch(bleFound, beacon, new Beacon.ApGroup());
                if(exists < 0)
                {
                    int pendingIndex = java.util.Collections.binarySearch(blePending, beacon, new Beacon.ApGroup());
                    if(pendingIndex >= 0)
                    {
                        Beacon.BeaconIdentity identity = null;
                        // Only bytes 4 to 8 are compared, so any first four bytes are accepted and
                        // kept in the prefix; any other advertisement leaves the identity null.
                        if(HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 4, 9)).equals("FF4C000215"))
                        {
                            String prefix = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 0, 9));
                            String uuid = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 9, 25));
                            String major = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 25, 27));
                            String minor = HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 27, 29));
                            // The single power byte is read as 0 to 255 and shifted below zero,
                            // for example C5 is 197, giving -59.
                            int txPower = Integer.parseInt(HexCodec.encodeHex(Arrays.copyOfRange(scanRecord, 29, 30)), 16);
                            txPower = txPower - 256;
                            identity = new Beacon.BeaconIdentity(prefix, uuid, major, minor, txPower);
                        }
                        blePending.get(pendingIndex).identity = identity;
                        // -exists-1 is the insertion point from the failed search, which keeps
                        // bleFound sorted for later searches.
                        bleFound.add(-exists-1, blePending.get(pendingIndex));
                        if(scanDoneListener != null) {scanDoneListener.onScanDone();}
                    }
                }
            }
        });
    }


    class WifiScanReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context c, Intent intent) {
            List<ScanResult> wifiScanList = wifiManager.getScanResults();
            boolean found = false;
            for(ScanResult r : wifiScanList)
            {
                Beacon beacon = new Beacon();
                beacon.idWifi = ApRecorder.macToLong(r.BSSID);
                beacon.ssid = r.SSID;
                int exists = java.util.Collections.binarySearch(wifiFound, beacon, new Beacon.WifiComparator());
                if(exists < 0)
                {
                    int pendingIndex = java.util.Collections.binarySearch(wifiPending, beacon, new Beacon.WifiComparator());
                    if(pendingIndex >= 0)
                    {
                        // The found flag makes the listener fire once per broadcast, however many
                        // access points matched in it.
                        wifiFound.add(-exists-1, wifiPending.get(pendingIndex));
                        found = true;
                    }
                }
            }
            if(found)
            {
                if(scanDoneListener != null) {scanDoneListener.onScanDone();}
            }
            wifiManager.startScan();
        }
    }

}
