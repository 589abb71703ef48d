/*
 * Sorts the active network into fast or not fast. isConnectedFast first drops the case of no
 * active or unconnected network. It then chooses by the network's type and, for mobile data, by
 * its radio subtype, with separate defaults at both levels.
 */
package com.raldevia.codebase;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Connectivity {

	/**
	 * True when connected over Wi-Fi or Ethernet, or over mobile data of 3G or better.
	 */
	public static boolean isConnectedFast(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that returns false
		// before getType is reached.
		if (info == null || !info.isConnected())
			return false;

		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_ETHERNET:
			return true;
		case ConnectivityManager.TYPE_MOBILE:
			// Only the subtypes listed below count. Any other subtype, such as GPRS, EDGE, 1xRTT
			// or an unknown one, falls to default and returns false.
			switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_NR:
				return true;
			default:
				return false;
			}
		// Any other network type, for example Bluetooth or VPN, is reported as not fast.
		default:
			return false;
		}
	}
}
