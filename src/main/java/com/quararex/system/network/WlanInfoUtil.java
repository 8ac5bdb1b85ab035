/*
 * Builds a snapshot of the current Wi-Fi connection on demand. getInfo wipes one shared WlanInfo,
 * then refills it from WifiManager's connection info, from the gateway's hardware address read out
 * of the kernel ARP table, and from a channel number derived from the frequency. Every call
 * returns the same object, so a snapshot a caller kept is overwritten by the next call. The mac
 * field is empty and channel is -1 whenever they can't be found.
 */
package com.quararex.system.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.datatests.utility.IpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

public class WlanInfoUtil {

    private String TAG = "WlanInfoUtil";
    private static WlanInfoUtil sInstance = null;

    private Context mContext = null;
    private WifiManager mWifiManager = null;
    private WlanInfo mInfo = null;

    public static synchronized WlanInfoUtil getInstance(Context pContext) {
        if (sInstance == null) {
            sInstance = new WlanInfoUtil(pContext.getApplicationContext());
        }
        return sInstance;
    }

    private WlanInfoUtil(Context pContext) {
        mContext = pContext;
        mWifiManager = (WifiManager) pContext.getSystemService(Context.WIFI_SERVICE);
        mInfo = new WlanInfo();
    }

    private void cleanInfo() {
        mInfo.ssid = "";
        mInfo.bssid = "";
        mInfo.mac = "";
        mInfo.rssi = 0;
        mInfo.frequency_mhz = 0;
        mInfo.max_speed_mbps = 0;
        mInfo.channel = 0;
        mInfo.signal = 0;
    }

    private synchronized void updateInfo() {
        WifiInfo lWifiInfo = mWifiManager.getConnectionInfo();
        String lssid = lWifiInfo.getSSID();
        // Android wraps a UTF-8 SSID in double quotes; stripping them turns "\"Office\"" into
        // "Office", while an unquoted value passes through unchanged.
        if (lssid.startsWith("\"") && lssid.endsWith("\"")) {
            lssid = lssid.substring(1, lssid.length() - 1);
        }
        mInfo.ssid = lssid;
        mInfo.bssid = lWifiInfo.getBSSID();
        mInfo.mac = getWlanApMac();
        mInfo.rssi = lWifiInfo.getRssi();
        mInfo.frequency_mhz = lWifiInfo.getFrequency();
        mInfo.max_speed_mbps = lWifiInfo.getLinkSpeed();
        // Uses the frequency stored just above, so this line must follow that assignment.
        mInfo.channel = getChannel(mInfo.frequency_mhz);
        // calculateSignalLevel with 5 levels returns 0 to 4, and adding 1 gives a 1 to 5 scale;
        // for example, a level of 3 becomes 4.
        mInfo.signal = WifiManager.calculateSignalLevel(mInfo.rssi, 5) + 1;
    }

    /**
     * Returns the shared mInfo itself rather than a new object, so a caller that needs to keep a
     * snapshot must copy its fields before calling again.
     */
    public synchronized WlanInfo getInfo() {
        cleanInfo();
        updateInfo();
        return mInfo;
    }

    private String getWlanApMac() {
        // Without Wi-Fi both enabled and active there is no gateway to look up, so the address is
        // empty.
        if (!mWifiManager.isWifiEnabled() || !(NetworkHelper.getInstance(mContext).isWifiActive())) {
            return "";
        }
        try {
            String lgateway = IpUtil.ip2str(mWifiManager.getDhcpInfo().gateway);
            File lif = new File("/proc/net/arp");
            if (!lif.exists()) {
                Log.i(TAG, "arp file not exist");
                return "";
            }

            FileInputStream lFileInputStream = new FileInputStream(lif);
            InputStreamReader lInputStreamReader = new InputStreamReader(lFileInputStream);
            BufferedReader lBufferedReader = new BufferedReader(lInputStreamReader);

            int lCnt = 0;
            String line = "";
            while ((line = lBufferedReader.readLine()) != null) {
                if (line.contains(lgateway + " ")) {
                    // the fourth non-empty column of the gateway's arp entry is its hardware address
                    String[] tmps = line.split(" ");
                    // Splitting on single spaces leaves empty strings between padded columns; only
                    // non-empty tokens are counted, so the IP address is token 1.
                    for (int i = 0; i < tmps.length; i++) {
                        if (!tmps[i].isEmpty()) {
                            lCnt++;
                            if (lCnt == 4) {
                                lBufferedReader.close();
                                // A colon-separated address such as aa:bb:cc:dd:ee:ff is 17
                                // characters long; any other shape is treated as not found.
                                if (tmps[i].length() == 17) {
                                    return tmps[i];
                                } else {
                                    return "";
                                }
                            }
                        }
                    }
                    lBufferedReader.close();
                    lInputStreamReader.close();
                    lFileInputStream.close();
                    // Only the first line matching the gateway is examined.
                    return "";
                }
            }
            lBufferedReader.close();
            lInputStreamReader.close();
            lFileInputStream.close();
            return "";
        } catch (Exception e) {
            // Any read or parse error is printed and reported as an empty address.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Maps an exact centre frequency to its channel number, covering 2.4 GHz channels 1 to 14 and
     * 5 GHz channels 149 to 165. Any other value, including another 5 GHz channel such as 5180,
     * returns -1. For example, 2437 gives 6.
     */
    private int getChannel(int pFrequency) {
        int lChannel = -1;
        switch (pFrequency) {
            case 2412:
                lChannel = 1;
                break;

            case 2417:
                lChannel = 2;
                break;

            case 2422:
                lChannel = 3;
                break;

            case 2427:
                lChannel = 4;
                break;

            case 2432:
                lChannel = 5;
                break;

            case 2437:
                lChannel = 6;
                break;

            case 2442:
                lChannel = 7;
                break;

            case 2447:
                lChannel = 8;
                break;

            case 2452:
                lChannel = 9;
                break;

            case 2457:
                lChannel = 10;
                break;

            case 2462:
                lChannel = 11;
                break;

            case 2467:
                lChannel = 12;
                break;

            case 2472:
                lChannel = 13;
                break;

            case 2484:
                lChannel = 14;
                break;

            case 5745:
                lChannel = 149;
                break;

            case 5765:
                lChannel = 153;
                break;

            case 5785:
                lChannel = 157;
                break;

            case 5805:
                lChannel = 161;
                break;

            case 5825:
                lChannel = 165;
                break;

            default:
                break;
        }
        return lChannel;
    }

    /**
     * Serializable so a snapshot can be passed on. rssi is in dBm, frequency_mhz in MHz,
     * max_speed_mbps is the link speed in Mbps, and signal is a level from 1 to 5.
     */
    public static class WlanInfo implements Serializable {
        public String ssid;
        public String bssid;
        public String mac;
        public int rssi;
        public int channel;
        public int max_speed_mbps;
        public int frequency_mhz;
        public int signal;
    }
}
