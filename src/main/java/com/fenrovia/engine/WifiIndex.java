package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import com.fenrovia.apfilter.WifiScanFilter;

import java.util.List;

/**
 * A floor's Wi-Fi APs as include rules: a scan keeps the strongest results of these APs.
 */
public class WifiIndex extends WifiScanFilter {

    public void add(long mac, String ssid, String bssidPrefix, int mode) {
        addRule(mac, ssid, bssidPrefix, mode);
    }

    /** The results that the rules keep, strongest first, at most maxCount of them. */
    public List<ScanResult> filter(List<ScanResult> scan, int maxCount) {
        List<ScanResult> kept = sortByLevel(applyRules(scan));
        return kept.size() > maxCount ? kept.subList(0, maxCount) : kept;
    }
}
