/*
 * Checks GpsHelper against Robolectric's shadow LocationManager: a started helper passes location,
 * provider and GPS status callbacks to its listener until stop(), the last known location comes
 * from the providers chosen by the start mask, and GpsInfoUtil's snapshot holds the latest
 * location and can be serialized. setUp clears both singletons, then registers one recording
 * listener. Tests idle the main looper so queued callbacks run before they assert.
 */
package com.quararex.system.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.quararex.system.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

// GpsStatus works in Robolectric's framework up to SDK 29.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 29)
public class GpsHelperTest {
	/**
	 * Shadow of the system LocationManager, used to inject locations, toggle providers and reach
	 * the listeners the helper registered.
	 */
	private ShadowLocationManager mShadow;
	private GpsHelper mHelper;
	/**
	 * Names of the listener calls in arrival order, each with its provider or event, so both order
	 * and routing can be asserted.
	 */
	private List<String> mCalls = new ArrayList<>();

	private GpsListener mListener = new GpsListener() {
		@Override
		public void onLocationChanged(Location location) {
			mCalls.add("fix " + location.getProvider());
		}

		@Override
		public void onProviderDisabled(String provider) {
			mCalls.add("disabled " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			mCalls.add("enabled " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			mCalls.add("provider status " + provider + " " + status);
		}

		@Override
		public void onGpsStatusChanged(int event) {
			mCalls.add("status " + event);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Cleared before getInstance so the helpers below bind to this test's application.
		Singletons.reset(GpsHelper.class, GpsInfoUtil.class);
		Context context = RuntimeEnvironment.getApplication();
		mShadow = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		mHelper = GpsHelper.getInstance(context);
		mHelper.addListener(mListener);
	}

	/**
	 * Only provider and latitude vary between calls, so locations can be told apart; the other
	 * fields are fixed values the snapshot test reads back.
	 */
	private static Location fix(String provider, double latitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(116.4);
		location.setAccuracy(5.0F);
		location.setAltitude(43.0);
		location.setBearing(90.0F);
		location.setSpeed(1.5F);
		return location;
	}

	@Test
	public void trackingPassesEveryCallUntilStop() {
		// Tracks GPS and network together, so locations from both providers must reach the
		// listener.
		mHelper.start(mHelper.PROVIDER_GPS | mHelper.PROVIDER_NETWORK, 0L, 0.0F);
		shadowOf(Looper.getMainLooper()).idle();
		// Drops anything caused by start itself, so the list holds only the simulated events.
		mCalls.clear();
		Location gps_fix = fix(LocationManager.GPS_PROVIDER, 39.9);
		mShadow.simulateLocation(gps_fix);
		mShadow.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40.0));
		mShadow.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		mShadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric calls neither of these, so the test does as the system would.
		mShadow.getLocationUpdateListeners().get(0).onStatusChanged(LocationManager.GPS_PROVIDER, 2, null);
		sendGpsStatus(GpsStatus.GPS_EVENT_STARTED);
		// Order matters: both locations in the order simulated, then disable and enable, then the
		// two calls made by hand.
		assertEquals(List.of("fix gps", "fix network", "disabled gps", "enabled gps",
				"provider status gps 2", "status " + GpsStatus.GPS_EVENT_STARTED), mCalls);
		// The helper's current location is the latest from any provider: the network one at 40.0,
		// not the GPS one at 39.9.
		assertEquals(40.0, mHelper.getLocation().getLatitude(), 0.0);

		mHelper.stop();
		mCalls.clear();
		mShadow.simulateLocation(gps_fix);
		shadowOf(Looper.getMainLooper()).idle();
		sendGpsStatus(GpsStatus.GPS_EVENT_STOPPED);
		// After stop, neither a new location nor a GPS status event reaches the listener.
		assertEquals(List.of(), mCalls);
	}

	/**
	 * Plays the system's part for GPS status by calling every GpsStatus.Listener registered with
	 * the shadow.
	 */
	private void sendGpsStatus(int event) {
		for(GpsStatus.Listener listener : mShadow.getGpsStatusListeners()) {
			listener.onGpsStatusChanged(event);
		}
	}

	@Test
	public void lastKnownLocationFollowsTheMask() {
		Location passive = fix(LocationManager.PASSIVE_PROVIDER, 1.0);
		Location network = fix(LocationManager.NETWORK_PROVIDER, 2.0);
		// Two providers with known locations; which one comes back shows which provider the helper
		// asked.
		mShadow.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, passive);
		mShadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		// Before any start only GPS is asked.
		assertNull(mHelper.getLastKnownLocation());
		mHelper.start(mHelper.PROVIDER_GPS | mHelper.PROVIDER_PASSIVE, 0L, 0.0F);
		// GPS has no last location here, so with GPS and passive in the mask the very same passive
		// object is returned.
		assertSame(passive, mHelper.getLastKnownLocation());
		mHelper.stop();
		mHelper.start();
		// The no-argument start asks the network provider, as this assertion requires.
		assertSame(network, mHelper.getLastKnownLocation());
		mHelper.stop();
	}

	@Test
	public void snapshotHoldsTheLatestFix() throws Exception {
		GpsInfoUtil util = GpsInfoUtil.getInstance(RuntimeEnvironment.getApplication());
		// Before any location arrives the snapshot's latitude is 0.
		assertEquals(0.0, util.getInfo().latitude, 0.0);
		mHelper.start(mHelper.PROVIDER_GPS, 0L, 0.0F);
		mShadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 39.9));
		shadowOf(Looper.getMainLooper()).idle();
		// Each field is checked against the values set by fix().
		GpsInfoUtil.GpsInfo info = util.getInfo();
		assertEquals(39.9, info.latitude, 0.0);
		assertEquals(116.4, info.longitude, 0.0);
		assertEquals(5.0F, info.accuracy, 0.0F);
		assertEquals(43.0, info.altitude, 0.0);
		assertEquals(90.0F, info.bearing, 0.0F);
		assertEquals(1.5F, info.speed, 0.0F);
		// A snapshot can be passed on, e.g. as an Intent extra.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(info);
		mHelper.stop();
	}
}
