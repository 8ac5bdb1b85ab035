/*
 * Checks NetworkClass's two static mappings: from a network value plus a mobile type to a class
 * ID, and from a class ID to its display name.
 */
package com.quararex.system.network;

import static org.junit.Assert.assertEquals;

import android.telephony.TelephonyManager;

import org.junit.Test;

public class NetworkClassTest {

	@Test
	public void mapsNetworkAndMobileTypesToClasses() {
		// A first argument of 1 gives the Wi-Fi class whatever the mobile type is; with 0 the
		// mobile type decides.
		assertEquals(NetworkClass.CLASS_ID_WIFI, NetworkClass.getNetworkClassType(1, TelephonyManager.NETWORK_TYPE_LTE));
		assertEquals(NetworkClass.CLASS_ID_4G, NetworkClass.getNetworkClassType(0, TelephonyManager.NETWORK_TYPE_LTE));
		assertEquals(NetworkClass.CLASS_ID_2G, NetworkClass.getNetworkClassType(0, TelephonyManager.NETWORK_TYPE_GPRS));
		// CDMA and 1xRTT count as 2G together with GPRS, while EVDO, UMTS and HSPA count as 3G.
		assertEquals(NetworkClass.CLASS_ID_2G, NetworkClass.getNetworkClassType(0, TelephonyManager.NETWORK_TYPE_CDMA));
		assertEquals(NetworkClass.CLASS_ID_2G, NetworkClass.getNetworkClassType(0, TelephonyManager.NETWORK_TYPE_1xRTT));
		assertEquals(NetworkClass.CLASS_ID_3G, NetworkClass.getNetworkClassType(0, TelephonyManager.NETWORK_TYPE_EVDO_0));
		assertEquals(NetworkClass.CLASS_ID_3G, NetworkClass.getNetworkClassType(0, TelephonyManager.NETWORK_TYPE_UMTS));
		assertEquals(NetworkClass.CLASS_ID_3G, NetworkClass.getNetworkClassType(0, TelephonyManager.NETWORK_TYPE_HSPA));
		// An unknown mobile type, or a first argument outside those above such as 2, gives the
		// unknown class.
		assertEquals(NetworkClass.CLASS_ID_UNKNOWN, NetworkClass.getNetworkClassType(0, TelephonyManager.NETWORK_TYPE_UNKNOWN));
		assertEquals(NetworkClass.CLASS_ID_UNKNOWN, NetworkClass.getNetworkClassType(2, TelephonyManager.NETWORK_TYPE_LTE));
	}

	@Test
	public void namesEachClass() {
		assertEquals("2G", NetworkClass.getClassTypeName(NetworkClass.CLASS_ID_2G));
		assertEquals("3G", NetworkClass.getClassTypeName(NetworkClass.CLASS_ID_3G));
		assertEquals("4G", NetworkClass.getClassTypeName(NetworkClass.CLASS_ID_4G));
		assertEquals("WIFI", NetworkClass.getClassTypeName(NetworkClass.CLASS_ID_WIFI));
		// An ID with no name of its own, here 1, gives Unknown.
		assertEquals("Unknown", NetworkClass.getClassTypeName(1));
	}
}
