/*
 * Maps Android connection and mobile network type codes to a coarse class id (2G, 3G, 4G, WIFI or
 * unknown) and turns that id into a display name; every method is static and no state is kept.
 */
package com.quararex.system.network;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

public class NetworkClass {
	public final static int CLASS_ID_UNKNOWN = 0;
	public final static int CLASS_ID_2G = 2;
	public final static int CLASS_ID_3G = 3;
	public final static int CLASS_ID_4G = 4;
	/**
	 * Mobile class ids equal their generation number; WIFI's 101 keeps it apart from them.
	 */
	public final static int CLASS_ID_WIFI = 101;

	public final static String CLASS_NAME_UNKNOWN = "Unknown";
	public final static String CLASS_NAME_2G = "2G";
	public final static String CLASS_NAME_3G = "3G";
	public final static String CLASS_NAME_4G = "4G";
	public final static String CLASS_NAME_WIFI = "WIFI";

	//获取网络的类型id
	//  network_type: 0 为移动网络, 1 为 WIFI
	public static int getNetworkClassType(int network_type, int mobile_type) {
		// Only mobile and WIFI connections are classed; any other connection type returns
		// CLASS_ID_UNKNOWN, and mobile_type is read only for mobile connections.
		int id = CLASS_ID_UNKNOWN;
		switch (network_type) {
			case ConnectivityManager.TYPE_MOBILE:
				id = getMobileClassType(mobile_type);
				break;
			case ConnectivityManager.TYPE_WIFI:
				id = NetworkClass.CLASS_ID_WIFI;
				break;
		}
		return id;
	}

	/**
	 * Example: NETWORK_TYPE_LTE gives 4 and NETWORK_TYPE_HSPA gives 3; any code not listed,
	 * including NETWORK_TYPE_UNKNOWN, falls through to 0.
	 */
	public static int getMobileClassType(int mobile_type) {
		int id = CLASS_ID_UNKNOWN;
		switch (mobile_type) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				id = CLASS_ID_2G;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				id = CLASS_ID_3G;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				id = CLASS_ID_4G;
				break;
		}
		return id;
	}

	/**
	 * Any id without a case, such as 0 or an unlisted value, maps to "Unknown".
	 */
	public static String getClassTypeName(int class_id) {
		String name = CLASS_NAME_UNKNOWN;
		switch (class_id) {
			case CLASS_ID_2G:
				name = CLASS_NAME_2G;
				break;
			case CLASS_ID_3G:
				name = CLASS_NAME_3G;
				break;
			case CLASS_ID_4G:
				name = CLASS_NAME_4G;
				break;
			case CLASS_ID_WIFI:
				name = CLASS_NAME_WIFI;
				break;
			default:
				break;
		}
		return name;
	}
}
