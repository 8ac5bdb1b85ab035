/*
 * Collects LTE cell identity and signal metrics into one reused LteInfo through TelephonyHelper.
 * The cell id comes from the LTE cell identity on API 17 and above, falling back to the GSM-style
 * cell location when that gives 0; getInfo clears every field first so absent values read as empty
 * or 0.
 */
package com.quararex.system.network;

import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.io.Serializable;

public class LteInfoUtil {
	private String TAG = "LteInfoUtil";

	private static LteInfoUtil sInstance = null;
	private Context mContext = null;
	private TelephonyHelper mTelephonyHelper = null;
	private LteInfo mInfo = null;

	public static class LteInfo implements Serializable {
		public String type;
		public String mcc;
		public String mnc;
		public String carrier;
		public int ci;
		public int pci;
		public int tac;
		public int rssi;
		public int rsrp;
		public int rsrq;
		public int snr;//信噪比
		public int  cqi;//信号质量
	}

	public static synchronized LteInfoUtil getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new LteInfoUtil(context.getApplicationContext());
		}
		return sInstance;
	}

	private LteInfoUtil(Context context) {
		mContext = context;
		mTelephonyHelper = TelephonyHelper.getInstance(mContext);
		mInfo = new LteInfo();
	}

	private void cleanInfo() {
		mInfo.type = "";
		mInfo.mcc = "";
		mInfo.mnc = "";
		mInfo.carrier = "";
		mInfo.ci = 0;
		mInfo.pci = 0;
		mInfo.tac = 0;
		mInfo.rssi = 0;
		mInfo.rsrp = 0;
		mInfo.rsrq = 0;
		mInfo.snr = 0;
		mInfo.cqi = 0;
	}

	private synchronized void updateInfo() {
		mInfo.type = mTelephonyHelper.getMobileTypeName(mTelephonyHelper.getActiveMobileType());
		mInfo.mcc = mTelephonyHelper.getMccFromImsi();
		mInfo.mnc = mTelephonyHelper.getMncFromImsi();
		mInfo.carrier = mTelephonyHelper.getOperatorName();

		// Tracks only the id from CellIdentityLte, so 0 here means that source was skipped,
		// returned null or reported 0.
		int ci = 0;
		// CellIdentityLte exists only from API level 17.
		if(Build.VERSION.SDK_INT >= 17){
			CellIdentityLte lte_info = mTelephonyHelper.getCellIdentityLte();
			if(lte_info != null) {
				mInfo.ci = lte_info.getCi();
				mInfo.pci = lte_info.getPci();
				mInfo.tac = lte_info.getTac();
				ci = mInfo.ci;
			}
		}
		// Example: on API 16, or when getCellIdentityLte returns null, the GsmCellLocation cid
		// fills ci while pci and tac stay 0.
		if(ci == 0) {
			CellLocation cell_location = mTelephonyHelper.getCellLocation();
			if (cell_location != null) {
				if (cell_location instanceof GsmCellLocation) {
					GsmCellLocation location = (GsmCellLocation) cell_location;
					mInfo.ci = location.getCid();
				}
			}
		}

		SignalStrengthWrapper signal_wrapper = mTelephonyHelper.getSignalStrengthWrapper();
		// With no wrapper, all five signal fields keep the 0 from cleanInfo.
		if(signal_wrapper != null) {
			mInfo.rssi = signal_wrapper.getLteSignalStrength();
			mInfo.rsrp = signal_wrapper.getLteRsrp();
			mInfo.rsrq = signal_wrapper.getLteRsrq();
			mInfo.snr = signal_wrapper.getLteRssnr();
			mInfo.cqi = signal_wrapper.getLteCqi();
		}
	}

	public synchronized LteInfo getInfo() {
		// Reset and refill run under one lock, so two callers cannot interleave clearing and
		// filling.
		cleanInfo();
		updateInfo();
		return mInfo;
	}
}
