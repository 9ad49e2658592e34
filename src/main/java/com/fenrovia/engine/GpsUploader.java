package com.fenrovia.engine;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class GpsUploader {
	private static String uploadUrl = "http://tracking.example:8080/service/gps/receive";
	private Context context;
	private final org.apache.http.params.BasicHttpParams httpClient;
	private final String macAddress;
	
	public GpsUploader(Context context) {
		this.context = context;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		macAddress = wifiInfo.getMacAddress().replace(":", "");
		httpClient = new org.apache.http.params.BasicHttpParams();
		org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpClient, 10000);
		org.apache.http.params.HttpConnectionParams.setSoTimeout(httpClient, 20000);
		org.apache.http.client.params.HttpClientParams.setRedirecting(httpClient, false);
	}
}
