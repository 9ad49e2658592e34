package com.fenrovia.engine;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class GpsUploader {
	private static String uploadUrl = "http://tracking.example:8080/service/gps/receive";
	private Context context;
	private final a.a.b.k.b_2 httpClient;
	private final String macAddress;
	
	public GpsUploader(Context context) {
		this.context = context;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		macAddress = wifiInfo.getMacAddress().replace(":", "");
		httpClient = new a.a.b.k.b_2();
		a.a.b.k.c.c(httpClient, 10000);
		a.a.b.k.c.a(httpClient, 20000);
		a.a.b.b.d.b_2.a(httpClient, false);
	}
}
