/*
 * Answers network questions through Android system services. It reports whether the active network
 * is connected, whether that network is Wi-Fi, and which SSID the Wi-Fi manager reports. Both
 * checks share getActiveNetworkInfo, so with no active network they return false.
 */
package com.sollerix.commons.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Network state helpers.
 */
public class Connectivity {

	public static boolean isNetworkValid(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The SSID without the quotes Android puts around it. */
	public static String getWifiSSID(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// A missing WifiInfo gives a null SSID, which is returned as it is.
		String ssid = info != null ? info.getSSID() : null;
		// The length check stops substring from failing on a lone quote; for example, "Home" with
		// its quotes becomes Home, while an unquoted name is returned unchanged.
		if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
}
