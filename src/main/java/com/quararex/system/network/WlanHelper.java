/*
 * Keeps one process-wide broadcast receiver for Wi-Fi signal, connection and on/off changes, and
 * forwards each broadcast to every registered WlanListener as a bare onWlanChanged call that
 * carries no details. The receiver is registered when a listener is added and unregistered when
 * the last one is removed, so nothing is received while the list is empty. Listeners read the new
 * state themselves, for example through WlanInfoUtil.
 */
package com.quararex.system.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WlanHelper {

    private String TAG = "WlanHelper";
    private static WlanHelper sInstance = null;

    private Context mContext = null;
    private WifiManager mWifiManager = null;
    /**
     * One receiver instance is reused for every register and unregister, so unregisterReceiver
     * always gets the same object that was registered.
     */
    private WlanStateReceiver mReceiver = new WlanStateReceiver();
    private IntentFilter mFilter = new IntentFilter();
    private boolean mRunning = false;
    private List<WlanListener> mListeners = new ArrayList<>();

    public static synchronized WlanHelper getInstance(Context pContext) {
        if (sInstance == null) {
            // Holding the application context keeps the singleton from keeping a caller's Activity
            // alive.
            sInstance = new WlanHelper(pContext.getApplicationContext());
        }
        return sInstance;
    }

    private WlanHelper(Context pContext) {
        mContext = pContext;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    public void addListener(WlanListener pListener) {
        synchronized (this) {
            // The same listener added twice is stored twice and called twice per broadcast;
            // removeListener takes out one copy at a time.
            mListeners.add(pListener);
            start();
        }
    }

    public void removeListener(WlanListener pListener) {
        synchronized (this) {
            mListeners.remove(pListener);
            if (mListeners.size() == 0) {
                stop();
            }
        }
    }

    private void start() {
        if (mRunning) {
            return;
        }
        mContext.registerReceiver(mReceiver, mFilter);
        mRunning = true;
    }

    private void stop() {
        if (!mRunning) {
            return;
        }
        mContext.unregisterReceiver(mReceiver);
        mRunning = false;
    }

    private class WlanStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            synchronized (WlanHelper.this) {
                for (WlanListener item : mListeners) {
                    item.onWlanChanged();
                }
            }
        }
    }
}
