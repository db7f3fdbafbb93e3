package com.rh.childcam.business;

import com.selnelor.cameralib.common.OnCallback;
import com.selnelor.cameralib.control.Setting;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.net.HttpProxy;
import com.selnelor.cameralib.utils.net.HttpResult;
import com.selnelor.dashcam.utils.LogAgent;

/**
 * Keeps the camera's address and the link state for the app screens. Every request runs on its own
 * thread through the camera library's Setting calls, and the callback is invoked on that thread
 * with a non-null Boolean.
 */
public class CamManager {
    private static final String TAG = "CamManager";

    /**
     * Address probed by tryBaidu to see whether the phone reaches the internet; the system property
     * probe.url overrides it.
     */
    public static String PROBE_URL = System.getProperty("probe.url", "http://www.baidu.com");

    private static CamManager instance;

    public static CamManager getInstance() {
        if (instance == null) {
            instance = new CamManager();
        }
        return instance;
    }

    private String devIp;
    private String clientIp;
    private volatile boolean isConnect;
    private boolean hasConfig;

    /**
     * Address of the camera and of the phone used by the later requests. Until this is called the
     * camera is reached at GlobalData.CAMERA_DEVICE.ip.
     */
    public void setIp(String devIp, String clientIp) {
        this.devIp = devIp;
        this.clientIp = clientIp;
    }

    private String getDevIp() {
        return devIp != null ? devIp : GlobalData.CAMERA_DEVICE.ip;
    }

    /**
     * Registers (true) or unregisters (false) the phone with the camera through client.cgi. A
     * successful register marks the camera connected; an unregister marks it disconnected.
     */
    public void clientAct(final boolean register, final OnCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = register ? Setting.registerClient(getDevIp(), clientIp)
                        : Setting.unregisterClient(getDevIp(), clientIp);
                LogAgent.d(TAG, "clientAct register: " + register + " ret: " + ret);
                isConnect = register && ret == 0;
                callback.onCallback(ret, null, ret == 0);
            }
        }).start();
    }

    /**
     * Checks that the camera answers at the set address (checkconnect.cgi) and keeps the result as
     * the connection state.
     */
    public void linkCamera(final OnCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = Setting.setCheckConnect(getDevIp(), clientIp);
                LogAgent.d(TAG, "linkCamera ret: " + ret);
                isConnect = ret == 0;
                callback.onCallback(ret, null, ret == 0);
            }
        }).start();
    }

    /**
     * Tries to reach PROBE_URL; the callback, when given, gets whether the reply was HTTP 200.
     */
    public void tryBaidu(final OnCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpResult result = HttpProxy.doHttpGetForContent(PROBE_URL);
                LogAgent.d(TAG, "tryBaidu status: " + result.statusCode);
                if (callback != null) {
                    callback.onCallback(result.statusCode, null, result.statusCode == HttpResult.HTTP_OK);
                }
            }
        }).start();
    }

    /**
     * Sends the Wi-Fi SSID and password the camera should join (setwifi.cgi) while the phone is on
     * the camera's own hotspot.
     */
    public void configWifiOnAp(final String ssid, final String pwd, final OnCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = Setting.setWifi(getDevIp(), ssid, pwd);
                LogAgent.d(TAG, "configWifiOnAp ret: " + ret);
                callback.onCallback(ret, null, ret == 0);
            }
        }).start();
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void setHasConfig(boolean hasConfig) {
        this.hasConfig = hasConfig;
    }

    public boolean isHasConfig() {
        return hasConfig;
    }
}
