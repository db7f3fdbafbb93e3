package com.rh.childcam.utils;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.text.format.Formatter;

import com.selnelor.cameralib.utils.HiWifiManager;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.IOException;
import java.net.ServerSocket;

public class CommonUtil {
    private static final String TAG = "CommonUtil";

    /**
     * Port the phone listens on for the dash camera's pushes.
     */
    private static final int PUSH_PORT = 9002;

    /**
     * The Wi-Fi network the phone is connected to, or null when it is on none.
     */
    public static WifiInfo getConnectWifiSsid(Context context) {
        WifiInfo wifiInfo = new HiWifiManager(context).getConnectWifiInfo();
        return HiWifiManager.getWifiName(wifiInfo) == null ? null : wifiInfo;
    }

    /**
     * The phone's IPv4 address on Wi-Fi, e.g. "192.168.1.5", or null when it has none.
     */
    public static String getLocalIpAddress(Context context) {
        WifiInfo wifiInfo = new HiWifiManager(context).getConnectWifiInfo();
        if (wifiInfo == null || wifiInfo.getIpAddress() == 0) {
            return null;
        }
        return Formatter.formatIpAddress(wifiInfo.getIpAddress());
    }

    /**
     * Whether the port for the camera's pushes is free on the phone; the answer is also logged.
     */
    public static boolean checkPort() {
        try {
            new ServerSocket(PUSH_PORT).close();
            return true;
        } catch (IOException e) {
            LogAgent.w(TAG, "port " + PUSH_PORT + " is in use");
            return false;
        }
    }

    /**
     * Silences the phone's ringer, or sets it back to normal.
     */
    public static void setVolume(Context context, boolean isSilent) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(isSilent ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL);
    }
}
