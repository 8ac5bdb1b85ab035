/*
 * Answers whether the active network is a connected Wi-Fi link, through one shared instance built
 * from the application context. getInstance is synchronized, so concurrent first calls still
 * create only one instance, and the context passed on any later call is ignored.
 */
package com.quararex.system.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Singleton over ConnectivityManager.
 */
public class NetworkHelper {
	private String TAG = "NetworkHelper";

	private static NetworkHelper sInstance = null;
	private Context mContext = null;
	private ConnectivityManager mConnectivityManager = null;

	public static synchronized NetworkHelper getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new NetworkHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	private NetworkHelper(Context context) {
		mContext = context;
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	//当前活动网络是否为已连接的 WIFI
	public boolean isWifiActive() {
		try {
			NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
			// False when there is no active network, when it is mobile or of another type, or when
			// Wi-Fi is not yet connected.
			return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return false;
	}
}
