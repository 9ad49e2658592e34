package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import com.fenrovia.apfilter.ApRecorder;

import java.util.Collections;
import java.util.List;

/**
 * Decides which floor a Wi-Fi scan was taken on: the floor whose AP list holds most of the heard
 * APs, the stronger total level breaking a tie.
 */
public class WifiLocator {

    public static class WifiResult {
        public boolean found;
        public FloorMap floor;
    }

    public static WifiResult locate(Navigator building, List<ScanResult> scan) {
        WifiResult result = new WifiResult();
        int bestCount = 0;
        double bestLevel = 0;
        for (FloorMap floor : building.floors) {
            int count = 0;
            double level = 0;
            for (ScanResult r : scan) {
                AccessPoint heard = new AccessPoint(ApRecorder.macToLong(r.BSSID), r.SSID);
                if (Collections.binarySearch(floor.wifiAps, heard) >= 0) {
                    count++;
                    level += r.level;
                }
            }
            if (count > bestCount || (count == bestCount && count > 0 && level > bestLevel)) {
                bestCount = count;
                bestLevel = level;
                result.floor = floor;
            }
        }
        result.found = result.floor != null;
        return result;
    }
}
