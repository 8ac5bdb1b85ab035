/*
 * Gathers the current CDMA cell identity, operator codes and signal strength from TelephonyHelper
 * into one reused CdmaInfo. getInfo first blanks every field, then refills what is available, all
 * under the instance lock.
 */
package com.quararex.system.network;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;

import java.io.Serializable;

public class CdmaInfoUtil {
	private String TAG = "CdmaInfoUtil";

	private static CdmaInfoUtil sInstance = null;
	private Context mContext = null;
	private TelephonyHelper mTelephonyHelper = null;
	/**
	 * Shared result object; each getInfo overwrites it in place.
	 */
	private CdmaInfo mInfo = null;

	public static class CdmaInfo implements Serializable {
		public String type;
		public String mcc;
		public String mnc;
		public String carrier;
		public int sid;
		public int nid;
		public int bsid;
		public int strength; //信号强度
	}

	public static synchronized CdmaInfoUtil getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new CdmaInfoUtil(context.getApplicationContext());
		}
		return sInstance;
	}

	private CdmaInfoUtil(Context context) {
		mContext = context;
		mTelephonyHelper = TelephonyHelper.getInstance(mContext);
		mInfo = new CdmaInfo();
	}

	private void cleanInfo() {
		mInfo.type = "";
		mInfo.mcc = "";
		mInfo.mnc = "";
		mInfo.carrier = "";
		mInfo.sid = 0;
		mInfo.nid = 0;
		mInfo.bsid = 0;
		mInfo.strength = 0;
	}

	private synchronized void updateInfo() {
		mInfo.type = mTelephonyHelper.getMobileTypeName(mTelephonyHelper.getActiveMobileType());
		mInfo.mcc = mTelephonyHelper.getMccFromImsi();
		mInfo.mnc = mTelephonyHelper.getMncFromImsi();
		mInfo.carrier = mTelephonyHelper.getOperatorName();

		CellLocation cell_location = mTelephonyHelper.getCellLocation();
		if(cell_location != null) {
			// A GSM or other cell location leaves sid, nid and bsid at the 0 set by cleanInfo.
			if(cell_location instanceof CdmaCellLocation) {
				CdmaCellLocation location = (CdmaCellLocation)cell_location;
				mInfo.sid = location.getSystemId();
				mInfo.nid = location.getNetworkId();
				mInfo.bsid = location.getBaseStationId();
			}
		}

		SignalStrengthWrapper signal_wrapper = mTelephonyHelper.getSignalStrengthWrapper();
		if(signal_wrapper != null) {
			// Strength is the wrapper's CDMA reading in dBm; with no wrapper it stays 0.
			mInfo.strength = signal_wrapper.getCdmaDbm();
		}
	}

	public synchronized CdmaInfo getInfo() {
		// Clearing first keeps values from an earlier call from surviving when this round finds no
		// CDMA cell or signal.
		cleanInfo();
		updateInfo();
		return mInfo;
	}
}
