package com.fenrovia.engine;

/**
 * A Wi-Fi access point of a floor's AP list; ordered by MAC, then SSID.
 */
public class AccessPoint implements Comparable<AccessPoint> {
    /** The MAC as a 48-bit number. */
    public long mac;
    public String ssid;
    /** The max-hold level in dBm. */
    public int maxLevel = Integer.MIN_VALUE;

    public AccessPoint(long mac, String ssid) {
        this.mac = mac;
        this.ssid = ssid;
    }

    @Override
    public int compareTo(AccessPoint other) {
        int c = Long.compare(mac, other.mac);
        return c != 0 ? c : ssid.compareTo(other.ssid);
    }
}
