/*
 * Reads connectivity and mobile radio type from Android system services. It maps the radio type
 * onto three private integer codes and the active connection onto a display name. Every call
 * queries the service afresh, so results reflect the state at call time.
 */
package com.elromex.live255.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkStatus {
  	private static final int CN_NETWORK_TYPE_2G      = 0;
  	private static final int CN_NETWORK_TYPE_3G      = 1;
  	private static final int CN_NETWORK_TYPE_UNKNOWN = 2;

  	private static TelephonyManager getTelephonyManager(Context context) {
  		return (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
  	}

  	/**
  	 * GPRS, EDGE and CDMA map to the 2G code, and UMTS, EVDO_0, EVDO_A and HSDPA map to the 3G
  	 * code. Every other type, including unknown and newer ones such as LTE, returns
  	 * CN_NETWORK_TYPE_UNKNOWN (2).
  	 */
  	public int getNetworkType(Context context) {
  		TelephonyManager telephonyManager = getTelephonyManager(context);
  		int networkType = telephonyManager.getNetworkType();
  		switch (networkType) {
  			case TelephonyManager.NETWORK_TYPE_GPRS:
  			case TelephonyManager.NETWORK_TYPE_EDGE:
  			case TelephonyManager.NETWORK_TYPE_CDMA:
  				return CN_NETWORK_TYPE_2G;

  			case TelephonyManager.NETWORK_TYPE_UMTS:
  			case TelephonyManager.NETWORK_TYPE_EVDO_0:
  			case TelephonyManager.NETWORK_TYPE_EVDO_A:
  			case TelephonyManager.NETWORK_TYPE_HSDPA:
  				return CN_NETWORK_TYPE_3G;

  			default:
  				return CN_NETWORK_TYPE_UNKNOWN;
  		}
  	}

  	private static ConnectivityManager getConnectivityManager(Context context) {
  		return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
  	}

  	public static boolean isConnected(Context context) {
  		ConnectivityManager connectivityManager = getConnectivityManager(context);
  		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
  		// Null network info means there is no active network, which counts as not connected.
  		return networkInfo != null && networkInfo.isConnected();
  	}

  	public static String getNetworkName(Context context) {
  		ConnectivityManager connectivityManager = getConnectivityManager(context);
  		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
  		if (networkInfo == null || !networkInfo.isConnected()) {
  			return "Unknown";
  		}
  		// Any connected type other than WiFi, such as ethernet, is also labelled 3G/GPRS.
  		return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "WiFi" : "3G/GPRS";
  	}
}
