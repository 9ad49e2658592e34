package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A beacon: placed on the map (beaconlist.xml), listed for a floor (btaplist.xml), or a scan
 * sighting. Also the entry of a smoothed signal.
 */
public class Beacon implements Cloneable {
    /** The BLE MAC as a 48-bit number. */
    public long id;
    /** The Wi-Fi MAC as a 48-bit number. */
    public long idWifi;
    /** The MAC text, "AA:BB:CC:DD:EE:FF". */
    public String mac;
    public String name;
    public String ssid;
    public String label;
    public double latitude;
    public double longitude;
    public FloorMap floor;
    /** 1 Wi-Fi, 2 BLE, 3 both. */
    public int type;
    /** The level in dBm: the last reading, or the stored max-hold level of a listed beacon. */
    public double rssi;
    public long timestamp;
    /** Milliseconds between the last two sightings. */
    public long interval;
    public Object entry;
    public BeaconIdentity identity;
    public List<Station> geofences = new ArrayList<Station>();
    public Object zone, station, device;

    public String macWifi, ssidWifi, macBtle, nameBtle;
    public int powWifi, powBtle;
    public String storeLink, pushLink, pushName, qrCode, storeQrCode;

    public Beacon copy() {
        try {
            return (Beacon) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** An iBeacon's identity; major, minor and the prefix are hex text. */
    public static class BeaconIdentity {
        public final String prefix, uuid, major, minor;
        public final int txPower;

        public BeaconIdentity(String prefix, String uuid, String major, String minor, int txPower) {
            this.prefix = prefix;
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            this.txPower = txPower;
        }
    }

    /**
     * An identity with its battery level: fixed, from a step of 0..7 passed in, or hopping, in
     * the low byte of the minor, which then keeps only its high byte.
     */
    public static class ApEntry {
        public int weight;
        public String major, minor;
        public int batteryLevel;

        public ApEntry(BeaconIdentity identity) {
            major = identity.major;
            int minorValue = Integer.parseInt(identity.minor, 16);
            minor = Integer.toHexString(minorValue >> 8);
            batteryLevel = minorValue & 0xFF;
        }

        public ApEntry(BeaconIdentity identity, byte batteryStep) {
            major = identity.major;
            minor = identity.minor;
            batteryLevel = batteryStep * 100 / 7;
        }
    }

    /** By BLE id. */
    public static class ApGroup implements Comparator<Beacon> {
        @Override
        public int compare(Beacon a, Beacon b) {
            return Long.compare(a.id, b.id);
        }
    }

    /** By Wi-Fi id. */
    public static class WifiComparator implements Comparator<Beacon> {
        @Override
        public int compare(Beacon a, Beacon b) {
            return Long.compare(a.idWifi, b.idWifi);
        }
    }

    /** Strongest first. */
    public static class SignalComparator implements Comparator<Beacon> {
        @Override
        public int compare(Beacon a, Beacon b) {
            return Double.compare(b.rssi, a.rssi);
        }
    }
}
