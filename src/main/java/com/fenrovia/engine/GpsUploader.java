/*
 * Prepares per-device settings for GPS uploads. The constructor reads the current Wi-Fi MAC
 * address through WifiManager, then builds HTTP client parameters with fixed timeouts and
 * redirects turned off.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class GpsUploader {
	private static String uploadUrl = "http://tracking.example:8080/service/gps/receive";
	private Context context;
	private final BasicHttpParams httpParams;
	private final String macAddress;
	
	public GpsUploader(Context context) {
		this.context = context;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Colons are stripped, so a value like "aa:bb:cc" becomes "aabbcc".
		macAddress = wifiInfo.getMacAddress().replace(":", "");
		httpParams = new BasicHttpParams();
		// Connection attempts give up after 10000 ms and reads after 20000 ms of silence; redirect
		// responses are returned rather than followed.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		HttpClientParams.setRedirecting(httpParams, false);
	}
}
