/*
 * Checks the CDMA, GSM and LTE snapshot classes against a shadow TelephonyManager that setUp
 * primes with one subscriber ID, an operator name and a SignalStrength of known readings. Each
 * snapshot test sets a network type and a cell location or cell list, compares every field and
 * then serializes the result. Two more tests cover the LTE snapshot falling back to the GSM cell
 * location, and zero or empty values when phone-state permission is withdrawn.
 */
package com.quararex.system.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.quararex.system.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellInfoUtilTest {
	private Context mContext;
	private ShadowTelephonyManager mShadow;

	@Before
	public void setUp() throws Exception {
		// TelephonyHelper is reset with the three snapshot classes, so none of them keeps a
		// Context from an earlier test.
		Singletons.reset(TelephonyHelper.class, CdmaInfoUtil.class, GsmInfoUtil.class, LteInfoUtil.class);
		mContext = RuntimeEnvironment.getApplication();
		mShadow = shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
		// Its first three digits give MCC 460 and the next two give MNC 01, as every snapshot test
		// expects.
		mShadow.setSubscriberId("460011234567890");
		mShadow.setNetworkOperatorName("Unicom");
		// Known readings per technology: CDMA dBm -75; GSM -83 with bit error rate 3; LTE rssi
		// -70, rsrp -95, rsrq -10, snr 12 and cqi 9, which the tests read back.
		mShadow.setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(-75, -90, -80, -100, 6),
				new CellSignalStrengthGsm(-83, 3, 1), new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
				new CellSignalStrengthLte(-70, -95, -10, 12, 9, 2), new CellSignalStrengthNr()));
	}

	@Test
	public void cdmaSnapshot() throws Exception {
		mShadow.setNetworkType(TelephonyManager.NETWORK_TYPE_EVDO_A);
		CdmaCellLocation location = new CdmaCellLocation();
		// The arguments are base station 5, latitude and longitude 0, system 13824 and network 7,
		// reported back as bsid, sid and nid.
		location.setCellLocationData(5, 0, 0, 13824, 7);
		mShadow.setCellLocation(location);
		CdmaInfoUtil.CdmaInfo info = CdmaInfoUtil.getInstance(mContext).getInfo();
		// The type is the system's display name for the EVDO_A network type.
		assertEquals("CDMA - EvDo rev. A", info.type);
		assertEquals("460", info.mcc);
		assertEquals("01", info.mnc);
		assertEquals("Unicom", info.carrier);
		assertEquals(13824, info.sid);
		assertEquals(7, info.nid);
		assertEquals(5, info.bsid);
		// The CDMA dBm from the SignalStrength set in setUp.
		assertEquals(-75, info.strength);
		// A snapshot can be passed on, e.g. as an Intent extra.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(info);
	}

	@Test
	public void gsmSnapshot() throws Exception {
		mShadow.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		GsmCellLocation location = new GsmCellLocation();
		// The area code comes first, so lac is 4321 and cid is 1234.
		location.setLacAndCid(4321, 1234);
		location.setPsc(17);
		mShadow.setCellLocation(location);
		GsmInfoUtil.GsmInfo info = GsmInfoUtil.getInstance(mContext).getInfo();
		assertEquals("EDGE", info.type);
		assertEquals("460", info.mcc);
		assertEquals("01", info.mnc);
		assertEquals("Unicom", info.carrier);
		assertEquals(4321, info.lac);
		assertEquals(1234, info.cid);
		assertEquals(17, info.psc);
		// -83 dBm is ASU 15 and level 4.
		assertEquals(15, info.asu);
		// rx_qual is the GSM bit error rate of 3 from setUp.
		assertEquals(3, info.rx_qual);
		assertEquals(4, info.level);
		// A snapshot can be passed on, e.g. as an Intent extra.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(info);
	}

	@Test
	public void lteSnapshot() throws Exception {
		mShadow.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		// The unregistered neighbour comes first, so the snapshot has to skip it to reach the
		// registered cell.
		mShadow.setAllCellInfo(List.<CellInfo>of(
				CellInfoLteBuilder.newBuilder().setRegistered(false).setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(1).setPci(2).setTac(3).build()).build(),
				CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(28180).setPci(301).setTac(9620).build()).build()));
		LteInfoUtil.LteInfo info = LteInfoUtil.getInstance(mContext).getInfo();
		assertEquals("LTE", info.type);
		assertEquals("460", info.mcc);
		assertEquals("01", info.mnc);
		assertEquals("Unicom", info.carrier);
		// The registered cell, not the neighbour listed first.
		assertEquals(28180, info.ci);
		assertEquals(301, info.pci);
		assertEquals(9620, info.tac);
		// The radio values come from the LTE part of the SignalStrength in setUp, not from the
		// cell list.
		assertEquals(-70, info.rssi);
		assertEquals(-95, info.rsrp);
		assertEquals(-10, info.rsrq);
		assertEquals(12, info.snr);
		assertEquals(9, info.cqi);
		// A snapshot can be passed on, e.g. as an Intent extra.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(info);
	}

	@Test
	public void lteFallsBackToTheGsmCell() {
		// Only an unregistered LTE cell, so there is no registered LTE identity and the snapshot
		// falls back.
		mShadow.setAllCellInfo(List.<CellInfo>of(
				CellInfoLteBuilder.newBuilder().setRegistered(false).setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(1).setPci(2).setTac(3).build()).build()));
		GsmCellLocation location = new GsmCellLocation();
		location.setLacAndCid(4321, 1234);
		mShadow.setCellLocation(location);
		LteInfoUtil.LteInfo info = LteInfoUtil.getInstance(mContext).getInfo();
		// ci is taken from the GSM cell ID, while pci and tac stay 0 because a GSM location has
		// neither.
		assertEquals(1234, info.ci);
		assertEquals(0, info.pci);
		assertEquals(0, info.tac);
	}

	@Test
	public void missingPhoneStateGivesEmptyValues() {
		// Without phone-state permission and with no strength reported, every value that depends
		// on them falls back to a default.
		mShadow.setReadPhoneStatePermission(false);
		mShadow.setSignalStrength(null);
		CdmaInfoUtil.CdmaInfo info = CdmaInfoUtil.getInstance(mContext).getInfo();
		// UNKNOWN is the display name of NETWORK_TYPE_UNKNOWN.
		assertEquals("UNKNOWN", info.type);
		assertEquals("", info.mcc);
		assertEquals("", info.mnc);
		// strength is 0 when no SignalStrength is available.
		assertEquals(0, info.strength);
	}
}
