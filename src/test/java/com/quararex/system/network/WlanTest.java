/*
 * Checks the WLAN snapshot and listener helpers against Robolectric's Wi-Fi and connectivity
 * shadows. setUp resets three singletons, turns Wi-Fi on, installs one WifiInfo that the tests
 * edit, and makes Wi-Fi the active network. The snapshot test takes the gateway from the machine's
 * own routing table so the reported gateway MAC can be matched against the real ARP table. Another
 * test covers a 5 GHz frequency with a mobile network, and the last counts broadcasts reaching a
 * listener before and after its removal.
 */
package com.quararex.system.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.quararex.system.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WlanTest {
	private Context mContext;
	private WifiManager mWifiManager;
	/**
	 * One WifiInfo shared by setUp and the tests, so changes made through its shadow change what
	 * WifiManager reports.
	 */
	private WifiInfo mWifiInfo = ShadowWifiInfo.newInstance();

	@Before
	public void setUp() throws Exception {
		// NetworkHelper is reset too, so its connectivity lookups also use this test's
		// application.
		Singletons.reset(WlanHelper.class, WlanInfoUtil.class, NetworkHelper.class);
		mContext = RuntimeEnvironment.getApplication();
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mWifiManager.setWifiEnabled(true);
		shadowOf(mWifiManager).setConnectionInfo(mWifiInfo);
		setActiveNetwork(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Makes a connected network of the given type active; TYPE_MOBILE makes
	 * NetworkHelper.isWifiActive return false.
	 */
	private void setActiveNetwork(int type) {
		shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void snapshotOfTheConnection() throws Exception {
		// The machine's default gateway, as /proc/net/route and DhcpInfo both hold it: lowest byte first.
		String gateway_hex = "";
		// Looks for the default route, destination 00000000, with a non-zero gateway; the header
		// line never matches, and the last matching line wins.
		for(String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
			String[] columns = line.trim().split("\\s+");
			if(columns[1].equals("00000000") && !columns[2].equals("00000000")) {
				gateway_hex = columns[2];
			}
		}
		DhcpInfo dhcp = new DhcpInfo();
		// Parsed as a long and then cast because a value such as C0A80101 is too large for an int;
		// the cast keeps the same 32 bits.
		dhcp.gateway = (int) Long.parseLong(gateway_hex, 16);
		shadowOf(mWifiManager).setDhcpInfo(dhcp);
		String gateway = Integer.parseInt(gateway_hex.substring(6, 8), 16) + "." + Integer.parseInt(gateway_hex.substring(4, 6), 16)
				+ "." + Integer.parseInt(gateway_hex.substring(2, 4), 16) + "." + Integer.parseInt(gateway_hex.substring(0, 2), 16);
		// WifiInfo hands a UTF-8 name back in quotes.
		shadowOf(mWifiInfo).setSSID("Office");
		shadowOf(mWifiInfo).setBSSID("aa:bb:cc:dd:ee:ff");
		shadowOf(mWifiInfo).setRssi(-60);
		// 2437 MHz is the centre of 2.4 GHz channel 6, which the snapshot has to report.
		shadowOf(mWifiInfo).setFrequency(2437);
		shadowOf(mWifiInfo).setLinkSpeed(144);
		// Robolectric's WifiManager gives this share of the top level for any rssi.
		ShadowWifiManager.setSignalLevelInPercent(0.5F);

		WlanInfoUtil.WlanInfo info = WlanInfoUtil.getInstance(mContext).getInfo();
		assertEquals("Office", info.ssid);
		assertEquals("aa:bb:cc:dd:ee:ff", info.bssid);
		assertEquals(-60, info.rssi);
		assertEquals(2437, info.frequency_mhz);
		assertEquals(6, info.channel);
		assertEquals(144, info.max_speed_mbps);
		// Level 2 of 0 to 4.
		assertEquals(3, info.signal);
		// The gateway's line in the kernel ARP table must start with its IP and list the
		// snapshot's MAC in the fourth column.
		String arp = new String(Files.readAllBytes(Paths.get("/proc/net/arp")));
		assertTrue(info.mac, Pattern.compile("^" + Pattern.quote(gateway) + " +\\S+ +\\S+ +" + Pattern.quote(info.mac) + " ",
				Pattern.MULTILINE).matcher(arp).find());
		// Six lower-case hex pairs separated by colons.
		assertTrue(info.mac, info.mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
		// A snapshot can be passed on, e.g. as an Intent extra.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(info);
	}

	@Test
	public void unknownChannelAndNoGatewayOffWifi() {
		// With mobile active, the snapshot leaves the gateway MAC empty even though Wi-Fi stays
		// enabled.
		setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
		// 5180 MHz lies in the 5 GHz band, and the snapshot reports channel -1 for it.
		shadowOf(mWifiInfo).setFrequency(5180);
		WlanInfoUtil.WlanInfo info = WlanInfoUtil.getInstance(mContext).getInfo();
		// No SSID was set, so the snapshot reports WifiManager.UNKNOWN_SSID.
		assertEquals(WifiManager.UNKNOWN_SSID, info.ssid);
		assertEquals(-1, info.channel);
		assertEquals("", info.mac);
	}

	@Test
	public void listenersHearBroadcastsUntilRemoved() {
		// A one-element array, so the anonymous listener can change a count that the test holds.
		int[] calls = {0};
		WlanListener listener = new WlanListener() {
			@Override
			public void onWlanChanged() {
				calls[0]++;
			}
		};
		WlanHelper helper = WlanHelper.getInstance(mContext);
		helper.addListener(listener);
		mContext.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		mContext.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		// Idling the main looper runs the receivers for both broadcasts before the count is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, calls[0]);
		helper.removeListener(listener);
		mContext.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// After removal a Wi-Fi state change no longer reaches the listener, so the count stays at
		// 2.
		assertEquals(2, calls[0]);
	}
}
