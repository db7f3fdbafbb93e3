/*
 * Splash screen that decides where the app starts. onStart checks the runtime permissions. Once
 * they are all granted, or when none have to be asked for, it reads the saved camera access point
 * from DataManager and the phone's local IP, and either tries to reach the camera or, after a 2
 * second pause, opens the Wi-Fi setup page. A connect attempt races an 8 second timeout posted on
 * the main-thread handler, and isCancel together with removeCallbacks lets only the first of the
 * two pick between the home page and Wi-Fi setup. Both goSetWifi and goHome finish this activity,
 * guarded by isFinishing.
 */
package com.rh.childcam.activitys;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;

import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.R;
import com.onecolor.commonframework.common.SysConstants;
import com.selnelor.dashcam.utils.LogAgent;
import com.rh.childcam.business.CamManager;
import com.rh.childcam.business.DataManager;
import com.rh.childcam.business.EventBus.EventMessage;
import com.rh.childcam.business.net.beans.WifiApBeans;
import com.selnelor.cameralib.common.OnCallback;
import com.rh.childcam.main.BaseActivity;
import com.rh.childcam.utils.CommonUtil;
import com.selnelor.cameralib.utils.ToastManager;

import java.util.ArrayList;
import java.util.List;

public class FlashActivity extends BaseActivity {

    private static final String TAG = "FlashActivity";
    /**
     * Set only by the timeout task; once true, a late answer from the camera is dropped so the
     * page is not switched a second time.
     */
    boolean isCancel;
    /**
     * Created on the main looper in onCreate, before onStart can reach tryConnect, which posts the
     * timeout on it.
     */
    Handler mHandler;
    /**
     * Posted 8000 ms after the connect request; it runs only if the camera's answer has not
     * removed it first.
     */
    Runnable runSetWifiTypeDelay = new Runnable() {
        @Override
        public void run() {
            isCancel = true;
            goSetWifi();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cc_welcome);
        LinearLayout llBg = findViewById(R.id.page);

        if (SysConstants.isPub) {
            llBg.setBackgroundResource(R.drawable.cc_bg_welcome_pub);
        } else {
            llBg.setBackgroundResource(R.drawable.cc_bg_welcome);
        }

        // Runs before onStart, whose doOnAuthSuccess reads the saved access point from
        // DataManager.
        DataManager.getInstance().init(this);
        mHandler = new Handler(getMainLooper());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onStart() {

        // Runs on every start; when permissions are missing, the system dialog is shown and the
        // flow continues in onRequestPermissionsResult instead.
        if (checkPermission()) {
            doOnAuthSuccess();
        }

        super.onStart();
    }

    /**
     * Returns true when nothing has to be asked for: below Android M, or on M and above when all
     * four permissions are already granted.
     */
    public boolean checkPermission() {

        String[] mPermissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE

        };

        // Read from this app's own package info; the request path below runs only when both the
        // device and this value are at M or higher.
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                String[] deny = checkPermissionAllGranted(mPermissions);
                if (deny != null && deny.length > 0) {
                    // Only the missing permissions are requested. For example, if just CAMERA is
                    // denied, deny is [CAMERA]. Request code 1 is the one
                    // onRequestPermissionsResult checks for.
                    ActivityCompat.requestPermissions(this, deny, 1);
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Returns null rather than an empty array when everything is granted, which is why the caller
     * tests for both null and length.
     */
    private String[] checkPermissionAllGranted(String[] permissions) {
        List<String> deny = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                deny.add(permission);
            }
        }
        if (deny.isEmpty()) {
            return null;
        } else {
            String[] permiss = new String[deny.size()];
            return deny.toArray(permiss);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // With every permission granted, the saved camera is tried as from onStart. A denial adds
        // a toast and goes to the Wi-Fi settings page after the delay.
        if (requestCode == 1) {
            // A single denied entry is enough to clear isSucc; every entry is logged with its
            // result.
            boolean isSucc = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    LogAgent.d(TAG, "onRequestPermissionsResult grant : " + permissions[i] + "  isGrant: false ");
                    isSucc = false;
                } else {
                    LogAgent.d(TAG, "onRequestPermissionsResult grant : " + permissions[i] + "  isGrant: true ");
                }
            }
            if (!isSucc) {
                Log.e("err", "缺少权限");
                ToastManager.displayToast(this, R.string.cc_flash_msg_permission);
                dealyEnter();
            } else {
                doOnAuthSuccess();
            }
        }

    }

    private void doOnAuthSuccess() {

        LogAgent.d(TAG, "doOnAuthSuccess");
        // The saved SSID, the saved device IP and the phone's current IP must all be present. If
        // any is missing, no connect attempt is made and Wi-Fi setup follows after the delay.
        WifiApBeans data = DataManager.getInstance().wifiAp;
        String clientIp = CommonUtil.getLocalIpAddress(this);
        if (data == null || TextUtils.isEmpty(data.ssid)
                || TextUtils.isEmpty(data.devIp)
                || TextUtils.isEmpty(clientIp)) {
            dealyEnter();
            return;
        }

        // The phone address is refreshed from the live network before connecting, because setIp in
        // tryConnect takes both addresses.
        data.clientIp = clientIp;
        tryConnect(data);
    }

    /***
     * 延迟2秒后进入WiFi设置页面
     */
    private void dealyEnter() {
        // The sleep happens on a plain background thread so the UI is not blocked, and
        // runOnUiThread brings the page switch back to the main thread. The thread is never
        // cancelled; goSetWifi's isFinishing check drops the call if the activity is already
        // finishing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        goSetWifi();
                    }
                });

            }
        }).start();
    }


    private void goSetWifi() {
        LogAgent.d(TAG, "goSetWifi");

        // Several delayed paths end here. After the first one has called finish(), later ones
        // return without starting a second page.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, SetWifiSSIDActivity.class);
        startActivity(intent);
        finish();
    }

    private void goHome() {
        LogAgent.d(TAG, "goHome");

        if (isFinishing()) {
            return;
        }

        Intent intent = new Intent(this, MainActivity.class);
        // This flag is set only when the saved camera answered that it is connected.
        intent.putExtra("isAutoConnect", true);
        startActivity(intent);
        finish();
    }

    /***
     * 使用保存的WiFi信息初始化ip，尝试连接，8秒无响应则进入WiFi设置页面
     */
    private void tryConnect(final WifiApBeans wifiAp) {
        LogAgent.d(TAG, "tryConnect");
        // Both saved addresses are given to CamManager before clientAct is called.
        CamManager.getInstance().setIp(wifiAp.devIp, wifiAp.clientIp);
        CamManager.getInstance().clientAct(true, new OnCallback<Boolean>() {
            @Override
            public void onCallback(int errCode, String errMsg, Boolean data) {

                // If the 8 second timeout already fired and moved to Wi-Fi setup, this answer is
                // ignored.
                if (isCancel) {
                    return;
                }

                LogAgent.d(TAG, "tryConnect clientAct rsp : " + data);
                // 取消延迟任务
                mHandler.removeCallbacks(runSetWifiTypeDelay);
                if (data) {// 联网
                    // The global camera state is filled before goHome, so the main screen starts
                    // with the saved device address and name.
                    doOnConnectSuccess(wifiAp);
                    goHome();
                } else {// 未联网

                    goSetWifi();
                }

            }
        });

        // For example, with no answer within 8000 ms, runSetWifiTypeDelay sets isCancel and opens
        // Wi-Fi setup.
        mHandler.postDelayed(runSetWifiTypeDelay, 8000);

    }

    /***
     * 连接成功后，更新连接状态
     */
    private void doOnConnectSuccess(WifiApBeans wifi) {
        // Marks the camera as configured and copies the saved device IP, phone IP and SSID into
        // the shared GlobalData camera record and its default IP.
        CamManager.getInstance().setHasConfig(true);
        GlobalData.CAMERA_DEVICE.ip = wifi.devIp;
        GlobalData.DEFAULTE_IP = wifi.devIp;
        GlobalData.CAMERA_DEVICE.clientIP = wifi.clientIp;
        GlobalData.CAMERA_DEVICE.prefer.dvName = wifi.ssid;
    }

    /**
     * Child messages are ignored on this screen.
     */
    @Override
    public void onReceiveChildMsg(EventMessage eventMessage) {

    }
}
