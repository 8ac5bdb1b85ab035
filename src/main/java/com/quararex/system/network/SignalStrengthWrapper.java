/*
 * Holds one SignalStrength snapshot and exposes its CDMA, GSM and LTE readings through getters
 * that each pass the call straight to it. The field is set only in the constructor, so a wrapper
 * keeps reporting the values from the moment it was built.
 */
package com.quararex.system.network;

import android.telephony.SignalStrength;

/**
 * Wraps one SignalStrength reported by the phone and hands out its CDMA, GSM and LTE values.
 */
public class SignalStrengthWrapper {
	private SignalStrength mSignalStrength = null;

	/**
	 * TelephonyHelper checks for null before building one; a null here would make every getter
	 * throw.
	 */
	public SignalStrengthWrapper(SignalStrength signal_strength) {
		mSignalStrength = signal_strength;
	}

	public int getCdmaDbm() {
		return mSignalStrength.getCdmaDbm();
	}

	public int getGsmSignalStrength() {
		return mSignalStrength.getGsmSignalStrength();
	}

	public int getGsmBitErrorRate() {
		return mSignalStrength.getGsmBitErrorRate();
	}

	public int getGsmLevel() {
		return mSignalStrength.getGsmLevel();
	}

	public int getLteSignalStrength() {
		return mSignalStrength.getLteSignalStrength();
	}

	public int getLteRsrp() {
		return mSignalStrength.getLteRsrp();
	}

	public int getLteRsrq() {
		return mSignalStrength.getLteRsrq();
	}

	public int getLteRssnr() {
		return mSignalStrength.getLteRssnr();
	}

	public int getLteCqi() {
		return mSignalStrength.getLteCqi();
	}
}
