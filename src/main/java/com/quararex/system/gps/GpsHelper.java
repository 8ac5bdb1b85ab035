/*
 * Wraps the system LocationManager in a process-wide singleton that keeps the most recent fix and
 * forwards location and GPS status callbacks to every registered GpsListener. A caller picks
 * providers with a bit mask in start, which registers one shared internal LocationListener for
 * each chosen provider plus a GPS status listener; stop unregisters both. The listener list is
 * guarded by this object's monitor, shared by addListener, removeListener and each dispatch loop.
 * The mask saved by start also decides which providers getLastKnownLocation consults.
 */
package com.quararex.system.gps;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GpsHelper {
	private String TAG = "GpsHelper";

	/**
	 * Provider constants are single bits so they can be OR-ed into one mask, e.g. PROVIDER_GPS |
	 * PROVIDER_NETWORK = 3.
	 */
	public int PROVIDER_GPS = 1;//位置源是GPS
	public int PROVIDER_NETWORK = 2;//位置源是网络
	public int PROVIDER_PASSIVE = 4;//被动获取
	/**
	 * Integer.MAX_VALUE has all bits but the sign bit set, so every mask test in start and
	 * getLastKnownLocation passes for it.
	 */
	public int PROVIDER_ALL = Integer.MAX_VALUE;//位置源是所有可用的

	private static GpsHelper sInstance = null;
	private Context mContext = null;
	private LocationManager mLocationManager = null;
	private boolean mRunning = false;
	/**
	 * Mask last passed to start; stays PROVIDER_GPS until start is called.
	 */
	private int mProvider = PROVIDER_GPS;
	private Location mLocation = null; //最新的位置

	private List<GpsListener> mListeners = new ArrayList<GpsListener>();

	public static synchronized GpsHelper getInstance(Context context) {
		if(sInstance == null) {
			// Keeps the application context rather than the caller's, since the instance lives as
			// long as the process.
			sInstance = new GpsHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	private GpsHelper(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	public void addListener(GpsListener listener) {
		synchronized (this) {
			mListeners.add(listener);
		}
	}

	public void removeListener(GpsListener listener) {
		synchronized (this) {
			mListeners.remove(listener);
		}
	}

	public void start() {
		// Defaults: all providers, minTime 5000 ms and minDistance 1 metre, in the units
		// requestLocationUpdates takes.
		start(PROVIDER_ALL, 5000L, 1.0F);
	}

	public void start(int provider, long minTime, float minDistance) {
		// Calls while running are ignored, so a new mask or interval needs stop first.
		if(mRunning) {
			return;
		}
		mProvider = provider;
		try {
			// Each bit selects one provider; with provider = 3 only GPS and network updates are
			// requested, all sharing mLocationListener.
			if((mProvider & PROVIDER_GPS) > 0) {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, mLocationListener);
			}
			if((mProvider & PROVIDER_NETWORK) > 0) {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, mLocationListener);
			}
			if((mProvider & PROVIDER_PASSIVE) > 0) {
				mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, mLocationListener);
			}
			mLocationManager.addGpsStatusListener(mGpsStatusListener);
			// Set only after every registration succeeded; a SecurityException skips it, so a
			// later start can try again.
			mRunning = true;
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		if(!mRunning) {
			return;
		}
		// removeUpdates with the shared listener drops its registrations for all providers at
		// once.
		mLocationManager.removeUpdates(mLocationListener);
		mLocationManager.removeGpsStatusListener(mGpsStatusListener);
		mRunning = false;
	}

	public Location getLocation() {
		return mLocation;
	}

	//获取前次最后一个已知的位置
	//有时候获取到的可能为null
	public Location getLastKnownLocation() {
		Location location = null;
		try {
			// Providers are tried in the order GPS, network, passive, and the first non-null fix
			// from a provider in the mask wins.
			if (location == null && (mProvider & PROVIDER_GPS) > 0) {
				location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (location == null && (mProvider & PROVIDER_NETWORK) > 0) {
				location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location == null && (mProvider & PROVIDER_PASSIVE) > 0) {
				location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return location;
	}

	//当前卫星数目
	public int getSatelliteNumber() {
		int number = 0;

		try {
			GpsStatus gps_status = mLocationManager.getGpsStatus(null);
			int max = gps_status.getMaxSatellites();
			Iterator<GpsSatellite> each = gps_status.getSatellites().iterator();
			// Counting stops once it passes getMaxSatellites; satellites reporting a zero
			// signal-to-noise ratio are not counted.
			while (each.hasNext() && number <= max) {
				GpsSatellite sat = each.next();
				if(sat.getSnr() != 0) {
					number++;
				}
			}
		} catch (SecurityException e) {
			// A missing location permission leaves the count at 0.
			e.printStackTrace();
		}
		return number;
	}

	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if(location == null) {
				return;
			}
			// Stored before dispatch so getLocation already returns this fix while listeners run;
			// null fixes are dropped without notifying anyone.
			mLocation = location;
			// Same monitor as addListener and removeListener, so another thread cannot change the
			// list mid-iteration.
			synchronized (GpsHelper.this) {
				for(GpsListener listener : mListeners) {
					listener.onLocationChanged(location);
				}
			}
		}
		@Override
		public void onProviderDisabled(String provider) {
			synchronized (GpsHelper.this) {
				for(GpsListener listener : mListeners) {
					listener.onProviderDisabled(provider);
				}
			}
		}
		@Override
		public void onProviderEnabled(String provider) {
			synchronized (GpsHelper.this) {
				for(GpsListener listener : mListeners) {
					listener.onProviderEnabled(provider);
				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			synchronized (GpsHelper.this) {
				for(GpsListener listener : mListeners) {
					listener.onStatusChanged(provider, status, extras);
				}
			}
		}
	};

	/**
	 * Forwards raw GPS status event codes unchanged; it is registered and removed together with
	 * the location listener.
	 */
	private GpsStatus.Listener mGpsStatusListener = new GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {
			synchronized (GpsHelper.this) {
				for(GpsListener listener : mListeners) {
					listener.onGpsStatusChanged(event);
				}
			}
		}
	};
}
