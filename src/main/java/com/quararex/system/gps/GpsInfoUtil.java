/*
 * Builds a GpsInfo snapshot from GpsHelper's latest fix and its satellite count, through a
 * singleton that shares GpsHelper's instance.
 */
package com.quararex.system.gps;

import android.content.Context;
import android.location.Location;

import java.io.Serializable;

public class GpsInfoUtil {
	private String TAG = "GpsInfoUtil";

	private static GpsInfoUtil sInstance = null;
	private Context mContext = null;
	private GpsHelper mGpsHelper = null;
	/**
	 * One object is reused and returned on every call, so callers hold a view that later getInfo
	 * calls overwrite.
	 */
	private GpsInfo mInfo = new GpsInfo();

	public static class GpsInfo implements Serializable {
		public double latitude;
		public double longitude;
		public float accuracy;
		public double altitude;
		public float bearing;
		public float speed;
		public int satellite_number;
	}

	public static synchronized GpsInfoUtil getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new GpsInfoUtil(context.getApplicationContext());
		}
		return sInstance;
	}

	private GpsInfoUtil(Context context) {
		mContext = context;
		mGpsHelper = GpsHelper.getInstance(mContext);
	}

	private synchronized void updateInfo() {
		Location location = mGpsHelper.getLocation();
		// Until a fix arrives, which needs GpsHelper.start, earlier values stay, initially all
		// zeros.
		if(location == null) {
			return;
		}
		mInfo.latitude = location.getLatitude();
		mInfo.longitude = location.getLongitude();
		mInfo.accuracy = location.getAccuracy();
		mInfo.altitude = location.getAltitude();
		mInfo.bearing = location.getBearing();
		mInfo.speed = location.getSpeed();
		mInfo.satellite_number = mGpsHelper.getSatelliteNumber();
	}

	public GpsInfo getInfo() {
		updateInfo();
		return mInfo;
	}
}
