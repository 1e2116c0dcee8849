/*
 * Checks for network access through ConnectivityManager: true only when the Wi-Fi or the mobile
 * network is both available and connected. Each check returns false if there is no
 * ConnectivityManager or if any exception is thrown, including the null NetworkInfo returned for a
 * network type the device lacks.
 */
package com.lorbevik.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	public static boolean isNetworkAvailable(Context context) {
		// Wi-Fi is checked first; the mobile check runs only when Wi-Fi is not connected.
		return isWifiConnected(context) || isMobileConnected(context);
	}

	private static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		try {
			NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    	if (networkInfo.isAvailable() && networkInfo.isConnected()) {
	    		return true;
	    	}
		} catch (Exception e) {
		}
		return false;
	}
	
	private static boolean isMobileConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		try {
	    	NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    	if (networkInfo.isAvailable() && networkInfo.isConnected()) {
	    		return true;
	    	}
		} catch (Exception e) {
		}
		return false;
	}
	
}
