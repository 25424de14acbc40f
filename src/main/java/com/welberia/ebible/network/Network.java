package com.welberia.ebible.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports how the device is connected: not at all, over Wi-Fi or over a mobile network.
 */
public class Network {
	public static int NET_STATUS_NOT_CONNECTED = 0;
	public static int NET_STATUS_WIFI = 1;
	public static int NET_STATUS_MOBILE = 2;

	public static int getConnectivityStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				return NET_STATUS_WIFI;
			return NET_STATUS_MOBILE;
		}
		return NET_STATUS_NOT_CONNECTED;
	}
}
