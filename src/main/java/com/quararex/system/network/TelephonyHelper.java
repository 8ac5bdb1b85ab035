/*
 * Reads network type, the MCC and MNC taken from the IMSI, operator name, cell location, the
 * registered LTE cell and the latest signal strength from TelephonyManager, through one
 * process-wide instance. Each getter queries the system afresh, and nothing but the manager itself
 * is kept between calls. The MCC and MNC getters share one IMSI lookup, so a missing SIM and a
 * missing permission give the same empty result.
 */
package com.quararex.system.network;

import android.content.Context;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * Process-wide singleton over TelephonyManager. A missing permission gives an empty, 0 or null
 * answer.
 */
public class TelephonyHelper {
	private String TAG = "TelephonyHelper";

	private static TelephonyHelper sInstance = null;
	private Context mContext = null;
	private TelephonyManager mTelephonyManager = null;

	/**
	 * Synchronized so threads racing on the first call share one instance; the context of any
	 * later call is ignored.
	 */
	public static synchronized TelephonyHelper getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new TelephonyHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	private TelephonyHelper(Context context) {
		mContext = context;
		mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	//当前移动网络类型, 取值同 TelephonyManager.NETWORK_TYPE_*
	public int getActiveMobileType() {
		try {
			return mTelephonyManager.getNetworkType();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return TelephonyManager.NETWORK_TYPE_UNKNOWN;
	}

	/**
	 * A static lookup, so it names any NETWORK_TYPE_* value, not only the current one; the tests
	 * expect names such as EDGE and LTE.
	 */
	public String getMobileTypeName(int mobile_type) {
		return TelephonyManager.getNetworkTypeName(mobile_type);
	}

	//IMSI 的前 3 位是 MCC
	public String getMccFromImsi() {
		String imsi = getImsi();
		// Example: IMSI 460011234567890 gives 460, and an IMSI shorter than three digits gives an
		// empty string.
		return imsi.length() >= 3 ? imsi.substring(0, 3) : "";
	}

	//MCC 之后的 2 位是 MNC
	public String getMncFromImsi() {
		String imsi = getImsi();
		// The same IMSI gives 01, and one shorter than five digits gives an empty string.
		return imsi.length() >= 5 ? imsi.substring(3, 5) : "";
	}

	/**
	 * Turns both a null subscriber ID and a missing permission into an empty string, so callers
	 * never see null.
	 */
	private String getImsi() {
		String imsi = null;
		try {
			imsi = mTelephonyManager.getSubscriberId();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return imsi == null ? "" : imsi;
	}

	public String getOperatorName() {
		return mTelephonyManager.getNetworkOperatorName();
	}

	public CellLocation getCellLocation() {
		try {
			return mTelephonyManager.getCellLocation();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	//已注册的 LTE 小区, 没有时为 null
	public CellIdentityLte getCellIdentityLte() {
		try {
			List<CellInfo> cells = mTelephonyManager.getAllCellInfo();
			if(cells != null) {
				for(CellInfo cell : cells) {
					// The first LTE entry that is registered wins; an unregistered neighbour
					// listed before it is skipped, and a list with no registered LTE cell gives
					// null.
					if(cell instanceof CellInfoLte && cell.isRegistered()) {
						return ((CellInfoLte) cell).getCellIdentity();
					}
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	//最近一次上报的信号强度, 还没有时为 null
	public SignalStrengthWrapper getSignalStrengthWrapper() {
		// Null until the system has reported a strength, and then no wrapper is made.
		SignalStrength signal_strength = mTelephonyManager.getSignalStrength();
		if(signal_strength == null) {
			return null;
		}
		return new SignalStrengthWrapper(signal_strength);
	}
}
