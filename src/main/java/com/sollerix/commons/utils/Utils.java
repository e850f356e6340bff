package com.sollerix.commons.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;

/**
 * Device and context helpers of the IoT library.
 */
public class Utils {

	/** The Wi-Fi network's broadcast address, dotted, from the DHCP address and mask. */
	public static String getBroadcastAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		// DhcpInfo keeps its addresses with the first octet in the low byte.
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		return String.format("%d.%d.%d.%d", broadcast & 0xFF, (broadcast >> 8) & 0xFF,
				(broadcast >> 16) & 0xFF, (broadcast >> 24) & 0xFF);
	}

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info != null ? info.getMacAddress() : null;
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static String getString(Context context, int resId) {
		return context.getString(resId);
	}
}
