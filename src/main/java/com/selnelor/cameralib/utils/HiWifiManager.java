package com.selnelor.cameralib.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.selnelor.dashcam.utils.LogAgent;

import java.util.List;

/**
 * The phone's Wi-Fi as the camera screens see it: the network it is on, and leaving the camera's
 * network for one with internet.
 */
public class HiWifiManager {
    private static final String TAG = "HiWifiManager";
    private final WifiManager mWifiManager;

    public HiWifiManager(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * True when the phone is on a 5 GHz network, which the camera cannot join.
     */
    public static boolean isWifi5G(Context context) {
        WifiInfo info = new HiWifiManager(context).getConnectWifiInfo();
        if (info == null) {
            return false;
        }
        int frequency = info.getFrequency();
        return frequency > 4900 && frequency < 5900;
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public WifiInfo getConnectWifiInfo() {
        return mWifiManager.getConnectionInfo();
    }

    /**
     * The SSID of the current network as the system gives it, often in double quotes; null when
     * the phone is on no network it can name.
     */
    public String getConnectWifiName() {
        return getWifiName(getConnectWifiInfo());
    }

    /** The SSID of the given connection, or null when it names no network. */
    public static String getWifiName(WifiInfo info) {
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        return info.getSSID();
    }

    public void disconnectWifi() {
        mWifiManager.disconnect();
    }

    /**
     * Forgets the saved network with this SSID, so the phone does not join it again by itself.
     */
    public void clearConfigure(String ssid) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null || ssid == null) {
            return;
        }
        String name = Utility.removeDoubleQuote(ssid);
        for (WifiConfiguration config : configs) {
            if (name.equals(Utility.removeDoubleQuote(config.SSID))) {
                LogAgent.d(TAG, "clearConfigure " + config.SSID);
                mWifiManager.removeNetwork(config.networkId);
            }
        }
        mWifiManager.saveConfiguration();
    }

    /**
     * Lets the phone join any saved network that is not a camera's, then asks it to reconnect.
     */
    public void connectStartInternet() {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (!Utility.isCameraWifi(config.SSID)) {
                    mWifiManager.enableNetwork(config.networkId, false);
                }
            }
        }
        mWifiManager.reconnect();
    }
}
