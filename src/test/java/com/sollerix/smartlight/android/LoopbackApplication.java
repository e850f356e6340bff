package com.sollerix.smartlight.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.Welrerio.smartlight.R;
import com.sollerix.iots.HFConfigration;

import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part for the app under Robolectric (robolectric.properties names it): a connected
 * Wi-Fi network "Home" on 127.0.0.1/8, so discovery and smart link stay on loopback. On one host
 * the phone's smart-link socket holds the port it binds, so the stand-in devices listen one port
 * below it: SmartLinkerV3 keeps the port it sends to from its class initialisation, which happens
 * here before the app sets the port it binds.
 */
public class LoopbackApplication extends SmartLightingApplication {

	@Override
	public void onCreate() {
		shadowOf((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		shadowOf(info).setSSID("Home");
		shadowOf(wifi).setConnectionInfo(info);
		sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // as the system keeps it
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F; // 127.0.0.1, first octet in the low byte
		dhcp.netmask = 0x000000FF; // 255.0.0.0
		shadowOf(wifi).setDhcpInfo(dhcp);
		HFConfigration.smartlinkPort = getResources().getInteger(R.integer.smartlink_port) - 1;
		try {
			Class.forName("com.sollerix.iots.smartlink.SmartLinkerV3");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
