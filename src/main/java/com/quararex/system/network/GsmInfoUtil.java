/*
 * Collects the serving GSM cell's area and cell ids, scrambling code, operator codes and signal
 * readings from TelephonyHelper into one reused GsmInfo. getInfo resets all fields, then fills in
 * what is available under the instance lock, so missing data reads as empty strings or zeros.
 */
package com.quararex.system.network;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.io.Serializable;

public class GsmInfoUtil {
	private String TAG = "GsmInfoUtil";

	private static GsmInfoUtil sInstance = null;
	private Context mContext = null;
	private TelephonyHelper mTelephonyHelper = null;
	/**
	 * Returned to every caller and overwritten in place on each getInfo.
	 */
	private GsmInfo mInfo = null;

	public static class GsmInfo implements Serializable {
		public String type;
		public String mcc;
		public String mnc;
		public String carrier;
		public int lac;
		public int cid;
		public int psc;
		public int asu; //信号强度
		public int rx_qual;
		public int level;
	}

	public static synchronized GsmInfoUtil getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new GsmInfoUtil(context.getApplicationContext());
		}
		return sInstance;
	}

	private GsmInfoUtil(Context context) {
		mContext = context;
		mTelephonyHelper = TelephonyHelper.getInstance(mContext);
		mInfo = new GsmInfo();
	}

	private void cleanInfo() {
		mInfo.type = "";
		mInfo.mcc = "";
		mInfo.mnc = "";
		mInfo.carrier = "";
		mInfo.lac = 0;
		mInfo.cid = 0;
		mInfo.psc = 0;
		mInfo.asu = 0;
		mInfo.rx_qual = 0;
		mInfo.level = 0;
	}

	private synchronized void updateInfo() {
		mInfo.type = mTelephonyHelper.getMobileTypeName(mTelephonyHelper.getActiveMobileType());
		mInfo.mcc = mTelephonyHelper.getMccFromImsi();
		mInfo.mnc = mTelephonyHelper.getMncFromImsi();
		mInfo.carrier = mTelephonyHelper.getOperatorName();

		CellLocation cell_location = mTelephonyHelper.getCellLocation();
		if(cell_location != null) {
			// Only a GsmCellLocation fills lac, cid and psc; any other cell type leaves the zeros
			// from cleanInfo.
			if(cell_location instanceof GsmCellLocation) {
				GsmCellLocation location = (GsmCellLocation)cell_location;
				mInfo.lac = location.getLac();
				mInfo.cid = location.getCid();
				mInfo.psc = location.getPsc();
			}
		}

		// With no signal wrapper, asu, rx_qual and level all keep the 0 from cleanInfo.
		SignalStrengthWrapper signal_wrapper = mTelephonyHelper.getSignalStrengthWrapper();
		if(signal_wrapper != null) {
			// asu takes the raw GSM signal strength, and rx_qual takes the GSM bit error rate.
			mInfo.asu = signal_wrapper.getGsmSignalStrength();
			mInfo.rx_qual = signal_wrapper.getGsmBitErrorRate();
			mInfo.level = signal_wrapper.getGsmLevel();
		}
	}

	public synchronized GsmInfo getInfo() {
		// Reset before update so a call that finds no GSM cell does not report the previous cell's
		// ids.
		cleanInfo();
		updateInfo();
		return mInfo;
	}
}
