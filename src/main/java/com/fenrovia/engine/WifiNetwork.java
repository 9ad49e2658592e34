/*
 * Plain record of a network's MAC string, channel count and band; SignalEstimator sizes its
 * per-channel arrays from channelCount and reads band in addSample.
 */
package com.fenrovia.engine;

public class WifiNetwork {
	public static final String[] placeholders = new String[]{"", ""};
	public String macAddress;
	public byte channelCount;
	public int band;
}
