package com.quararex.system.gps;

import android.location.Location;
import android.os.Bundle;

/**
 * Callback base class; override the calls you need. GpsHelper passes each system callback on to
 * every registered listener.
 */
public class GpsListener {

	public void onLocationChanged(Location location) {

	}

	public void onProviderDisabled(String provider) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public void onGpsStatusChanged(int event) {

	}
}
